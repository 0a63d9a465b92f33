/*
 * Drives one live-stream player for the current room session. play() asks for the room's live
 * state and, at the same time, fetches a server URL to open a socket.io connection; once the state
 * reads live, it fetches the stream URL and hands it to the native player SDK. Live-state queries
 * go over the socket after its login ack returned 200, and over HTTP otherwise. A main-looper
 * handler schedules 5 s reconnects, 5 s live-state polling and error callbacks, while a
 * "Statistic" thread reports stream figures every 60 s during playback. stop() clears the shared
 * fields and cancels all three schedules.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.taldelor.live.core.ApiCallback;
import com.taldelor.live.core.GLCore;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.LiveContext;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.taldelor.live.core.statistic.StatisticManager;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.core.web.http.Response;
import com.taldelor.live.core.web.response.GetLiveContextResponse;
import com.taldelor.live.core.web.response.GetServerUrlResponse;
import com.taldelor.live.core.web.response.GetVideoUrlsResponse;
import com.luke.taldelor.livelibrary.TaldelorLiveError;
import com.luke.taldelor.livelibrary.TaldelorLivePlayerSDK;
import com.luke.taldelor.livelibrary.TaldelorLiveSDKListener;
import com.luke.taldelor.livelibrary.TaldelorNotLivePlayingException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GLPlayer {

    private static final String TAG = GLPlayer.class.getName();
    /**
     * Eager singleton: building it at class initialisation creates and initialises the SDK player
     * and starts the statistic thread.
     */
    private static final GLPlayer instance = new GLPlayer();

    TaldelorLivePlayerSDK player;
    private GLSurfaceView surfaceView;
    GLRoomSession session;
    PlayerListener playerListener;
    private boolean isMute = false;
    private LiveState liveState;
    /**
     * Starts STOPPED; play() and every callback branch on this value, and stop() returns early
     * when it is already STOPPED.
     */
    PlayerState state = PlayerState.STOPPED;
    /**
     * Sequence number written into each outgoing socket message; createSocket resets it to 0 and
     * every send uses it and then increments it.
     */
    int index;
    private Socket mSocket;
    /**
     * Last stream URL fetched; reconnects and live restarts reload it, and stop() clears it.
     */
    String playUrl;
    /**
     * Set only by a login ack with code 200 and cleared on disconnect, connect error, new socket
     * or stop(); requestLiveState picks the socket path only while it is true.
     */
    boolean socketAvailable;

    public static GLPlayer getInstance() {
        return instance;
    }

    public GLPlayer() {
        player = new TaldelorLivePlayerSDK(null);
        player.setListener(new SdkListener());
        player.TaldelorLiveInit();

        // Statistic runs execute on this background thread, not on the main looper used by the
        // message handler.
        HandlerThread statisticThread = new HandlerThread("Statistic");
        statisticThread.start();
        statisticHandler = new Handler(statisticThread.getLooper());
    }

    /**
     * play() calls session.getServerUrl directly, so init must come before the first play().
     */
    public void init(GLCore core) {
        session = core.getSession();
    }

    public void setSurfaceView(GLSurfaceView view) {
        surfaceView = view;
        player.setSurfaceView(view);
    }

    public void play() {
        if (state == PlayerState.PLAYING)
            return;

        stop();

        // Set before either request goes out: the callbacks below drop their result once the state
        // is STOPPED or no longer PLAYING.
        state = PlayerState.PLAYING;

        // socketAvailable is false after stop() or at start, so this first query normally goes
        // over HTTP; the socket opened below serves later queries.
        requestLiveState(new LiveStateCallback() {

            // Session captured when the request is made; comparing it with the current one drops
            // replies meant for a room replaced through init().
            private GLRoomSession roomSession = session;

            @Override
            public void onResult(int status, LiveState state) {
                if (GLPlayer.this.state == PlayerState.STOPPED)
                    return;

                // A failed query reports -102 and schedules no retry; state stays PLAYING, so
                // another play() returns early until stop() is called.
                if (status != 200) {
                    postError(-102);
                    return;
                }

                if (GLPlayer.this.state == PlayerState.PLAYING &&
                        roomSession.equals(session)) {

                    // 设置最新的直播状态, 如果和之前的不一样会触发直播状态变更回调
                    setLiveState(state);

                    // 如果状态为已停止, 进入轮询状态
                    // 如果状态为正在直播, 进行下一步流程
                    if (state == LiveState.STOPPED) {
                        // Not live: report 500 and start 5 s polling; when a poll reads STARTING,
                        // setLiveState runs onLiveStart, which loads the stream.
                        postError(500);
                        postRefreshLiveState(false);
                    } else {
                        // Reached for STARTING and also for null, which the query returns when the
                        // status was neither 0 nor 1.
                        getPlayUrlAndStartPlay();
                    }
                }
            }
        });

        session.getServerUrl(new ApiCallback<GetServerUrlResponse>() {

            private GLRoomSession roomSession = session;

            @Override
            public void onCallback(Response response) {
                GetServerUrlResponse res = (GetServerUrlResponse)response;
                if (res.getStatus() == 200 && state == PlayerState.PLAYING &&
                    roomSession.equals(session)) {
                    String serverUrl = res.getStatiWebServer();
                    try {
                        if (StringUtil.isEmpty(serverUrl))
                            return;
                        // The access token of the captured session goes into the login message
                        // sent on connect.
                        createSocket(serverUrl, roomSession.getAccessToken());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void stop() {
        if (state == PlayerState.STOPPED)
            return;

        // reset status
        socketAvailable = false;
        liveState = null;
        playUrl = null;

        // stop
        isPlay = false;
        state = PlayerState.STOPPED;
        player.stop();

        // state is already STOPPED at this point, so the report sent here carries type 0.
        if (mSocket != null) {
            try {
                sendStatistic();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // off() drops every listener first, including a pending socket query's disconnect
            // listener, so in-flight queries get no result; their callbacks would discard it
            // anyway once STOPPED.
            mSocket.off();
            mSocket.disconnect();
        }

        // Queued reconnect, polling and statistic runs are removed; postReconnect and
        // postRefreshLiveState also refuse to queue while STOPPED.
        stopReconnect();
        stopRefreshLiveState();
        stopStatistic();
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public LiveState getLiveState() {
        return liveState;
    }

    public void setMute(boolean mute) {
        // The flag is kept because each successful load reapplies it through setMute(isMute).
        isMute = mute;
        if (mute) {
            player.mute();
        } else {
            player.unmute();
        }
    }

    public boolean isMute() {
        return isMute;
    }

    private final class SdkListener implements TaldelorLiveSDKListener {

        @Override
        public void onTaldelorLiveInterruptDone() {
            requestLiveState(new LiveStateCallback() {

                @Override
                public void onResult(int status, LiveState state) {
                    // stop() may run while the query is in flight; its late result is discarded.
                    if (GLPlayer.this.state == PlayerState.STOPPED)
                        return;

                    if (status == 200) {
                        setLiveState(state);
                        if (state == LiveState.STARTING) {
                            // postReconnect refuses to queue while isPlay is true, so it is
                            // cleared first.
                            isPlay = false;
                            player.stop();
                            postError(-101);
                            postReconnect(false);
                        }
                    } else {
                        isPlay = false;
                        player.stop();
                        postError(-101);
                        postReconnect(false);
                    }
                }
            });
        }

        @Override
        public void onTaldelorLiveStop() {
        }

        @Override
        public void onTaldelorLivePlay(TaldelorNotLivePlayingException e) {
        }

        @Override
        public void onTaldelorLivePause(TaldelorNotLivePlayingException e) {
        }

        @Override
        public void onTaldelorLiveDataSourceLoaded(TaldelorLiveError e) {
            // A load error goes down the interruption path: state recheck and queued reconnect,
            // and the load timing ends as failed.
            if (e != null) {
                onTaldelorLiveInterruptDone();
                StatisticManager.getInstance().endLoadTimeStatistic(0, playUrl, false);
                return;
            }

            StatisticManager.getInstance().endLoadTimeStatistic(0, playUrl, true);

            // A successful load cancels any reconnect still queued from an earlier failure.
            stopReconnect();

            if (state == PlayerState.PLAYING) {
                // Restarts the 60 s statistic chain; isPlay, set next, keeps each run rescheduling
                // itself.
                postStatistic();
                isPlay = true;
                player.play();
                setMute(isMute);
                // The start notice is posted to the main looper, like the error and reconnect
                // notices.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playerListener != null) {
                            playerListener.onPlayerStart(session.getRoomId());
                        }
                    }
                });
            } else {
                isPlay = false;
                stop();
            }
        }
    }

    /**
     * Runs on the main looper and handles the three message kinds queued by postReconnect,
     * postRefreshLiveState and postError.
     */
    private final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reloads the last known playUrl; the outcome arrives in
                // onTaldelorLiveDataSourceLoaded().
                case MESSAGE_RECONNECT_PLAYER:
                    if (playerListener != null) {
                        playerListener.onPlayerReconnect(session.getRoomId());
                    }
                    player.stop();
                    player.setDataSource(playUrl);
                    break;
                case MESSAGE_REFRESH_LIVE_STATE:
                    // Poll: a failed query or a STOPPED result queues the next poll in 5 s; a
                    // STARTING result makes setLiveState call onLiveStart, which loads the stream,
                    // and no further poll is queued. The message being handled has already left
                    // the queue, so hasMessages in postRefreshLiveState does not block the
                    // re-post.
                    requestLiveState(new LiveStateCallback() {

                        private GLRoomSession roomSession = session;

                        @Override
                        public void onResult(int status, LiveState state) {
                            if (GLPlayer.this.state == PlayerState.STOPPED)
                                return;

                            if (status != 200) {
                                postRefreshLiveState(false);
                                return;
                            }

                            if (GLPlayer.this.state == PlayerState.PLAYING &&
                                    roomSession.equals(session)) {
                                setLiveState(state);
                                if (state == LiveState.STOPPED) {
                                    postRefreshLiveState(false);
                                }
                                TaldelorLog.d(TAG, "state " + GLPlayer.this.state + " old " + state);
                            }
                        }
                    });
                    break;
                case MESSAGE_ERROR:
                    // arg1 carries the error code set in postError.
                    if (playerListener != null) {
                        playerListener.onPlayerError(session.getRoomId(), msg.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * Main-looper handler; the socket query also posts its results through it, so those callbacks
     * run on the main thread.
     */
    final Handler handler = new MessageHandler(Looper.getMainLooper());

    final void postError(int error) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_ERROR;
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    private static final int MESSAGE_RECONNECT_PLAYER = 0;
    private static final int MESSAGE_REFRESH_LIVE_STATE = 1;
    private static final int MESSAGE_ERROR = 2;

    /**
     * Keeps at most one reconnect queued and skips it when stopped, when the broadcast is known to
     * be STOPPED or while playback runs. Every call in this class passes false, so the delay is
     * 5000 ms.
     */
    private void postReconnect(boolean instant) {
        if (handler.hasMessages(MESSAGE_RECONNECT_PLAYER)) {
            return;
        }

        if (state == PlayerState.STOPPED || liveState == LiveState.STOPPED) {
            return;
        }

        if (isPlay)
            return;

        Message msg = new Message();
        msg.what = MESSAGE_RECONNECT_PLAYER;

        int delay = 5 * 1000;
        if (instant)
            delay = 0;

        handler.sendMessageDelayed(msg, delay);
    }

    private void stopReconnect() {
        handler.removeMessages(MESSAGE_RECONNECT_PLAYER);
    }

    /**
     * Keeps at most one poll queued and none while stopped; every call in this class passes false,
     * giving a 5000 ms delay.
     */
    private void postRefreshLiveState(boolean instant) {
        if (handler.hasMessages(MESSAGE_REFRESH_LIVE_STATE)) {
            return;
        }

        if (state == PlayerState.STOPPED) {
            return;
        }

        Message msg = new Message();
        msg.what = MESSAGE_REFRESH_LIVE_STATE;

        int delay = 5 * 1000;
        if (instant)
            delay = 0;

        handler.sendMessageDelayed(msg, delay);
    }

    private void stopRefreshLiveState() {
        handler.removeMessages(MESSAGE_REFRESH_LIVE_STATE);
    }

    /**
     * 60000 ms between statistic reports; the same value goes into each report as its interval.
     */
    private static final int STATISTIC_INTERVAL = 1000 * 60;

    private Handler statisticHandler;
    /**
     * True only from a successful load until the next stop; it gates statistic runs and
     * reconnects.
     */
    private boolean isPlay = false;
    /**
     * Each run sends the bitrate divided by 1000 (1500000 gives 1500), the delay clamped to 0 when
     * negative, the block count and the 60000 ms interval, then queues itself again; once isPlay
     * turns false the chain ends.
     */
    private Runnable statisticCallback = new Runnable() {
        @Override
        public void run() {
            if (isPlay) {
                StatisticManager.getInstance().sendPlayerStatistic(
                        player.GetStreamBitrate() / 1000L, player.GetStreamDelayTime() > 0 ? player.GetStreamDelayTime() : 0L,
                        player.GetStreamBlockCount(), STATISTIC_INTERVAL);
                postStatistic();
            }
        }
    };

    private void postStatistic() {
        // postDelayed does not deduplicate: the pending run is removed first, so that a reload
        // does not add a second report every 60 s.
        stopStatistic();
        statisticHandler.postDelayed(statisticCallback, STATISTIC_INTERVAL);
    }

    private void stopStatistic() {
        statisticHandler.removeCallbacks(statisticCallback);
    }

    public enum LiveState {
        STARTING,   // 直播开始
        STOPPED,    // 直播停止
    }

    public enum PlayerState {
        PLAYING,    // 播放器正在播放
        STOPPED     // 播放器停止
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * 创建Socket
     */
    final void createSocket(String host, final String accessToken) {
        try {
            socketAvailable = false;
            // TLS context with the platform's default certificate validation
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            // The same context is set as the library default and passed in the options below.
            IO.setDefaultSSLContext(sslContext);

            // The old socket is torn down and index reset so numbering restarts at 0 on the new
            // connection.
            if (mSocket != null) {
                mSocket.off();
                mSocket.disconnect();
            }
            index = 0;

            IO.Options option = new IO.Options();
            option.rememberUpgrade = true;
            option.sslContext = sslContext;
            // Transports listed in order: websocket first, then polling.
            option.transports = new String[]{"websocket", "polling"};
            // A new connection each time: the client library would otherwise hand back the
            // previous socket of the same server, with the messages left unsent on it.
            option.forceNew = true;
            mSocket = IO.socket(host, option);
            // Listeners use this captured socket rather than mSocket, which a later createSocket
            // may replace.
            final Socket socket = mSocket;

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        JSONObject content = new JSONObject();
                        content.put("protocalId", 1001);
                        // The first message on a new socket carries index 0.
                        content.put("index", index++);
                        JSONObject data = new JSONObject();
                        content.put("data", data);
                        data.put("token", accessToken);

                        // Wire format: JSON text to bytes, then Base64 with DEFAULT flags, which
                        // inserts line breaks into long output.
                        byte[] bytes = StringUtil.getBytes(content.toString());
                        String contentStr = Base64.encodeToString(bytes, Base64.DEFAULT);

                        socket.emit("msg", new Object[]{contentStr}, new Ack() {
                            @Override
                            public void call(Object... args) {
                                //需要判断code，如果200，应该算正常连接
                                try {
                                    // The reply is decoded the same way in reverse and read as
                                    // {"data":{"code":...}}.
                                    String result = StringUtil.getString(Base64.decode((String) args[0], Base64.DEFAULT));
                                    JSONObject jsonObject = new JSONObject(result);
                                    int code = jsonObject.getJSONObject("data").getInt("code");
                                    if (code == 200) {
                                        socketAvailable = true;
                                        sendStatistic();
                                        return;
                                    }
                                } catch (Exception e) { }
                                // Reached for any non-200 code and any parse error; the resulting
                                // disconnect event clears socketAvailable.
                                socket.disconnect();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });

            mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Clearing the flag sends later state queries over HTTP.
                    socketAvailable = false;
                    TaldelorLog.d(TAG, Socket.EVENT_DISCONNECT);
                }
            });

            mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socketAvailable = false;
                }
            });

            // Incoming pushes are only logged.
            mSocket.on("msg", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    TaldelorLog.d(TAG, "on new msg");
                }
            });

            mSocket.connect();

        } catch (Throwable t) {
            // Any failure, checked ones from the SSL setup included, is rethrown unchanged without
            // being declared.
            throw sneakyThrow(t);
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Sends protocalId 2005 with type 1 while PLAYING and 0 when STOPPED, with no ack; the login
     * ack normally sends type 1 and stop() sends type 0.
     */
    final void sendStatistic() throws JSONException {
        if (mSocket == null)
            return;

        JSONObject content = new JSONObject();
        content.put("protocalId", 2005);
        content.put("index", index++);
        JSONObject data = new JSONObject();
        content.put("data", data);

        if (state == PlayerState.PLAYING) {
            data.put("type", 1);
        } else if (state == PlayerState.STOPPED) {
            data.put("type", 0);
        }

        byte[] bytes = StringUtil.getBytes(content.toString());
        String contentStr = Base64.encodeToString(bytes, Base64.DEFAULT);
        mSocket.emit("msg", contentStr);
    }

    /**
     * Only the STOPPED to STARTING and STARTING to STOPPED switches have side effects. From null,
     * as after stop() or at the first query, the value is just stored: null then STOPPED stores
     * STOPPED, and a later STARTING runs onLiveStart. The field is written before the handlers run
     * because postReconnect reads it.
     */
    private void setLiveState(LiveState newState) {
        if (liveState == LiveState.STOPPED && newState == LiveState.STARTING) {
            // 直播开始
            liveState = newState;
            onLiveStart();
        } else if (liveState == LiveState.STARTING && newState == LiveState.STOPPED) {
            // 直播结束
            liveState = newState;
            onLiveStop(true);
        } else {
            liveState = newState;
        }
    }

    /**
     * Stops playback, drops queued reconnects and starts 5 s polling; the listener is told only
     * when notify is true.
     */
    private void onLiveStop(boolean notify) {
        isPlay = false;
        player.stop();
        stopReconnect();
        postRefreshLiveState(false);
        if (playerListener != null && notify)
            playerListener.onLiveStateChange(session.getRoomId(), LiveState.STOPPED);
    }

    private void onLiveStart() {
        // 停止订阅状态
        stopRefreshLiveState();

        // A known playUrl is reloaded directly; otherwise a fresh URL is fetched.
        if (!TextUtils.isEmpty(playUrl)) {
            // 设置播放器URL进行播放
            player.stop();
            player.setDataSource(playUrl);
        } else {
            // 获取直播流播放地址
            getPlayUrlAndStartPlay();
        }

        if (playerListener != null)
            playerListener.onLiveStateChange(session.getRoomId(), LiveState.STARTING);
    }

    /**
     * Fetches the stream URL and loads it. A non-200 reply reports -103 and a disconnect and is
     * not retried; a stopped player gets neither, as the STOPPED check comes first.
     */
    private void getPlayUrlAndStartPlay() {
        session.getVideoUrls(new ApiCallback<GetVideoUrlsResponse>() {

            private GLRoomSession roomSession = session;

            @Override
            public void onCallback(Response response) {
                GetVideoUrlsResponse res = (GetVideoUrlsResponse) response;

                if (state == PlayerState.STOPPED)
                    return;

                if (res.getStatus() != 200) {
                    postError(-103);

                    if (playerListener != null) {
                        // 直播流获取失败
                        playerListener.onPlayerDisconnect(roomSession.getRoomId());
                    }
                    return;
                }

                if (state == PlayerState.PLAYING && roomSession.equals(session)) {
                    // Kept for reconnects and live restarts. Load timing started here ends in
                    // onTaldelorLiveDataSourceLoaded().
                    playUrl = res.getRtmpUrl();

                    // Timing is keyed by playUrl, which onTaldelorLiveDataSourceLoaded passes when
                    // it ends the measurement.
                    StatisticManager.getInstance().beginLoadTimeStatistic(0, playUrl);

                    // 设置播放器URL进行播放
                    player.stop();
                    player.setDataSource(playUrl);
                }
            }
        });
    }

    /**
     * Socket path while logged in; if building the socket message throws, the query falls through
     * to HTTP.
     */
    private void requestLiveState(LiveStateCallback callback) {
        if (socketAvailable) {
            try {
                getLiveStateUsingSocket(callback);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getLiveStateUsingHttp(callback);
    }

    /**
     * Sends protocalId 2009 with empty data and reads {"data":{"code":...,"status":...}}. Code 200
     * maps status 0 to STOPPED, 1 to STARTING and any other value to null; another code is passed
     * on as the status; an empty or unparsable reply or a disconnect gives 300. Every result is
     * posted to the main handler.
     */
    private void getLiveStateUsingSocket(final LiveStateCallback callback) throws JSONException {
        if (mSocket == null)
            return;

        JSONObject content = new JSONObject();
        content.put("protocalId", 2009);
        content.put("index", index++);
        content.put("data", new JSONObject());

        byte[] bytes = StringUtil.getBytes(content.toString());

        String contentStr = Base64.encodeToString(bytes, Base64.DEFAULT);

        // A socket that closes before the reply never calls the ack below; the query then ends
        // with status 300, as for an empty reply.
        final Socket socket = mSocket;
        final Emitter.Listener onDisconnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(300, null);
                        }
                    });
                }
            }
        };
        // once() removes the listener after it fires; the ack also removes it, so one query never
        // yields two results.
        socket.once(Socket.EVENT_DISCONNECT, onDisconnect);

        mSocket.emit("msg", new Object[]{contentStr}, new Ack() {
            @Override
            public void call(Object... args) {
                socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                if (args == null || args.length == 0) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(300, null);
                            }
                        });
                    }
                    return;
                }

                JSONObject result;
                try {
                    String str = StringUtil.getString(Base64.decode((String) args[0], Base64.DEFAULT));
                    result = new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(300, null);
                            }
                        });
                    }
                    return;
                }
                JSONObject data;
                try {
                    data = result.getJSONObject("data");
                    final int code = data.getInt("code");
                    if (code == 200) {
                        int status = data.getInt("status");
                        LiveState state = null;
                        if (status == 0) {
                            state = LiveState.STOPPED;
                        } else if (status == 1) {
                            state = LiveState.STARTING;
                        }
                        final LiveState finalState = state;
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(200, finalState);
                                }
                            });
                        }
                    } else {
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(code, null);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(300, null);
                            }
                        });
                    }
                }
            }

        });

    }

    /**
     * The reply is dropped only when the session object changed (an identity check); its HTTP
     * status is passed on, and the state comes from the recording status, 0 giving STOPPED, 1
     * STARTING, anything else or no context null.
     */
    private void getLiveStateUsingHttp(final LiveStateCallback callback) {
        session.getLiveContext(new ApiCallback<GetLiveContextResponse>() {

            private GLRoomSession roomSession = session;

            @Override
            public void onCallback(Response response) {
                GetLiveContextResponse res = (GetLiveContextResponse) response;

                if (roomSession != session) {
                    return;
                }

                if (callback != null) {
                    LiveContext context = res.getLiveContext();

                    LiveState state = null;
                    if (context != null) {
                        int status = context.getRecordingStatus();
                        if (status == 0) {
                            state = LiveState.STOPPED;
                        } else if (status == 1) {
                            state = LiveState.STARTING;
                        }
                    }

                    callback.onResult(res.getStatus(), state);
                }
            }
        });
    }

    /**
     * Status 200 means the state was read, though it may still be null for an unknown value; any
     * other status is a failure.
     */
    interface LiveStateCallback {

        void onResult(int status, LiveState state);

    }
}
