package com.luke.taldelor.livelibrary;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native live player SDK, a decoder and renderer that is not rebuilt here. It
 * decodes and shows nothing: on a thread of its own it connects over TCP to the host and port of
 * the stream address, sends the address's path and a newline, and takes the reply line "OK" as a
 * loaded stream. It then counts what it receives, and reports a stream that ends while it was not
 * stopped as an interruption.
 */
public class TaldelorLivePlayerSDK {

    private TaldelorLiveSDKListener listener;
    private Socket socket;
    private volatile boolean muted;
    private volatile long bytes;
    private volatile long blocks;
    private volatile long loadedAt;

    public TaldelorLivePlayerSDK(Context context) {
    }

    public void setListener(TaldelorLiveSDKListener listener) {
        this.listener = listener;
    }

    public void TaldelorLiveInit() {
    }

    public void setSurfaceView(GLSurfaceView view) {
    }

    public synchronized void setDataSource(final String url) {
        final Socket s = new Socket();
        socket = s;
        muted = false;
        bytes = 0;
        blocks = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s, url);
            }
        }, "TaldelorLive").start();
    }

    /**
     * Closes the connection; the closed stream is not reported.
     */
    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public void play() {
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    public boolean isMute() {
        return muted;
    }

    /**
     * Bits per second received since the stream loaded.
     */
    public long GetStreamBitrate() {
        long nanos = Math.max(1, System.nanoTime() - loadedAt);
        return bytes * 8 * 1000000000L / nanos;
    }

    /**
     * The latency can't be measured here: -1.
     */
    public long GetStreamDelayTime() {
        return -1;
    }

    /**
     * Waits of over a second for data.
     */
    public long GetStreamBlockCount() {
        return blocks;
    }

    private synchronized boolean isCurrent(Socket s) {
        return socket == s;
    }

    private void receive(Socket s, String url) {
        InputStream in;
        try {
            URI uri = URI.create(url);
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
            s.setSoTimeout(5000);
            s.getOutputStream().write((uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                line.append((char) c);
            }
            if (!"OK".equals(line.toString())) {
                throw new IOException("stream refused: " + url);
            }
            s.setSoTimeout(1000);
        } catch (IOException | IllegalArgumentException e) {
            if (isCurrent(s)) {
                stop();
                listener.onTaldelorLiveDataSourceLoaded(new TaldelorLiveError(e.toString()));
            }
            return;
        }
        if (!isCurrent(s)) {
            return;
        }
        loadedAt = System.nanoTime();
        listener.onTaldelorLiveDataSourceLoaded(null);
        byte[] buffer = new byte[8192];
        while (true) {
            // a wait of over a second for data counts as a block
            try {
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                bytes += n;
            } catch (SocketTimeoutException e) {
                blocks++;
            } catch (IOException e) {
                break;
            }
        }
        if (isCurrent(s)) {
            stop();
            listener.onTaldelorLiveInterruptDone();
        }
    }
}
