/*
 * Keeps one signed-in session in the private "session" preferences, tagged with the server it
 * belongs to; load gives it back only for that same server.
 */
package media.ezstreams.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session ({"token","user"}) kept per server in private preferences.
 */
class SessionStore {
    private final SharedPreferences preferences;
    SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }
    /**
     * Null when nothing usable is stored for this server.
     */
    JSONObject load(String server) {
        String token = preferences.getString("token", ""), user = preferences.getString("user", "");
        // A different or absent server, or an empty token or user, yields null, so a session from
        // one server is never reused for another.
        if (!server.equals(preferences.getString("server", "")) || token.isEmpty() || user.isEmpty()) return null;
        try { return new JSONObject().put("token", token).put("user", user); } catch (JSONException e) { return null; }
    }
    /**
     * Throws when the session could not be written.
     */
    void save(String server, String user, String token) {
        // commit writes synchronously and reports whether it worked, and a failed write becomes an
        // exception here.
        if (!preferences.edit().putString("server", server).putString("user", user).putString("token", token).commit()) throw new IllegalStateException("Session not saved");
    }
    void clear() { preferences.edit().clear().apply(); }
}
