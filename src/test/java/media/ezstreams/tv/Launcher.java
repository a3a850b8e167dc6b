/*
 * Starts a MediaServer and MainActivity without the shared test base and prints what the first
 * screen shows, so the app can be looked at by hand.
 */
package media.ezstreams.tv;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the media server replacement and the app as the host does (README: mvn test -Dtest=Launcher), and prints the
 * texts on the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        media.ezstreams.server.MediaServer server = new media.ezstreams.server.MediaServer(System.getProperty("ezstreams.server"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of looper work and 100 ms sleeps, about two seconds, let the first
        // responses land before the texts are read.
        for (int i = 0; i < 20; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("EZstreams TV shows:\n" + StartTest.texts(activity.getWindow().getDecorView()));
        server.stop();
    }
}
