/*
 * Robolectric tests that drive the GLPlayer singleton against a LiveServer on loopback ports. They
 * check the ordered listener events, the player's state getters and the lines LiveServer logs.
 * Network work runs on real threads, while main-looper work runs only when a helper idles the
 * looper, and passSeconds moves the looper clock to fire delayed steps. The server and its live
 * switches outlive each test, so every test has a room and token of its own.
 */
package com.taldelor.live.player;

import static android.os.Looper.getMainLooper;
import static com.taldelor.live.player.GLPlayer.LiveState.STARTING;
import static com.taldelor.live.player.GLPlayer.PlayerState.PLAYING;
import static com.taldelor.live.player.GLPlayer.PlayerState.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.taldelor.live.core.GLCore;
import com.taldelor.live.core.statistic.StatisticManager;
import com.taldelor.live.server.LiveServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays rooms of the server stand-in, one room a test, as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class GLPlayerTest {

    private static LiveServer server;
    /**
     * getInstance gives every test the same object, which stopPlayer stops after each test and
     * play re-initialises with a fresh GLCore.
     */
    private final GLPlayer player = GLPlayer.getInstance();
    /**
     * JUnit builds a new test object per test, so this list starts empty each time, and
     * awaitEvents always compares it whole.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new LiveServer(0, "on=t-on", "off=t-off", "ends=t-ends", "drop=t-drop", "fail=t-fail",
                "stop=t-stop", "socket=t-socket", "stats=t-stats");
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    @After
    public void stopPlayer() {
        player.stop();
    }

    private void play(String room, String token) {
        player.init(new GLCore(server.url(), room, token));
        player.setSurfaceView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        player.setListener(new PlayerListener() {
            public void onPlayerStart(String roomId) {
                events.add("start " + roomId);
            }

            public void onPlayerReconnect(String roomId) {
                events.add("reconnect " + roomId);
            }

            public void onPlayerError(String roomId, int error) {
                events.add("error " + roomId + " " + error);
            }

            public void onPlayerDisconnect(String roomId) {
                events.add("disconnect " + roomId);
            }

            public void onLiveStateChange(String roomId, GLPlayer.LiveState state) {
                events.add("live " + roomId + " " + state);
            }
        });
        player.play();
    }

    // Waits until the condition holds, for 10 s at most, idling the main looper if asked.
    private static void await(boolean idle, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause gives HTTP, socket and stream threads real time to run, and idle then runs
            // what they posted without moving the looper clock.
            Thread.sleep(20);
            if (idle) {
                shadowOf(getMainLooper()).idle();
            }
        }
    }

    private void awaitEvents(String... expected) throws InterruptedException {
        // The first idle delivers events already posted. Waiting stops once the count is reached,
        // and then the whole list must match, so an extra or reordered event fails. Because the
        // list is never trimmed, callers repeat the full history.
        shadowOf(getMainLooper()).idle();
        await(true, () -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
    }

    private static void awaitServer(String line) throws InterruptedException {
        await(true, () -> server.received.contains(line));
    }

    // Waits until the answer to a live-state query has queued the next poll (MESSAGE_REFRESH_LIVE_STATE).
    private void awaitPoll() throws InterruptedException {
        await(true, () -> player.handler.hasMessages(1));
    }

    private static void passSeconds(int seconds) {
        // Moves only the looper clock, running every task due in that span, and no real time
        // passes for worker threads.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsLiveThatIsOn() throws InterruptedException {
        // The live is on before play, so the first live_context reply already carries
        // recordingStatus 1 and a start is expected with no error.
        server.start("on");
        play("on", "t-on");
        awaitEvents("start on");
        assertEquals(PLAYING, player.getPlayerState());
        assertEquals(STARTING, player.getLiveState());
        awaitServer("1001 token t-on accepted for on");
        awaitServer("2005 play report type 1 from on");
    }

    @Test
    public void waitsForLiveThatIsOff() throws InterruptedException {
        // While the room is off, the test expects error 500. After switching on, 5 s of looper
        // time is expected to bring STARTING and then a start.
        play("off", "t-off");
        awaitEvents("error off 500");
        server.start("off");
        passSeconds(5);
        awaitEvents("error off 500", "live off STARTING", "start off");
    }

    @Test
    public void followsLiveThatEndsAndStartsAgain() throws InterruptedException {
        server.start("ends");
        play("ends", "t-ends");
        awaitEvents("start ends");
        // Switching off also ends the open stream, since LiveServer's stream loop checks the live
        // switch, yet the player state is expected to stay PLAYING.
        server.stop("ends");
        awaitEvents("start ends", "live ends STOPPED");
        assertEquals(PLAYING, player.getPlayerState());
        server.start("ends");
        passSeconds(5);
        awaitEvents("start ends", "live ends STOPPED", "live ends STARTING", "start ends");
    }

    @Test
    public void reconnectsBrokenStreamAndKeepsMute() throws InterruptedException {
        server.start("drop");
        play("drop", "t-drop");
        awaitEvents("start drop");
        player.setMute(true);
        // A drop cuts the open stream while the live stays on. The expected sequence is error
        // -101, then after 5 s of looper time a reconnect and a new start.
        server.drop("drop");
        awaitEvents("start drop", "error drop -101");
        passSeconds(5);
        awaitEvents("start drop", "error drop -101", "reconnect drop", "start drop");
        assertTrue(player.isMute());
        assertTrue(player.player.isMute());
    }

    @Test
    public void reportsRefusedQueries() throws InterruptedException {
        server.start("fail");
        // LiveServer answers a room API query carrying a wrong token with 401, and error -102 is
        // the only event expected.
        play("fail", "wrong");
        awaitEvents("error fail -102");
        player.stop();
        // Cleared because awaitEvents compares the whole list.
        events.clear();
        play("fail", "t-fail");
        // the live goes off between the live-state answer and the stream address query
        await(false, () -> server.received.contains("GET /room/fail/live_context 200 {\"recordingStatus\":1}"));
        server.stop("fail");
        // With the live off, LiveServer answers video_urls with 404, and the expected events are a
        // disconnect followed by error -103.
        awaitEvents("disconnect fail", "error fail -103");
    }

    @Test
    public void stopCancelsPendingReconnect() throws InterruptedException {
        server.start("stop");
        play("stop", "t-stop");
        awaitEvents("start stop");
        awaitServer("2005 play report type 1 from stop");
        server.drop("stop");
        awaitEvents("start stop", "error stop -101");
        player.stop();
        assertEquals(STOPPED, player.getPlayerState());
        awaitServer("2005 play report type 0 from stop");
        // A full minute of looper time covers the 5 s reconnect delay seen in the other tests, and
        // the event list must stay unchanged.
        passSeconds(60);
        awaitEvents("start stop", "error stop -101");
    }

    @Test
    public void queriesLiveStateOverSocketOnceTokenAccepted() throws InterruptedException {
        play("socket", "t-socket");
        // The live is off, so the first query gives error 500, but the socket login still goes
        // ahead and sends the type-1 report.
        awaitEvents("error socket 500");
        // sent once the token is acknowledged
        awaitServer("2005 play report type 1 from socket");
        passSeconds(5);
        awaitServer("2009 live state of socket");
        awaitPoll();
        // polling goes on after a socket that closes before it answers
        server.close("socket");
        passSeconds(5);
        // LiveServer logs this when it drops the socket instead of answering. awaitPoll then shows
        // that the next poll is still queued.
        awaitServer("socket closed unanswered socket");
        awaitPoll();
        server.start("socket");
        passSeconds(5);
        awaitEvents("error socket 500", "live socket STARTING", "start socket");
    }

    @Test
    public void reportsLoadTimeAndPlayerStatistic() throws InterruptedException {
        server.start("stats");
        play("stats", "t-stats");
        awaitEvents("start stats");
        // Expects exactly one load-time line for the first load: type 0, success true and the
        // rtmpUrl LiveServer hands out, with any port and duration.
        assertEquals(1, logged("load time type 0 url rtmp://127\\.0\\.0\\.1:\\d+/live/stats success true time \\d+ ms"));
        // a reload keeps one statistic every 60 s
        server.drop("stats");
        awaitEvents("start stats", "error stats -101");
        passSeconds(5);
        awaitEvents("start stats", "error stats -101", "reconnect stats", "start stats");
        // Idling passes no real time, so this pause lets the stream thread receive bytes first,
        // since the statistic regex needs a bitrate above zero.
        Thread.sleep(300);
        passSeconds(60);
        String statistic = "player statistic bitrate [1-9]\\d* kbit/s delay 0 ms blocks \\d+ interval 60000 ms";
        await(true, () -> logged(statistic) > 0);
        // A second real pause lets a duplicate line appear before counting, so a doubled timer
        // after the reload fails the assert.
        Thread.sleep(300);
        assertEquals(1, logged(statistic));
    }

    private static long logged(String regex) {
        // String.matches must match the whole message. ShadowLog holds the Log.d calls made
        // through TaldelorLog under StatisticManager's tag.
        return ShadowLog.getLogsForTag(StatisticManager.class.getName()).stream().filter(log -> log.msg.matches(regex)).count();
    }
}
