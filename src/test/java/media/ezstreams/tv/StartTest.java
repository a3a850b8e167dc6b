/*
 * Checks under Robolectric, with no AppTest base and no server, that a fresh MainActivity opens on
 * the sign-in choices.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Collects every TextView's text depth-first, one per line, so assertions can match what the
     * screen shows and in what order.
     */
    static String texts(View v) { StringBuilder b = new StringBuilder(); if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n'); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))); return b.toString(); }
    @Test public void opensSignInWithoutStoredSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Sign in") && screen.contains("Quick Connect · Sign in with a code"));
    }
}
