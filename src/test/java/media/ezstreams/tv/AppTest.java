/*
 * Base class for the screen tests. Each test gets a new MediaServer at the ezstreams.server URL
 * and drives MainActivity through Robolectric. Results are checked by reading the visible texts,
 * clicking views by label or tag, and inspecting the requests the server recorded. The app answers
 * on worker threads, so every action is followed by settle or waitFor, which alternate running the
 * main looper with real sleeps so that posted results reach the views.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import media.ezstreams.server.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives MainActivity against the media server replacement: starts both, waits while responses arrive, reads and
 * clicks what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SERVER = System.getProperty("ezstreams.server");
    MediaServer server;
    MainActivity activity;
    org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * A new server is started for each test and stopped after it, so the requests recorded in
     * received never carry over between tests.
     */
    @Before public void startServer() throws Exception { server = new MediaServer(SERVER); }
    @After public void stopServer() { server.stop(); }

    MainActivity start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); settle(); return activity; }
    /**
     * Signs in as alice and returns once the home screen's MY MEDIA heading shows, then settles so
     * its rows and images can load.
     */
    MainActivity signedIn() { start(); type("Username", "alice"); type("Password", "wonderland"); click("Sign in"); waitFor(() -> screen().contains("MY MEDIA")); settle(); return activity; }
    /** Runs the main looper, letting the app's worker threads answer, until the condition holds (10 s at most). */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The looper runs before each check, and the assertion fails only once the deadline has
        // passed, reporting the screen and dialog at that moment; the 20 ms sleep gives worker
        // threads real time to answer.
        while (true) { shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return; assertTrue("Timed out; screen:\n" + screen() + "\ndialog: " + dialog(), System.currentTimeMillis() < end); sleep(20); }
    }
    /** Lets pending requests and images arrive. */
    void settle() { for (int i = 0; i < 15; i++) { shadowOf(Looper.getMainLooper()).idle(); sleep(20); } }
    /** Advances the app's clock, as time passing on the device. */
    void pass(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); settle(); }
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    String screen() { return texts(activity.getWindow().getDecorView()); }
    /**
     * Walks the tree depth-first over visible views only: a hidden group hides all its children.
     * Texts appear in tree order, which the tests rely on when they compare indexOf positions.
     */
    static String texts(View v) { StringBuilder b = new StringBuilder(); if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('\n'); if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))); return b.toString(); }
    /**
     * Unlike texts, this also matches hidden views, and it includes the root itself.
     */
    List<View> views(View root, java.util.function.Predicate<View> match) { List<View> found = new ArrayList<>(); if (match.test(root)) found.add(root); if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), match)); return found; }
    View find(java.util.function.Predicate<View> match) { List<View> found = views(activity.getWindow().getDecorView(), match); assertTrue("Not on screen:\n" + screen(), !found.isEmpty()); return found.get(0); }
    /** Clicks the button with this label, else the card or view with this tag. */
    void click(String label) {
        // && binds tighter than ||, so this matches a Button with that text, or any view whose tag
        // equals the label.
        View view = find(v -> v instanceof Button && label.equals(((Button) v).getText().toString()) || label.equals(v.getTag()));
        assertTrue(label + " is disabled", view.isEnabled()); view.performClick(); settle();
    }
    void type(String hint, String value) { ((EditText) find(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())))).setText(value); }
    /** Picks the entry with this label in the open list dialog. */
    void choose(String label) { CharSequence[] items = shadowOf(dialog()).getItems(); for (int i = 0; i < items.length; i++) if (label.contentEquals(items[i])) { shadowOf(dialog()).clickOnItem(i); settle(); return; } throw new AssertionError(label + " not in " + dialogText()); }
    /** The image of the card with this tag has been drawn. */
    boolean hasImage(String tag) { View card = find(v -> tag.equals(v.getTag())); return ((android.widget.ImageView) ((ViewGroup) card).getChildAt(0)).getDrawable() != null; }
    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Returns an empty string when no dialog was shown or the latest one has closed, so checks can
     * call it after a dismissal.
     */
    String dialogText() { AlertDialog d = dialog(); return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage() + "\n" + (d.getListView() == null ? "" : texts(d.getListView())) + (d.getWindow() == null ? "" : texts(d.getWindow().getDecorView())); }
    /** What the server received whose first part starts with this, e.g. "POST /Sessions/Logout". */
    List<String> received(String prefix) { List<String> found = new ArrayList<>(); synchronized (server.received) { for (String r : server.received) if (r.startsWith(prefix)) found.add(r); } return found; }
    /** A call from another device. */
    static String http(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection(); c.setRequestMethod(method); if (token != null) c.setRequestProperty("X-Emby-Token", token);
        if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        // Returns the status code, a space and the body. From 400 up no body is read, so a refused
        // request reads as "404 ".
        return c.getResponseCode() + " " + new String(c.getResponseCode() < 400 ? c.getInputStream().readAllBytes() : new byte[0], StandardCharsets.UTF_8);
    }
}
