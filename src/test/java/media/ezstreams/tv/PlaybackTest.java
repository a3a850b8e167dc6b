/*
 * Plays items and channels through the app's player as a signed-in user. It checks the session
 * reports, stream requests and track switching the server records, plus autoplay and leaving the
 * app mid-playback. play opens a card's details, presses Play and advances looper time until the
 * player is ready; last parses the JSON body of the newest matching request.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 16 to 19, and leaving the app during playback. */
public class PlaybackTest extends AppTest {
    Player player() { return ((PlayerView) find(v -> v instanceof PlayerView)).getPlayer(); }
    void play(String page, String card) { click(page); waitFor(() -> !views(activity.getWindow().getDecorView(), v -> card.equals(v.getTag())).isEmpty()); click(card); waitFor(() -> !screen().contains("Loading information…")); click("▶ Play"); waitFor(() -> !views(activity.getWindow().getDecorView(), v -> v instanceof PlayerView).isEmpty());
        // Allows at most 100 steps of 100 ms, ten seconds of looper time, for the player to reach
        // READY or a later state.
        for (int i = 0; i < 100 && player().getPlaybackState() < Player.STATE_READY; i++) pass(Duration.ofMillis(100)); }
    /**
     * The body is taken from the first '{' after the request line.
     */
    JSONObject last(String prefix) throws Exception { List<String> found = received(prefix); String r = found.get(found.size() - 1); return new JSONObject(r.substring(r.indexOf('{'))); }

    @Test public void playsFromDetailsAtTheResumePointReportsAndReturnsOnBack() throws Exception {
        signedIn(); play("Home", "m03");
        assertEquals("m03", last("POST /Items/m03/PlaybackInfo").getString("MediaSourceId"));
        // The direct stream is requested statically and carries an api_key parameter.
        assertTrue(received("GET /Videos/m03/stream?Static=true&MediaSourceId=m03").get(0).contains("&api_key="));
        // There are 10,000 ticks per millisecond, as the conversion below uses, so 100,000,000
        // ticks is 10 s and playback resumed between 10 and 11 seconds.
        waitFor(() -> !received("POST /Sessions/Playing ").isEmpty()); long resumed = last("POST /Sessions/Playing ").getLong("PositionTicks"); assertTrue(resumed >= 100_000_000 && resumed < 110_000_000);
        pass(Duration.ofSeconds(10)); waitFor(() -> !received("POST /Sessions/Playing/Progress").isEmpty());
        // The stop report must carry exactly the player's position when back was pressed, and back
        // returns to the details page.
        long at = player().getCurrentPosition() * 10_000; activity.onBackPressed(); waitFor(() -> !received("POST /Sessions/Playing/Stopped").isEmpty() && screen().contains("Studios"));
        assertEquals(at, last("POST /Sessions/Playing/Stopped").getLong("PositionTicks"));
        assertTrue(screen().contains("Last Lantern"));
    }
    @Test public void playsAChannelAsALiveStreamThatBackCloses() throws Exception {
        signedIn(); click("LIVE"); waitFor(() -> screen().contains("World Today")); click("c04");
        waitFor(() -> !received("POST /Sessions/Playing ").isEmpty());
        JSONObject started = last("POST /Sessions/Playing "); String live = started.getString("LiveStreamId");
        // The live stream is reported as not seekable, and its id links the stream request, the
        // playing report and the close request.
        assertFalse(started.getBoolean("CanSeek"));
        assertTrue(received("GET /Videos/c04/stream").get(0).contains("LiveStreamId=" + live));
        click("Subtitles"); assertTrue(dialogText().contains("No supported subtitle tracks are exposed by this stream."));
        // Choosing an audio track sets one track selection override.
        click("Audio"); choose("Track 1 · raw · 1 ch"); assertEquals(1, player().getTrackSelectionParameters().overrides.size());
        activity.onBackPressed(); waitFor(() -> !received("POST /LiveStreams/Close?LiveStreamId=" + live).isEmpty() && screen().contains("World Today"));
        assertTrue(find(v -> "c04".equals(v.getTag())).isFocused());
        // After the close, the server refuses that live stream with 404.
        assertTrue(http("GET", "/Videos/c04/stream?LiveStreamId=" + live, new SessionStore(activity).load(SERVER).getString("token"), null).startsWith("404"));
    }
    @Test public void remoteSourcePlaysServerHlsWithARefreshingInfoDialog() throws Exception {
        signedIn(); play("Favorites", "m02");
        // The remote source's PlaybackInfo carries a DeviceProfile, and playback goes through the
        // server's HLS playlist and segments.
        assertTrue(last("POST /Items/m02/PlaybackInfo").has("DeviceProfile"));
        assertFalse(received("GET /Videos/m02/master.m3u8").isEmpty()); assertFalse(received("GET /Videos/m02/hls/0.aac").isEmpty());
        click("Info"); String info = dialogText();
        for (String part : new String[]{"Golden Garden\n1997\n\nStory number 2", "SOURCE\nContainer: mkv\nSource bitrate: 20.0 Mbps\nVideo: 4K HEVC\nAudio: English EAC3 5.1", "LIVE PLAYBACK\nDelivery: Server HLS (copy or conversion)\nState: Playing"}) assertTrue(info, info.contains(part));
        // Two seconds later the info dialog's text has changed, so it refreshes while open.
        pass(Duration.ofSeconds(2)); assertFalse(info.equals(dialogText()));
    }
    @Test public void audioAndSubtitlesSwitchLocallyOrThroughTheServer() throws Exception {
        signedIn(); play("Home", "s1-1-3");
        click("Subtitles"); choose("English · application/x-media3-cues"); for (int i = 0; i < 100 && player().getCurrentCues().cues.isEmpty(); i++) pass(Duration.ofMillis(100));
        // The first cue must arrive while the playback position is between 1 and 3.5 seconds.
        assertEquals("Where are we?", String.valueOf(player().getCurrentCues().cues.get(0).text)); assertTrue(player().getCurrentPosition() >= 1000 && player().getCurrentPosition() < 3500);
        // A local subtitle choice keeps text tracks enabled and adds one override.
        assertFalse(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)); assertEquals(1, player().getTrackSelectionParameters().overrides.size());
        click("Audio"); assertTrue(dialogText().contains("No selectable audio tracks are exposed by this stream."));
        activity.onBackPressed(); click("Home"); play("Favorites", "m02");
        // For m02 the subtitle switch goes through the server: a new PlaybackInfo with
        // SubtitleStreamIndex 3, then a second master playlist.
        click("Subtitles"); choose("English ASS"); waitFor(() -> received("GET /Videos/m02/master.m3u8").size() == 2);
        assertEquals(3, last("POST /Items/m02/PlaybackInfo").getInt("SubtitleStreamIndex"));
        click("Audio"); choose("French AAC"); waitFor(() -> received("GET /Videos/m02/master.m3u8").size() == 3);
        // The third playlist keeps the subtitle choice while adding audio stream 2.
        assertTrue(received("GET /Videos/m02/master.m3u8").get(2).contains("AudioStreamIndex=2&SubtitleStreamIndex=3"));
    }
    @Test public void autoplaysTheNextEpisodeOnlyWithTheSettingOn() throws Exception {
        // 31 s of looper time plays the episode to its end, and with autoplay off no next episodes
        // are requested.
        signedIn(); play("Home", "s1-1-3"); pass(Duration.ofSeconds(31)); waitFor(() -> player().getPlaybackState() == Player.STATE_ENDED); settle();
        assertTrue(received("GET /Shows/s1/Episodes").isEmpty());
        // Settings item 2 turns autoplay on, and then the same episode plays again from its
        // details page.
        activity.onBackPressed(); click("Settings"); shadowOf(dialog()).clickOnItem(2); click("▶ Play"); pass(Duration.ofSeconds(31));
        waitFor(() -> !received("POST /Items/s1-2-1/PlaybackInfo").isEmpty());
        // The next episode is looked up starting from the current one with a limit of two, and
        // s1-2-1 is then played.
        assertTrue(received("GET /Shows/s1/Episodes?UserId=u1&StartItemId=s1-1-3&Limit=2").size() > 0);
    }
    @Test public void leavingTheAppDuringPlaybackStopsItAndComingBackShowsTheStartPage() throws Exception {
        signedIn(); play("Home", "m03");
        // Pausing and stopping the activity stops playback and reports the stop.
        controller.pause().stop(); waitFor(() -> !received("POST /Sessions/Playing/Stopped").isEmpty());
        controller.restart().start().resume(); settle();
        // On return the player is gone and the details page of m03 shows.
        assertTrue(views(activity.getWindow().getDecorView(), v -> v instanceof PlayerView).isEmpty()); assertTrue(screen().contains("Last Lantern") && screen().contains("Studios"));
    }
}
