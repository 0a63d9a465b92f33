/*
 * Room state lives in concurrent maps and sets shared by the HTTP handler, the socket.io listener,
 * a thread per stream connection and the thread reading standard input, so each side sees commands
 * at once. The room API checks a room's token from the query, answers server_url with the
 * socket.io port (found by binding a free loopback port and releasing it before socket.io takes
 * it) and gives a video_urls address only while the live is on. Socket.io clients first send 1001
 * with a token to bind the room to their connection, which 2009 then reads. Each stream thread
 * keeps sending while the room stays live and its cut counter still holds the value read at
 * connect, so stop and drop both end it after about one 100 ms pause. Close works once, because
 * 2009 removes the room from the closing set.
 */
package com.taldelor.live.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the live platform's server, not the real one: the room API over HTTP, the socket.io
 * channel and the live streams, for rooms of its own, each with an id, a token and a live switch
 * that starts off. Run it with "PORT ROOM=TOKEN..." (PORT 0 picks a free one); standard input
 * takes "start ROOM" and "stop ROOM" (switch the live), "drop ROOM" (cut the room's open
 * streams while the live stays on) and "close ROOM" (close the socket that next asks the room's
 * live state, without an answer). It prints everything it handles.
 */
public class LiveServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * What the server handled, a line each, in order.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> drops = new ConcurrentHashMap<>();
    private final Set<String> live = ConcurrentHashMap.newKeySet();
    private final Set<String> closing = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final SocketIOServer socketIO;
    private final ServerSocket streams;
    private final int socketPort;

    public LiveServer(int port, String... rooms) throws IOException {
        for (String room : rooms) {
            String[] idAndToken = room.split("=", 2);
            tokens.put(idAndToken[0], idAndToken[1]);
            drops.put(idAndToken[0], new AtomicInteger());
        }
        try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) {
            socketPort = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname(LOOPBACK.getHostAddress());
        config.setPort(socketPort);
        socketIO = new SocketIOServer(config);
        socketIO.addEventListener("msg", String.class, this::onMessage);
        socketIO.start();
        streams = new ServerSocket(0, 50, LOOPBACK);
        new Thread(this::acceptStreams, "streams").start();
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0);
        http.createContext("/room/", this::onRequest);
        http.start();
        log("room API " + url() + ", socket.io http://127.0.0.1:" + socketPort
                + ", streams rtmp://127.0.0.1:" + streams.getLocalPort());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void start(String room) {
        live.add(room);
        log("live on " + room);
    }

    public void stop(String room) {
        live.remove(room);
        log("live off " + room);
    }

    public void drop(String room) {
        drops.get(room).incrementAndGet();
        log("streams cut " + room);
    }

    public void close(String room) {
        closing.add(room);
        log("next live state query closes " + room);
    }

    public void close() throws IOException {
        http.stop(0);
        socketIO.stop();
        streams.close();
    }

    private void log(String line) {
        received.add(line);
        System.out.println("[server] " + line);
    }

    // GET /room/{id}/{live_context|server_url|video_urls}?token=...
    private void onRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String[] parts = path.split("/");
        String room = parts.length == 4 ? parts[2] : "";
        boolean on = live.contains(room);
        int status = 200;
        String body = "";
        if (!tokens.containsKey(room)) {
            status = 404;
        } else if (!("token=" + tokens.get(room)).equals(query)) {
            status = 401;
        } else if (parts[3].equals("live_context")) {
            body = "{\"recordingStatus\":" + (on ? 1 : 0) + "}";
        } else if (parts[3].equals("server_url")) {
            body = "{\"statiWebServer\":\"http://127.0.0.1:" + socketPort + "\"}";
        } else if (parts[3].equals("video_urls") && on) {
            body = "{\"rtmpUrl\":\"rtmp://127.0.0.1:" + streams.getLocalPort() + "/live/" + room + "\"}";
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        log("GET " + path + " " + status + " " + body);
    }

    // Each message is Base64 text of {"protocalId", "index", "data"}; replies go back the same way.
    private void onMessage(SocketIOClient client, String text, AckRequest ack) throws IOException {
        JsonNode message = JSON.readTree(Base64.getMimeDecoder().decode(text));
        JsonNode data = message.path("data");
        String room = client.get("room");
        switch (message.path("protocalId").asInt()) {
            case 1001:
                String token = data.path("token").asText();
                room = null;
                for (Map.Entry<String, String> entry : tokens.entrySet()) {
                    if (entry.getValue().equals(token)) {
                        room = entry.getKey();
                        client.set("room", room);
                    }
                }
                log("1001 token " + token + (room == null ? " refused" : " accepted for " + room));
                reply(ack, room == null ? "{\"code\":401}" : "{\"code\":200}");
                break;
            case 2009:
                log("2009 live state of " + room);
                if (room != null && closing.remove(room)) {
                    log("socket closed unanswered " + room);
                    client.disconnect();
                    break;
                }
                reply(ack, room == null ? "{\"code\":401}"
                        : "{\"code\":200,\"status\":" + (live.contains(room) ? 1 : 0) + "}");
                break;
            case 2005:
                log("2005 play report type " + data.path("type").asInt() + " from " + room);
                break;
            default:
                log("unknown message " + message);
        }
    }

    private static void reply(AckRequest ack, String data) {
        ack.sendAckData(Base64.getEncoder().encodeToString(("{\"data\":" + data + "}").getBytes(UTF_8)));
    }

    private void acceptStreams() {
        while (!streams.isClosed()) {
            try {
                Socket socket = streams.accept();
                new Thread(() -> stream(socket), "stream").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // Reads the path line "/live/{id}"; while the room's live is on and not cut, sends 5000 bytes
    // each 100 ms (400 kbit/s).
    private void stream(Socket socket) {
        try (socket) {
            String path = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
            String room = path == null ? "" : path.replaceFirst("^/live/", "");
            if (!live.contains(room)) {
                log("stream " + path + " refused");
                return;
            }
            AtomicInteger drop = drops.get(room);
            int dropsAtStart = drop.get();
            OutputStream out = socket.getOutputStream();
            out.write("OK\n".getBytes(UTF_8));
            log("stream " + path + " playing");
            byte[] chunk = new byte[5000];
            while (live.contains(room) && drop.get() == dropsAtStart) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
            log("stream " + path + " closed");
        } catch (IOException | InterruptedException e) {
            log("stream ended: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        LiveServer server = new LiveServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            String room = words.length == 2 && server.tokens.containsKey(words[1]) ? words[1] : null;
            if (room != null && words[0].equals("start")) {
                server.start(room);
            } else if (room != null && words[0].equals("stop")) {
                server.stop(room);
            } else if (room != null && words[0].equals("drop")) {
                server.drop(room);
            } else if (room != null && words[0].equals("close")) {
                server.close(room);
            } else {
                System.out.println("type start ROOM, stop ROOM, drop ROOM or close ROOM, with one of " + server.tokens.keySet());
            }
        }
    }
}
