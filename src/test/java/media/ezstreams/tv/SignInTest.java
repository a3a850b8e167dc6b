/*
 * Runs the sign-in flows against the in-process MediaServer held in server, asserting on visible
 * screen text, on the session read back through SessionStore and on the stub's request log.
 * Server-side effects are checked by calling the stub's API directly with a token, so each sign-in
 * or sign-out must hold on the server and not only in the app.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.time.Duration;

import media.ezstreams.server.MediaServer;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1 to 4: start and restore, password sign-in, Quick Connect, sign out. */
public class SignInTest extends AppTest {
    @Test public void restoresStoredSessionOrOffersRetryOrExpires() throws Exception {
        // Clearing the log here makes the count below cover only the requests made by the restart.
        signedIn(); server.received.clear();
        start();
        assertTrue(screen().contains("MY MEDIA")); assertEquals(1, received("GET /Users/Me").size());
        // With the server gone, the restore must fail softly: the stored sign-in stays and a retry
        // is offered.
        server.stop();
        start();
        assertTrue(screen(), screen().contains("Unable to reach your library. Your sign-in has been kept.") && screen().contains("Try again") && screen().contains("Sign out"));
        // The new instance starts with an empty token map, so answer() throws 401 for the stored
        // token on retry.
        server = new MediaServer(SERVER); // a server that no longer knows the stored token
        click("Try again"); waitFor(() -> screen().contains("Quick Connect"));
        assertTrue(dialogText().contains("Your session expired. Please sign in again."));
        // A 401 during restore must also erase the stored session, not only show the dialog.
        assertNull(new SessionStore(activity).load(SERVER));
    }
    @Test public void signsInWithPasswordAndSavesTheSession() throws Exception {
        start(); type("Username", "alice"); type("Password", "wrong"); click("Sign in");
        waitFor(() -> dialogText().contains("Sign in: Server returned HTTP 401"));
        assertTrue(find(v -> v instanceof android.widget.Button && "Sign in".equals(((android.widget.Button) v).getText().toString())).isEnabled());
        assertFalse(screen().contains("MY MEDIA"));
        type("Password", "wonderland"); click("Sign in"); waitFor(() -> screen().contains("MY MEDIA"));
        JSONObject saved = new SessionStore(activity).load(SERVER);
        assertEquals("u1", saved.getString("user"));
        assertTrue(http("GET", "/Users/Me", saved.getString("token"), null).startsWith("200"));
    }
    @Test public void signsInWithQuickConnectApprovedElsewhereOrCancels() throws Exception {
        start(); click("Quick Connect · Sign in with a code"); waitFor(() -> dialogText().matches("(?s).*\\n\\d{6}\\n.*"));
        // Pulls out the six-digit line, which the stub formats with %06d.
        String code = dialogText().replaceAll("(?s).*\\n(\\d{6})\\n.*", "$1");
        pass(Duration.ofSeconds(3)); assertEquals(1, received("GET /QuickConnect/Connect").size()); assertFalse(screen().contains("MY MEDIA"));
        // A second user signs in through the API to approve the code, since the stub's Authorize
        // needs a valid token; substring(4) strips the status and space that begin the http()
        // reply.
        String phone = new JSONObject(http("POST", "/Users/AuthenticateByName", null, new JSONObject().put("Username", "bob").put("Pw", "builder")).substring(4)).getString("AccessToken");
        assertTrue(http("POST", "/QuickConnect/Authorize?Code=" + code, phone, null).startsWith("200"));
        pass(Duration.ofSeconds(3)); waitFor(() -> screen().contains("MY MEDIA"));
        // The session belongs to the approving user, u2, whose id Authorize stored on the Quick
        // Connect state.
        assertEquals(1, received("POST /Users/AuthenticateWithQuickConnect").size()); assertEquals(1, received("GET /Users/u2/Views").size());
        click("Sign out"); click("Quick Connect · Sign in with a code"); waitFor(() -> dialogText().matches("(?s).*\\n\\d{6}\\n.*"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); server.received.clear();
        // Ten quiet seconds after cancelling, with the log cleared, show that polling stopped.
        pass(Duration.ofSeconds(10));
        assertTrue(received("GET /QuickConnect").isEmpty()); assertTrue(screen().contains("Quick Connect"));
    }
    @Test public void signOutEndsTheSessionOnTheServer() throws Exception {
        signedIn(); String token = new SessionStore(activity).load(SERVER).getString("token");
        click("Sign out"); waitFor(() -> !received("POST /Sessions/Logout").isEmpty());
        assertTrue(received("POST /Sessions/Logout").get(0).contains(token));
        assertTrue(screen().contains("Quick Connect")); assertNull(new SessionStore(activity).load(SERVER));
        assertTrue(http("GET", "/Users/Me", token, null).startsWith("401"));
    }
}
