/*
 * Manual JUnit run that plays one room on a server chosen by system properties and prints every
 * listener event to standard output. It uses the same init, surface view, listener and play
 * sequence as GLPlayerTest. It then keeps the main looper moving for the requested number of
 * seconds before stopping.
 */
package com.taldelor.live.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.core.GLCore;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does to play a room: run it against the server stand-in, as the README says, with
 * -Dserver=URL -Droom=ID -Dtoken=TOKEN [-Dseconds=30].
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws InterruptedException {
        GLPlayer player = GLPlayer.getInstance();
        // An unset property reaches GLCore as null.
        player.init(new GLCore(System.getProperty("server"), System.getProperty("room"), System.getProperty("token")));
        player.setSurfaceView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        player.setListener(new PlayerListener() {
            public void onPlayerStart(String roomId) {
                System.out.println("onPlayerStart " + roomId);
            }

            public void onPlayerReconnect(String roomId) {
                System.out.println("onPlayerReconnect " + roomId);
            }

            public void onPlayerError(String roomId, int error) {
                System.out.println("onPlayerError " + roomId + " " + error);
            }

            public void onPlayerDisconnect(String roomId) {
                System.out.println("onPlayerDisconnect " + roomId);
            }

            public void onLiveStateChange(String roomId, GLPlayer.LiveState state) {
                System.out.println("onLiveStateChange " + roomId + " " + state);
            }
        });
        player.play();
        // the main looper runs in step with real time
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // The loop's own work adds to each real pass, so over a long run the looper clock
            // falls slightly behind the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        player.stop();
        // Half a second of real time lets worker threads still running after stop finish their
        // network work before the method returns.
        Thread.sleep(500);
    }
}
