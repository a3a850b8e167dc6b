/*
 * Runs a complete Android TV client for a media library server in one activity: it signs in,
 * builds every screen in code and plays video with ExoPlayer. Each screen method first calls
 * enter() to push the page it is leaving onto a bounded Back stack, then page(), which increments
 * screen and replaces the view tree. Every asynchronous callback compares the screen value it
 * captured and drops its result once the user has moved on. request() does the HTTP work on
 * executor threads, reuses GET responses for 30 seconds and delivers results on the main thread.
 * Playback runs startPlayback, then preparePlayback, then play; stopPlayer reports the stop, and
 * Back or onStop return to the saved page.
 */
package media.ezstreams.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Worker threads read the volatile screen counter to abandon work for a page that has been
 * replaced. UI changes happen in callbacks posted back through the main handler.
 */
public class MainActivity extends Activity {
    /**
     * Sent as the Version field of the Authorization header by request() and sendQuiet().
     */
    private static final String VERSION = "0.1.7";
    /**
     * Base URL for every API call, image download and subtitle stream; the ezstreams.server system
     * property can override it. preparePlayback refuses any stream URL that does not start with
     * this value followed by a slash.
     */
    private static final String SERVER = System.getProperty("ezstreams.server", "https://library.vidhub.example");

    /**
     * Callback for a parsed response, allowed to throw. On a network response, request() turns any
     * exception into an "Unexpected server response." dialog; on a cache hit the exception is
     * dropped silently. Array responses arrive wrapped under an Items key.
     */
    interface Result { void accept(JSONObject object) throws Exception; }

    /**
     * One Back-stack entry: the route Runnable that rebuilds the page, the vertical scroll offset
     * of pageScroll, and the tag of the focused view, which restoreUi later looks up with
     * findViewWithTag. Cards are tagged with item ids or titles, so focus comes back after a
     * rebuild when the same item reappears.
     */
    private static class History {
        Runnable route; int y; Object focus;
        History(Runnable r,int y,Object f){route=r;this.y=y;focus=f;}
    }

    /**
     * Library requests, trailer metadata lookups and fire-and-forget reports share these three
     * threads. playbackIo runs PlaybackInfo and authentication requests one at a time, apart from
     * row and guide loads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final ExecutorService playbackIo = Executors.newSingleThreadExecutor();
    /**
     * Parsed GET responses keyed by user id plus path, at most 48 entries. responseTimes records
     * when each key was stored, and request() serves an entry only while it is under 30 seconds
     * old. login and toggleFavorite clear both together.
     */
    private final android.util.LruCache<String, JSONObject> responseCache = new android.util.LruCache<>(48);
    private final Map<String, Long> responseTimes = new HashMap<>();
    /**
     * Bounded by bytes, not by count: sizeOf returns each bitmap's allocation size, so at most 16
     * MiB of decoded images are kept. Keys are either loadImage's user:id:type:width:tag string or
     * a trending poster URL.
     */
    private final android.util.LruCache<String, Bitmap> imageCache = new android.util.LruCache<String, Bitmap>(16 * 1024 * 1024) { @Override protected int sizeOf(String k, Bitmap b) { return b.getAllocationByteCount(); }};
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionStore sessionStore;
    /**
     * token and user are empty while signed out. page() shows the navigation bar only when token
     * is set, and request() leaves the token out of its headers when it is empty. device is a
     * random UUID saved in the activity's preferences on first launch and reused afterwards.
     */
    private String token = "", user = "", device = "";
    private boolean signingIn = false;
    private Button signInButton;
    private Typeface bodyFont, headingFont;
    /**
     * While restoring is true, enter() does not push the page being left and page() keeps
     * restoreScroll and restoreFocus, so a page rebuilt from history or by a retry can return to
     * its old position.
     */
    private boolean restoring = false;
    private int restoreScroll = 0;
    private Object restoreFocus = null;
    /**
     * Newest entry at the front; enter() trims the stack to 30 entries by dropping the oldest.
     */
    private final ArrayDeque<History> history = new ArrayDeque<>();
    /**
     * State of the current playback session, which report() copies into every report body.
     * stopPlayer clears these except mediaSource, which preparePlayback reuses when the item still
     * playing is prepared again.
     */
    private String playingId = "", mediaSource = "", liveStream = "", playSession = "";
    /**
     * playbackReported becomes true at the first READY state and gates progress reports.
     * returnOnResume marks that onStop ended playback. advancingEpisode blocks a second
     * next-episode lookup while one is running.
     */
    private boolean playbackReported = false, returnOnResume = false, advancingEpisode = false;
    private long resumeMs = 0;
    /**
     * Page generation counter, incremented by page() and play(). Request, image and guide
     * callbacks capture it and do nothing once it differs, so late results never land on a newer
     * page. It is volatile because worker threads compare it before starting network work.
     */
    private volatile int screen = 0;
    private View previewImage;
    private LinearLayout previewCard;
    private Runnable previewTask, currentRoute;
    /**
     * Incremented by every stopPreview. A trailer lookup captures it and gives up if it has
     * changed, so a stale lookup cannot open a trailer after focus has moved.
     */
    private int previewGeneration = 0;
    private final android.util.LruCache<String, JSONObject> trailerCache = new android.util.LruCache<>(64);
    private AlertDialog trailerDialog;
    private String playbackMethod = "DirectStream";
    private JSONObject playbackItem = new JSONObject();
    private JSONObject playbackSource = new JSONObject();
    private boolean remotePlayback = false, requestedPlay = true;
    private Integer selectedAudio = null, appliedAudio = null;
    /**
     * selectedSubtitle -1 means subtitles off; selectedAudio null means the server default. The
     * applied values keep the last choice the server accepted, so a failed track change can roll
     * back. preparingScreen equals screen while a PlaybackInfo request is in flight and is -1
     * otherwise.
     */
    private int selectedSubtitle = -1, appliedSubtitle = -1, preparingScreen = -1;
    /**
     * Stays -1 until the player reports an estimate; rate() prints -1 as "Not reported".
     */
    private long bandwidthEstimate = -1;
    private TextView qualityLabel, infoText;
    private LinearLayout.LayoutParams previewCardSize;
    private PlayerView playbackView; private WebView trailerWeb; private AlertDialog infoDialog;
    private JSONArray bollywoodIds; private ScrollView pageScroll; private LinearLayout body;
    private long guideStart = 0; private ExoPlayer player;
    /**
     * Once a second, refreshes the overlay quality label and, while the info dialog is open, its
     * text. It re-posts itself only while a player exists, and stopPlayer also removes it.
     */
    private final Runnable playerUiTick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (qualityLabel != null) qualityLabel.setText(videoDescription(player.getVideoFormat()));
            if (infoText != null) infoText.setText(playbackInformation());
            main.postDelayed(this, 1_000L);
        }
    };
    /**
     * Sends a progress report every 10 seconds after the first READY report, with the position in
     * 100 ns ticks from position(). It stops once the player is gone or no start report has been
     * sent.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (player == null || !playbackReported) return;
            report("/Sessions/Playing/Progress", position());
            main.postDelayed(this, 10_000L);
        }
    };
    /**
     * Re-enables the sign-in button. request() calls it whenever an authentication request
     * finishes, on success or failure and even after the page has changed, so the button cannot
     * stay on "Signing in…".
     */
    private void finishSignIn() {
        signingIn = false;
        if (signInButton != null) { signInButton.setEnabled(true); signInButton.setText("Sign in"); }
    }
    /**
     * Called at the top of each screen method, before page(). It pushes the page being left, with
     * its scroll offset and the tag of the focused view, unless this is a restore or no page
     * exists yet. Example: with 30 entries stored, a 31st push drops the oldest entry from the
     * end.
     */
    private void enter(Runnable route) {
        if (!restoring && currentRoute != null) {
            View f = getCurrentFocus();
            history.push(new History(currentRoute, pageScroll == null ? 0 : pageScroll.getScrollY(), f == null ? null : f.getTag()));
            if (history.size() > 30) history.removeLast();
        }
        currentRoute = route;
    }
    /**
     * Runs after layout through post. Focus is restored first, and each value is cleared once
     * used. The scroll offset is applied only when no focus target is still pending. request()
     * calls this after every callback, so a focus target in a row that loads later is found when
     * that row arrives.
     */
    private void restoreUi() {
        if (pageScroll == null) return;
        pageScroll.post(() -> {
            if (restoreFocus != null) { View v = body.findViewWithTag(restoreFocus); if (v != null) { v.requestFocus(); restoreFocus = null; } }
            if (restoreScroll > 0 && restoreFocus == null) { pageScroll.scrollTo(0, restoreScroll); restoreScroll = 0; }
        });
    }
    /**
     * Re-runs a route as a restore: no history entry is pushed and pending scroll and focus are
     * kept. restoring is reset in finally even if the route throws. Back, retries and in-page
     * changes such as a new search or letter use this, so those replace the current page instead
     * of stacking on it.
     */
    private void restoreRoute(Runnable route) { restoring = true; try { route.run(); } finally { restoring = false; } restoreUi(); }
    /**
     * Reads the whole stream in 8 KiB chunks and decodes it as UTF-8. Empty input gives an empty
     * string, which request() turns into an empty JSON object.
     */
    private String readText(InputStream input) throws IOException { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] chunk=new byte[8192]; int n; while((n=input.read(chunk))!=-1) out.write(chunk,0,n); return out.toString("UTF-8"); }
    private String enc(String s) { return Uri.encode(s); }

    /**
     * Fonts and the device id are set up first, because every later page and request uses them.
     * With no stored session the sign-in page opens; otherwise the stored token is checked before
     * home is shown.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        bodyFont = Typeface.createFromAsset(getAssets(), "fonts/Body.ttf");
        headingFont = Typeface.createFromAsset(getAssets(), "fonts/Heading.ttf");
        device = getPreferences(MODE_PRIVATE).getString("device", "");
        if (device.isEmpty()) { device = UUID.randomUUID().toString(); getPreferences(MODE_PRIVATE).edit().putString("device", device).apply(); }
        sessionStore = new SessionStore(this);
        JSONObject s = sessionStore.load(SERVER);
        if (s == null) { login(); return; }
        token = s.optString("token"); user = s.optString("user");
        restoreSession();
    }
    /**
     * Checks the stored token with /Users/Me before showing home. A network or server error keeps
     * the stored session and offers Try again or Sign out. A 401 goes through request()'s
     * expired-session path instead, which opens the sign-in page.
     */
    private void restoreSession() {
        page("Connecting to EZstreams…");
        request("GET", "/Users/Me", null, me -> home(), e -> {
            body.addView(text("Unable to reach your library. Your sign-in has been kept.", 16));
            button("Try again", body, this::restoreSession);
            button("Sign out", body, this::signOut);
        });
    }
    /**
     * sendQuiet captures the current token before login() clears it, so the logout names the
     * session being signed out.
     */
    private void signOut() {
        stopPlayer(); sendQuiet("/Sessions/Logout", new JSONObject()); login();
    }
    /**
     * Scales the requested size by 0.82; for example, 24 becomes about 19.7 sp. Sizes of 22 and up
     * use the heading font, smaller ones the body font.
     */
    private TextView text(String value, int size) { TextView v=new TextView(this); v.setText(value); v.setTextSize(size*0.82f); v.setTypeface(size>=22?headingFont:bodyFont); v.setTextColor(Color.WHITE); v.setPadding(dp(6),dp(6),dp(6),dp(6)); return v; }
    /**
     * Starts every screen. It stops any trailer preview, bumps screen so callbacks for the old
     * page are ignored, and replaces the content with a fresh ScrollView and body. Helpers such as
     * mediaRow and button add to body, so they must run after this call. Outside a restore,
     * pending scroll and focus are discarded.
     */
    private void page(String title) {
        stopPreview(); screen++;
        if (!restoring) { restoreScroll = 0; restoreFocus = null; }
        LinearLayout shell=new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(Color.rgb(8,8,10));
        if (!token.isEmpty()) {
            LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(20),dp(3),dp(20),dp(3)); bar.setBackgroundColor(Color.rgb(12,12,15)); shell.addView(bar);
            bar.addView(new View(this), new LinearLayout.LayoutParams(0,1,1));
            // The weighted spacers on both sides centre the four buttons. Favorites and Search
            // call enter() themselves, so the current page is pushed. Home clears history, and
            // Settings opens a dialog without changing the page.
            for(String name:new String[]{"Home","Favorites","Search","Settings"}){Button b=button(name,bar,()->{switch(name){case "Favorites":favorites();break;case "Search":search();break;case "Settings":settings();break;default:home();}});b.setTextSize(13);b.setMinWidth(0);b.setPadding(dp(12),0,dp(12),0);b.setBackgroundColor(Color.TRANSPARENT);b.setOnFocusChangeListener((v,f)->v.setBackground(f?background(true):new ColorDrawable(Color.TRANSPARENT)));b.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,dp(30)));}
            bar.addView(new View(this), new LinearLayout.LayoutParams(0,1,1));
        }
        pageScroll=new ScrollView(this); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(28),dp(8),dp(28),dp(20)); pageScroll.addView(body); shell.addView(pageScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); setContentView(shell);
        if (!title.isEmpty()) body.addView(text(title, 24));
    }
    /**
     * Two rows of favourites; mediaRow appends its own limit and image parameters to these
     * queries.
     */
    private void favorites() { enter(this::favorites); page("Favorites"); mediaRow("Movies", "/Users/"+user+"/Items?Recursive=true&IncludeItemTypes=Movie&Filters=IsFavorite&SortBy=SortName&SortOrder=Ascending"); mediaRow("Series", "/Users/"+user+"/Items?Recursive=true&IncludeItemTypes=Series&Filters=IsFavorite&SortBy=SortName&SortOrder=Ascending"); }
    /**
     * Shows the four switches with their stored values: previews and keepOpenOnBack default to on,
     * the others to off. A tap writes its key immediately, and the index order of names must match
     * the key chosen in the listener. This is a dialog, not a page, so it calls neither enter()
     * nor page().
     */
    private void settings() {
        stopPreview(); String[] names={"Automatic poster trailers with sound","Larger posters","Automatically play the next episode","Keep app open on Back"}; boolean[] checked={getPreferences(MODE_PRIVATE).getBoolean("previews",true),getPreferences(MODE_PRIVATE).getBoolean("largePosters",false),getPreferences(MODE_PRIVATE).getBoolean("autoplayNext",false),getPreferences(MODE_PRIVATE).getBoolean("keepOpenOnBack",true)};
        new AlertDialog.Builder(this).setTitle("Settings").setMultiChoiceItems(names, checked, (dialog,index,value)->getPreferences(MODE_PRIVATE).edit().putBoolean(index==0?"previews":index==1?"largePosters":index==2?"autoplayNext":"keepOpenOnBack",value).apply()).setPositiveButton("Done",null).setNeutralButton("Sign out",(dialog,which)->signOut()).show();
    }
    private Button button(String title, LinearLayout parent, Runnable action) { Button b=new Button(this); b.setText(title); b.setAllCaps(false); b.setTextSize(13); b.setTypeface(bodyFont); b.setTextColor(Color.WHITE); b.setPadding(dp(14),0,dp(14),0); b.setMinWidth(dp(64)); b.setMinimumHeight(0); b.setBackground(background(false)); b.setOnFocusChangeListener((v,f)-> {v.setBackground(background(f)); b.setTextColor(f?Color.WHITE:Color.LTGRAY);}); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(34)); params.setMargins(dp(4),dp(6),dp(12),dp(6)); parent.addView(b,params); b.setOnClickListener(v->action.run()); return b; }
    private LinearLayout toolbar() { LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); body.addView(bar); return bar; }
    private void search() { searchPage(""); }
    /**
     * Builds the search page; with a query it loads rows for series, movies and episodes.
     * Submitting re-runs this method through restoreRoute, so a new query replaces the current
     * search page rather than adding a Back step. Blank input is ignored.
     */
    private void searchPage(String query) {
        enter(() -> searchPage(query)); page("Search"); LinearLayout bar = toolbar(); EditText input=new EditText(this); input.setSingleLine(true); input.setTypeface(bodyFont); input.setTextSize(16); input.setTextColor(Color.WHITE); input.setHintTextColor(Color.GRAY); input.setHint("Search movies, shows and episodes"); input.setText(query); bar.addView(input,new LinearLayout.LayoutParams(0,dp(48),1));
        Runnable submit = () -> {
            String value = input.getText().toString().trim();
            if (!value.isEmpty()) restoreRoute(() -> searchPage(value));
        };
        button("Search",bar,submit); input.setOnEditorActionListener((v,action,e)->{submit.run();return true;});
        // An empty query only focuses the input and sends no request.
        if (query.isEmpty()) { input.requestFocus(); return; }
        String base="/Users/"+user+"/Items?Recursive=true&SearchTerm="+enc(query); mediaRow("Shows",base+"&IncludeItemTypes=Series"); mediaRow("Movies",base+"&IncludeItemTypes=Movie"); mediaRow("Episodes",base+"&IncludeItemTypes=Episode");
    }
    /**
     * Removes any SortBy and SortOrder already in the query and appends the new pair. Example:
     * "...&SortBy=SortName&SortOrder=Ascending" with DateCreated and Descending becomes
     * "...&SortBy=DateCreated&SortOrder=Descending".
     */
    private String sorted(String base, String by, String order) { return base.replaceAll("&SortBy=[^&]*","").replaceAll("&SortOrder=[^&]*","")+"&SortBy="+by+"&SortOrder="+order; }
    /**
     * labels, by and order are parallel arrays indexed by the chosen entry. The sorted query opens
     * a new browse page at the first page, which pushes the current page onto history.
     */
    private void chooseSort(String name, String base) { String[] labels={"Title · A–Z","Title · Z–A","Recently added","Release date · newest","Release date · oldest","Rating · highest"}; String[] by={"SortName","SortName","DateCreated","PremiereDate","PremiereDate","CommunityRating"}; String[] order={"Ascending","Descending","Descending","Descending","Ascending","Descending"}; new AlertDialog.Builder(this).setTitle("Sort "+name).setItems(labels,(d,i)->browse(name,sorted(base,by[i],order[i]),0)).show(); }
    // GET responses are reused for 30 seconds per user and path; sign-in and playback requests run on their own thread.
    private void request(String method,String path,JSONObject body,Result done){request(method,path,body,done,null);} private void request(String method,String path,JSONObject body,Result done,Consumer<String> failure) {
        // The cache key joins user id and path without the method, so only GET results are ever
        // written under it.
        final int requestScreen=screen; final String cacheKey=user+path;
        JSONObject cached=responseCache.get(cacheKey);
        // Cache-hit path: GET only, never Quick Connect (polling needs fresh answers), and only
        // within 30 seconds of storing. The callback gets a deep copy made through toString,
        // because callers such as details() and toggleFavorite change the objects they receive. It
        // runs before request() returns, so views added afterwards land below its output. Example:
        // stored at 10 s, a request at 35 s is served from cache, while one at 41 s goes to the
        // server.
        if(method.equals("GET") && !path.startsWith("/QuickConnect/") && cached!=null && SystemClock.elapsedRealtime()-responseTimes.getOrDefault(cacheKey,0L)<30_000L){try{done.accept(new JSONObject(cached.toString()));restoreUi();}catch(Exception ignored){}return;}
        // authentication routes the call to playbackIo and makes completion reset the sign-in
        // button. The token is captured now so that a later 401 can be matched against the session
        // that made the request.
        final boolean authentication=path.contains("/Authenticate"); final String requestToken=token;
        // Short label used in log lines and as the prefix of error messages, chosen by path.
        final String operation = path.contains("PlaybackInfo") ? "Preparing playback"
                : path.contains("/Programs") ? "Programme guide"
                : path.contains("/Authenticate") ? "Sign in" : "Library request";
        (!path.contains("PlaybackInfo") && !authentication ? io : playbackIo).execute(()->{
            // A queued request whose page has already been replaced exits without contacting the
            // server and without calling either callback.
            if (screen != requestScreen) return;
            long started = SystemClock.elapsedRealtime();
            // Connect timeout is 12 s; the read timeout is 45 s for PlaybackInfo and 25 s
            // otherwise. Redirects are not followed, so a 3xx status falls into the non-2xx error
            // below. The token goes both inside the Authorization header and as X-Emby-Token, and
            // is left out when empty.
            try { HttpURLConnection c=(HttpURLConnection)new URL(SERVER+path).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(path.contains("PlaybackInfo")?45000:25000); c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setRequestProperty("Authorization","MediaBrowser Client=\"EZstreams TV\", Device=\"Android TV\", DeviceId=\""+device+"\", Version=\""+VERSION+"\""+(requestToken.isEmpty()?"":", Token=\""+requestToken+"\"")); if(!requestToken.isEmpty()) c.setRequestProperty("X-Emby-Token", requestToken); if(body!=null){c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); try(OutputStream output=c.getOutputStream()){output.write(body.toString().getBytes(StandardCharsets.UTF_8));}} int status=c.getResponseCode(); Log.i("EZstreamsRequest", operation + " HTTP " + status + " in " + (SystemClock.elapsedRealtime()-started) + "ms");
                // A 401 on a request that carried a token opens sign-in only if the same page is
                // showing and the token has not changed, so a late answer for an older session
                // cannot sign out a newer one. A 401 during sign-in becomes an ordinary error. A
                // body starting with [ is wrapped as {"Items": [...]}, and an empty body becomes
                // {}. GET results are cached as a copy before the callback runs.
                if(status==401 && !requestToken.isEmpty()){c.disconnect(); main.post(()->{if(screen==requestScreen && token.equals(requestToken) && !isFinishing()){login(); error("Your session expired. Please sign in again.");}}); return;} if(status<200||status>=300){c.disconnect(); throw new IOException("Server returned HTTP "+status);} String response; try(InputStream input=c.getInputStream()){response=readText(input);}catch(Exception e){c.disconnect();throw e;} c.disconnect(); JSONObject success=response.isEmpty()?new JSONObject():response.trim().startsWith("[")?new JSONObject().put("Items",new JSONArray(response)):new JSONObject(response); main.post(()->{if(authentication){finishSignIn();} if(screen==requestScreen && !isFinishing()){try{if(method.equals("GET")){responseCache.put(cacheKey,new JSONObject(success.toString()));responseTimes.put(cacheKey,SystemClock.elapsedRealtime());}done.accept(success);restoreUi();}catch(Exception e){error("Unexpected server response.");}}}); }
            catch(Exception e) { main.post(()->{if(authentication){finishSignIn();} if(screen==requestScreen && !isFinishing()){Log.w("EZstreamsRequest",operation+" "+e.getClass().getSimpleName()+" after "+(SystemClock.elapsedRealtime()-started)+"ms"); String message=operation+": "+(e instanceof SocketTimeoutException?"server response timed out":e instanceof IOException?e.getMessage():"could not complete request"); if(failure!=null){failure.accept(message);}else error(message);}}); }
        });
    }
    /**
     * Modal message used for every user-visible failure in this activity.
     */
    private void error(String message){new AlertDialog.Builder(this).setTitle("EZstreams").setMessage(message).setPositiveButton("OK",null).show();}
    /**
     * Resets to a signed-out state. It stops playback, clears the stored session, every cache and
     * the history, so nothing from the previous user is reused, then draws the sign-in page.
     * page() sees the empty token and leaves out the navigation bar.
     */
    private void login() {
        stopPlayer(); preparingScreen=-1; if(sessionStore!=null) sessionStore.clear(); finishSignIn(); responseCache.evictAll(); responseTimes.clear(); trailerCache.evictAll(); imageCache.evictAll(); token=""; user=""; history.clear(); currentRoute=null; page("Sign in");
        body.addView(text("Use your EZstreams Jellyfin username and password, or Quick Connect.", 16)); button("Quick Connect · Sign in with a code",body,this::quickSignIn); EditText u=new EditText(this); u.setHint("Username"); u.setTypeface(bodyFont); u.setTextSize(16); u.setTextColor(Color.WHITE); body.addView(u); EditText p=new EditText(this); p.setHint("Password"); p.setTypeface(bodyFont); p.setTextSize(16); p.setTextColor(Color.WHITE); p.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); body.addView(p);
        signInButton=button("Sign in",body,()->{
            // The flag and the disabled button stop a second submit; finishSignIn undoes both when
            // the request ends.
            if(signingIn) return; signingIn=true; signInButton.setEnabled(false); signInButton.setText("Signing in…");
            // A successful response supplies AccessToken and User.Id. The password field is
            // cleared before home() builds the next page.
            try{request("POST","/Users/AuthenticateByName",new JSONObject().put("Username",u.getText().toString()).put("Pw",p.getText().toString()),r->{token=r.getString("AccessToken");user=r.getJSONObject("User").getString("Id");p.setText("");
                    boolean saved=false;
                    // Saving may fail: the user stays signed in for this run and is told the
                    // session may not survive a restart.
                    try { sessionStore.save(SERVER,user,token); saved=true; } catch(Exception ignored) {}
                    home(); if(!saved) error("Signed in, but this device could not save your session. You may need to sign in next time.");
                });}catch(Exception e){signingIn=false;error("Please enter your account details.");}
        });
    }
    /**
     * Starts Quick Connect. The dialog shows the Code returned by /QuickConnect/Initiate, and the
     * Secret is kept for polling. loginScreen pins the sign-in page, so navigating away or closing
     * the dialog stops every later step.
     */
    private void quickSignIn() {
        int loginScreen=screen;
        TextView progress=text("Getting your sign-in code…",18); progress.setPadding(dp(24),dp(20),dp(24),dp(20)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Quick Connect").setView(progress).setNegativeButton("Cancel",null).create(); dialog.show();
        request("POST","/QuickConnect/Initiate",new JSONObject(),state->{if(!dialog.isShowing()||screen!=loginScreen)return; String secret=state.getString("Secret"),code=state.getString("Code"); progress.setText("On your phone or computer, sign in at library.vidhub.example. Open your profile → Quick Connect and enter:\n\n"+code); pollQuickSignIn(secret,dialog,progress,loginScreen,0);},failure->{if(dialog.isShowing())progress.setText("Quick Connect is unavailable. Close this window to sign in with your username and password.");});
    }
    /**
     * Polls every 3 seconds until the server reports the secret as authenticated, then exchanges
     * it for a token. After 100 unanswered polls, at least 5 minutes, the code is reported as
     * expired. Quick Connect GETs skip the response cache, so each poll reaches the server. Each
     * delayed step re-checks the dialog, the page and the activity before sending.
     */
    private void pollQuickSignIn(String secret,AlertDialog dialog,TextView progress,int loginScreen,int attempt) {
        if(!dialog.isShowing()||screen!=loginScreen||isFinishing())return;
        if(attempt>=100){progress.setText("Code expired. Close this window and choose Quick Connect for a new code.");return;}
        main.postDelayed(()->{if(!dialog.isShowing()||screen!=loginScreen||isFinishing())return;request("GET","/QuickConnect/Connect?secret="+enc(secret),null,state->{if(!dialog.isShowing()||screen!=loginScreen)return;if(!state.optBoolean("Authenticated")){pollQuickSignIn(secret,dialog,progress,loginScreen,attempt+1);return;}request("POST","/Users/AuthenticateWithQuickConnect",new JSONObject().put("Secret",secret),r->{if(!dialog.isShowing()||screen!=loginScreen)return;token=r.getString("AccessToken");user=r.getJSONObject("User").getString("Id");boolean saved=false;try{sessionStore.save(SERVER,user,token);saved=true;}catch(Exception ignored){}dialog.dismiss();home();if(!saved)error("Signed in, but this device could not save your session.");},failure->{if(dialog.isShowing())progress.setText("Unable to finish sign-in. Close this window and try a new code or use your username and password.");});},failure->{if(dialog.isShowing())progress.setText("Unable to check this code. Close this window and try again.");});},3_000L);
    }
    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.0, dp(48) is 96.
     */
    private int dp(float value){return (int)(value*getResources().getDisplayMetrics().density);}
    /**
     * Rounded dark fill with a 1 dp dark red outline, or a 3 dp white outline when focused.
     */
    private GradientDrawable background(boolean focused){GradientDrawable d=new GradientDrawable(); d.setColor(Color.rgb(20,20,20)); d.setCornerRadius(dp(8)); d.setStroke(dp(focused?3:1),focused?Color.WHITE:Color.rgb(100,10,20)); return d;}
    /**
     * Builds the generic focusable tile. Callers depend on its layout: child 0 is the image and
     * child 1 the title, which mediaRow, posterGrid, the guide and poster() fetch by index. The
     * title is the initial tag, and most callers replace it with an item id for focus restore.
     */
    private LinearLayout card(String title, String assetName, Runnable action)
    {
        LinearLayout c=new LinearLayout(this);
        c.setTag(title);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setFocusable(true);
        c.setClickable(true);
        c.setPadding(dp(3),dp(3),dp(3),dp(3));
        c.setBackgroundColor(Color.TRANSPARENT);
        ImageView i=new ImageView(this);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable imageBackground=new GradientDrawable();
        imageBackground.setColor(Color.rgb(8,8,10));
        imageBackground.setCornerRadius(dp(7));
        i.setBackground(imageBackground);
        i.setClipToOutline(true);
        c.addView(i,new LinearLayout.LayoutParams(MATCH_PARENT,dp(82)));
        if(assetName!=null)
        {
            try(InputStream input=getAssets().open(assetName))
            {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // An inSampleSize of 4 decodes a quarter of each dimension, one sixteenth of the
                // pixels, for the 82 dp image.
                options.inSampleSize=4;
                i.setImageBitmap(BitmapFactory.decodeStream(input,null,options));
            }
            catch(Exception ignored)
            {
            }
        }
        TextView t=text(title,14);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        c.addView(t);
        // Default focus effect; previewFocus replaces this listener with one that also starts
        // trailer previews.
        c.setOnFocusChangeListener((v,f)->{c.setBackground(f?background(true):null);c.setScaleX(f?1.025f:1f);c.setScaleY(f?1.025f:1f);});
        c.setOnClickListener(v->action.run());
        return c;
    }
    /**
     * Requests the Primary image at width 300 into child 0 of the card, passing the item's Primary
     * tag into the URL and cache key. Items without that tag get no request and keep the blank
     * background.
     */
    private void poster(LinearLayout parent, JSONObject item) {
        String id=item.optString("Id"), tag=""; JSONObject tags=item.optJSONObject("ImageTags"); if(tags!=null) tag=tags.optString("Primary"); if(tag.isEmpty()) return;
        loadImage((ImageView) parent.getChildAt(0), id, "Primary", 300, tag);
    }
    /**
     * Series open details, other folders open a grid of their children, and everything else opens
     * details.
     */
    private void openItem(JSONObject item){if(item.optString("Type").equals("Series"))details(item);else if(item.optBoolean("IsFolder"))browse(item.optString("Name"),"/Users/"+user+"/Items?ParentId="+item.optString("Id"),0);else details(item);}
    /**
     * Adds a titled row that shows "Loading…" until its request returns, and hides the row when no
     * items come back. Continue Watching, Next Up and Recently Added rows are shortPoster rows,
     * with fixed-height captions and a progress bar.
     */
    private void mediaRow(String title,String query){mediaRowInto(body,title,query);}private void mediaRowInto(LinearLayout parent,String title,String query){final boolean shortPoster=title.equals("Continue Watching")||title.equals("Next Up")||title.startsWith("Recently Added · ");LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.addView(text(title,23));parent.addView(row);TextView status=text("Loading…",14);row.addView(status);
        // Cards default to landscape. Movies, series and seasons are portrait, and so are episodes
        // in shortPoster rows when their series is known; Continue Watching and Next Up are always
        // landscape. Episodes show the series name plus an SxEy badge. Progress uses 100 ns ticks:
        // 18,000,000,000 watched of 36,000,000,000 gives 50% and ceil(18,000,000,000 /
        // 600,000,000) = 30 min left. Bar and text stay hidden for unstarted or watched items.
        // Retry rebuilds the whole current page.
        request("GET",query+"&Limit=12&EnableTotalRecordCount=false&ImageTypeLimit=1&EnableImageTypes=Primary",null,result->{row.removeView(status);JSONArray items=result.optJSONArray("Items");if(items==null||items.length()==0){row.setVisibility(View.GONE);return;}HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setClipToPadding(false);scroller.setPadding(dp(5),dp(6),dp(5),dp(10));LinearLayout line=new LinearLayout(this);scroller.addView(line);row.addView(scroller);for(int n=0;n<items.length();n++){JSONObject item=items.getJSONObject(n);boolean portrait=item.optString("Type").equals("Movie")||item.optString("Type").equals("Series")||item.optString("Type").equals("Season");boolean episode=item.optString("Type").equals("Episode"),continueRow=title.equals("Continue Watching")||title.equals("Next Up"),episodeRow=shortPoster&&episode&&!item.optString("SeriesId").isEmpty();if(episodeRow)portrait=true;if(continueRow)portrait=false;final String label=(episode&&!item.optString("SeriesName").trim().isEmpty())?item.optString("SeriesName").trim():item.optString("Name");LinearLayout c=card(label,null,()->openItem(item));if(episode){StringBuilder p=new StringBuilder();if(item.has("ParentIndexNumber")&&!item.isNull("ParentIndexNumber"))p.append("S").append(item.optInt("ParentIndexNumber"));if(item.has("IndexNumber")&&!item.isNull("IndexNumber"))p.append("E").append(item.optInt("IndexNumber"));String numbering=p.toString(),metadata=numbering;if(!item.optString("SeriesName").trim().isEmpty())metadata=(numbering.isEmpty()?"":numbering+" \u00b7 ")+item.optString("Name");if(!metadata.isEmpty()){TextView badge=text(metadata,12);badge.setTextColor(0xFFB9B9B9);badge.setGravity(Gravity.CENTER);badge.setMaxLines(2);badge.setEllipsize(TextUtils.TruncateAt.END);c.addView(badge);}c.setContentDescription((item.optString("SeriesName").trim().isEmpty()?"":item.optString("SeriesName").trim()+", ")+numbering+", "+item.optString("Name"));}if(shortPoster){TextView titleLabel=(TextView)c.getChildAt(1);titleLabel.setSingleLine(true);titleLabel.setEllipsize(TextUtils.TruncateAt.END);titleLabel.setPadding(dp(4),0,dp(4),0);titleLabel.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(25)));TextView meta=c.getChildCount()>2?(TextView)c.getChildAt(2):text(item.optInt("ProductionYear")>0?String.valueOf(item.optInt("ProductionYear")):"",12);if(c.getChildCount()<=2)c.addView(meta);meta.setSingleLine(true);meta.setEllipsize(TextUtils.TruncateAt.END);meta.setGravity(Gravity.CENTER);meta.setTextColor(0xFFB9B9B9);meta.setPadding(dp(4),0,dp(4),0);meta.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(20)));JSONObject userData=item.optJSONObject("UserData");long position=userData==null?0:Math.max(0,userData.optLong("PlaybackPositionTicks")),runtime=item.optLong("RunTimeTicks");boolean watched=userData!=null&&userData.optBoolean("Played");int percent=watched?100:runtime>0?(int)Math.min(100,position*100.0/runtime):0;ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(100);bar.setProgress(percent);bar.setProgressTintList(ColorStateList.valueOf(0xFFE31837));bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF383838));LinearLayout.LayoutParams pb=new LinearLayout.LayoutParams(MATCH_PARENT,dp(4));pb.setMargins(dp(6),dp(7),dp(6),dp(4));c.addView(bar,pb);String state=watched?"Watched":position==0?"Not started":runtime>position?(long)Math.ceil((runtime-position)/600_000_000.0)+" min left":"In progress";TextView progress=text(state,11);progress.setGravity(Gravity.CENTER);progress.setTextColor(0xFFB9B9B9);progress.setSingleLine(true);progress.setPadding(0,0,0,0);c.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(22)));bar.setContentDescription(state);if(position==0||watched){bar.setVisibility(View.INVISIBLE);progress.setVisibility(View.INVISIBLE);}}
                // Portrait cards are 126 dp wide with 180 dp images; landscape cards are 185 dp
                // with 101 dp. Continue Watching and Next Up show backdrops, using the series
                // backdrop for episodes whose series is known. Episodes in other shortPoster rows
                // show the series poster, and everything else shows its own poster. The card tag
                // is the item id, which restoreUi uses to refocus it. View more opens the same
                // query as a paged grid.
                ImageView image=(ImageView)c.getChildAt(0);image.getLayoutParams().height=dp(portrait?180:101);image.setScaleType(ImageView.ScaleType.FIT_CENTER);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(portrait?126:185),WRAP_CONTENT);p.setMargins(0,0,dp(12),0);line.addView(c,p);c.setTag(item.optString("Id"));if(continueRow)loadImage(image,episodeRow?item.optString("SeriesId"):item.optString("Id"),"Backdrop",400,"");else if(episodeRow)loadImage(image,item.optString("SeriesId"),"Primary",300,item.optString("SeriesPrimaryImageTag"));else poster(c,item);previewFocus(c,item);}button("View more",row,()->browse(title,query,0));},failure->{status.setText("Temporarily unavailable");button("Retry",row,()->{if(currentRoute!=null)restoreRoute(currentRoute);});});}
    /**
     * Home is the root page: outside a restore it clears history and currentRoute first, so
     * enter() pushes nothing and Back cannot leave home for an earlier page.
     */
    private void home() {
        if (!restoring) { history.clear(); currentRoute = null; } enter(this::home); page(""); ImageView logo=new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); try(InputStream in=getAssets().open("logo.png")){logo.setImageBitmap(BitmapFactory.decodeStream(in));}catch(Exception ignored){} LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(dp(420),dp(105)); logoParams.gravity=Gravity.CENTER_HORIZONTAL; logoParams.bottomMargin=dp(12); body.addView(logo,logoParams);
        // The trending list and the user's views load separately into containers that are added
        // before either request, so their order on screen does not depend on which answer arrives
        // first. Trending failures add nothing and show no message.
        body.addView(text("MY MEDIA",22)); LinearLayout media=new LinearLayout(this); media.setOrientation(LinearLayout.VERTICAL); body.addView(media); LinearLayout trending=new LinearLayout(this); trending.setOrientation(LinearLayout.VERTICAL); body.addView(trending); request("GET","/web/ezstreams-home-v1/trending.json",null,list->{trendingRow(trending,"Trending Movies",list.optJSONArray("movies"));trendingRow(trending,"Trending Shows",list.optJSONArray("tv"));},failure->{}); request("GET","/Users/"+user+"/Views",null,views->{
            JSONArray items=views.optJSONArray("Items");
            if (items == null) return;
            Map<String,JSONObject> all=new HashMap<>();
            JSONObject live=null;
            // Indexes the views by id and remembers a live TV view, if any, for the guide tile.
            for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);all.put(item.optString("Id"),item);if(item.optString("CollectionType").equals("livetv"))live=item;}
            // Tile definitions come from the tiles.json asset; if it cannot be read, the exception
            // leaves this callback and request() reports an unexpected response.
            String text;try(InputStream in=getAssets().open("tiles.json")){text=readText(in);}
            JSONArray tiles=new JSONArray(text);LinearLayout currentLine=null;int columns=0;boolean moviesHeaderDone=false;
            // Library tiles appear only if their id is among the user's views, and the live tile
            // only when a live view exists. Genre tiles appear only if the views include the fixed
            // movie library id that their queries use.
            for(int t=0;t<tiles.length();t++){JSONObject tile=tiles.getJSONObject(t);Runnable action;String kind=tile.optString("kind"),name=tile.optString("name");
                // A library tile browses the whole view recursively: movies for a movies view,
                // series for any other type.
                if(kind.equals("library")){JSONObject view=all.get(tile.optString("id"));if(view==null)continue;action=()->browse(name,"/Users/"+user+"/Items?ParentId="+view.optString("Id")+"&Recursive=true&IncludeItemTypes="+(view.optString("CollectionType").equals("movies")?"Movie":"Series")+"&SortBy=SortName&SortOrder=Ascending",0);}  
                else if(kind.equals("live")){if(live==null)continue;action=()->guide(0);} else {if(!all.containsKey("f137a2dd21bbc1b99aa5c0f6bf02a805"))continue;if(name.equals("Bollywood"))action=()->bollywood(0);else{String genres=name.equals("Sci-Fi")?"Sci-Fi|Science Fiction|Sci-Fi & Fantasy":name;action=()->browse(name,"/Users/"+user+"/Items?ParentId=f137a2dd21bbc1b99aa5c0f6bf02a805&Recursive=true&IncludeItemTypes=Movie&Genres="+enc(genres),0);}}
                // Before the first genre tile, the last library line is padded with empty weighted
                // views to five columns, and a heading starts a new section. Example: seven
                // library tiles fill one line and two cells of the next, so three spacers are
                // added.
                if(!kind.equals("library")&&!kind.equals("live")&&!moviesHeaderDone){if(currentLine!=null)while(columns%5!=0){currentLine.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));columns++;}media.addView(text("Browse Movies by Genre",22));currentLine=null;columns=0;moviesHeaderDone=true;}
                // Cards share each line equally by weight, five to a line.
                if(columns%5==0){currentLine=new LinearLayout(this);media.addView(currentLine);}LinearLayout c=card(name,tile.optString("art"),action);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);cp.setMargins(dp(5),dp(5),dp(5),dp(5));currentLine.addView(c,cp);columns++;}
            // The final line is padded the same way, so its cards keep the width they would have
            // on a full line.
            if(currentLine!=null)while(columns%5!=0){currentLine.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));columns++;}
            // After the tiles come Continue Watching, Next Up, then Recently Added for each movie
            // and TV view, with TV views split into series and episodes. These rows and the Sign
            // out button go into body, after the trending container.
            mediaRow("Continue Watching","/Users/"+user+"/Items/Resume?MediaTypes=Video");mediaRow("Next Up","/Shows/NextUp?UserId="+user);for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);String type=item.optString("CollectionType");if(type.equals("movies")||type.equals("tvshows")){String name=item.optString("Name"),base="/Users/"+user+"/Items?ParentId="+item.optString("Id")+"&Recursive=true&SortBy=DateCreated&SortOrder=Descending&IncludeItemTypes=";if(type.equals("movies"))mediaRow("Recently Added · "+name,base+"Movie");else{mediaRow("Recently Added · "+name+" · Series",base+"Series");mediaRow("Recently Added · "+name+" · Episodes",base+"Episode");}}}
            button("Sign out",body,this::signOut);
        });
    }
    /**
     * Builds a poster row from the trending list; each card shows the title and the first four
     * characters of the date. A synthetic item with a Type and RemoteTrailers is handed to
     * previewFocus so focus can play the trailer. The trailer id is used only when it is 11
     * letters, digits, dashes or underscores. A missing or empty list adds nothing.
     */
    private void trendingRow(LinearLayout parent,String title,JSONArray items){if(items!=null&&items.length()!=0){parent.addView(text(title,23));HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setPadding(dp(5),dp(6),dp(5),dp(10));LinearLayout line=new LinearLayout(this);scroller.addView(line);parent.addView(scroller);for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;String date=item.optString("date");LinearLayout c=card(item.optString("title")+"\n"+(date.length()>=4?date.substring(0,4):""),null,()->trendingDetails(item));ImageView image=(ImageView)c.getChildAt(0);image.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(180)));((TextView)c.getChildAt(1)).setHeight(dp(42));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(126),WRAP_CONTENT);p.setMargins(0,0,dp(12),0);line.addView(c,p);loadTrendingImage(image,item.optString("poster"));try{JSONObject preview=new JSONObject().put("Type",item.optString("kind").equals("movies")?"Movie":"Series");JSONArray trailers=new JSONArray();String trailerId=item.optString("trailerYoutubeId");if(trailerId.matches("[A-Za-z0-9_-]{11}"))trailers.put(new JSONObject().put("Url","https://www.youtube.com/watch?v="+trailerId));preview.put("RemoteTrailers",trailers);previewFocus(c,preview);}catch(JSONException ignored){}}}}
    /**
     * Downloads only URLs that start with the fixed TMDB w342 poster prefix; any other value
     * leaves the image blank. Results are cached under the URL, and failures are ignored.
     */
    private void loadTrendingImage(ImageView image,String url){if(!url.startsWith("https://image.tmdb.org/t/p/w342/"))return;Bitmap cached=imageCache.get(url);if(cached!=null){image.setImageBitmap(cached);return;}int loadingScreen=screen;images.execute(()->{if(screen!=loadingScreen)return;try{HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();connection.setConnectTimeout(8000);connection.setReadTimeout(10000);Bitmap bitmap;try(InputStream input=connection.getInputStream()){bitmap=BitmapFactory.decodeStream(input);}catch(Exception e){connection.disconnect();throw e;}connection.disconnect();main.post(()->{if(screen==loadingScreen&&bitmap!=null){imageCache.put(url,bitmap);image.setImageBitmap(bitmap);}});}catch(Exception ignored){}});}
    /**
     * Shows the trending entry's date, its rating to one decimal and its overview, then searches
     * the library for a match.
     */
    private void trendingDetails(JSONObject item){enter(()->trendingDetails(item));page(item.optString("title"));body.addView(text(item.optString("date")+" · TMDB rating "+String.format(Locale.US,"%.1f",item.optDouble("rating",0))+"/10",14));body.addView(text(item.optString("overview"),16));TextView status=text("Checking availability on EZstreams…",14);body.addView(status);checkTrending(item,status,0,new ArrayList<>());}
    /**
     * Opens the request page for the title's TMDB id in another app. If no app can handle it, the
     * address is shown for use on another device.
     */
    private void requestTrending(JSONObject item){String url="https://ask.vidhub.example/"+(item.optString("kind").equals("movies")?"movie/":"tv/")+item.optLong("tmdbId");try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle("Request this title").setMessage("Open this address on your phone or computer and sign in:\n\n"+url).setPositiveButton("OK",null).show();}}
    /**
     * Searches by title and keeps candidates whose Tmdb provider id equals the entry's tmdbId. A
     * full page of 100 fetches the next page while start is below 900, so at most 1,000 results in
     * 10 requests are scanned. Matches collect across pages before any button is added. A missing
     * Items array throws, which request() reports as an unexpected response.
     */
    private void checkTrending(JSONObject item,TextView status,int start,ArrayList<JSONObject> matches){String jellyfinType=item.optString("kind").equals("movies")?"Movie":"Series";request("GET","/Users/"+user+"/Items?Recursive=true&IncludeItemTypes="+jellyfinType+"&SearchTerm="+enc(item.optString("title"))+"&Fields=ProviderIds&EnableTotalRecordCount=false&Limit=100&StartIndex="+start,null,result->{JSONArray items=result.optJSONArray("Items");if(items==null)throw new IOException("Invalid library response");for(int i=0;i<items.length();i++){JSONObject candidate=items.getJSONObject(i),providers=candidate.optJSONObject("ProviderIds");if(providers!=null&&providers.optString("Tmdb").equals(String.valueOf(item.optLong("tmdbId"))))matches.add(candidate);}if(items.length()==100&&start<900){checkTrending(item,status,start+100,matches);return;}if(!matches.isEmpty()){status.setText("Available on EZstreams");for(JSONObject match:matches)button("Open · "+match.optString("Name"),body,()->details(match));}else{status.setText("No matching title found in your library.");button("Request this title",body,()->requestTrending(item));button("Search library",body,()->searchPage(item.optString("title")));}},failure->{status.setText("Could not check library availability. Please try again.");button("Retry availability",body,()->trendingDetails(item));button("Open requester",body,()->requestTrending(item));});}
    
    /**
     * The id list is downloaded once and kept in a field. When it arrives, the page is rebuilt
     * through restoreRoute, so no second history entry is pushed.
     */
    private void bollywood(int start){enter(()->bollywood(start));page("Bollywood");if(bollywoodIds==null){request("GET","/web/ezstreams-home-v1/bollywood-ids.json",null,r->{bollywoodIds=r.getJSONArray("Items");restoreRoute(()->bollywood(start));});return;}
        // Takes up to 48 ids from start. Example: with 100 ids, start 48 uses ids 48 to 95 and
        // start 96 uses ids 96 to 99.
        StringBuilder ids=new StringBuilder();for(int i=start;i<Math.min(start+48,bollywoodIds.length());i++){if(ids.length()>0)ids.append(",");ids.append(bollywoodIds.optString(i));}
        // Previous and Next step by 48 and appear only when that page exists in the id list.
        request("GET","/Users/"+user+"/Items?Ids="+ids+"&IncludeItemTypes=Movie&Limit=48&EnableTotalRecordCount=false",null,r->{JSONArray items=r.optJSONArray("Items");if(items!=null)posterGrid(items);if(start>0)button("Previous",body,()->bollywood(start-48));if(start+48<bollywoodIds.length())button("Next",body,()->bollywood(start+48));});}
    /**
     * Lays out 7 columns, or 5 with Larger posters. Each image sets its height to 1.5 times its
     * laid-out width, so a 120 px cell becomes 180 px tall. The last line is padded with weighted
     * empty views so its cards keep the same width; 10 items in 7 columns add 4 spacers.
     */
    private void posterGrid(JSONArray items)throws Exception{int columns=getPreferences(MODE_PRIVATE).getBoolean("largePosters",false)?5:7;LinearLayout line=null;for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);if(i%columns==0){line=new LinearLayout(this);body.addView(line);}String title=item.optString("Name");if(item.optInt("ProductionYear")>0)title+="\n"+item.optInt("ProductionYear");LinearLayout c=card(title,null,()->openItem(item));c.setTag(item.optString("Id"));ImageView imageView=(ImageView)c.getChildAt(0);imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);imageView.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{int width=r-l,height=Math.round(width*1.5f);if(width>0&&v.getLayoutParams().height!=height){v.getLayoutParams().height=height;v.requestLayout();}});TextView text=(TextView)c.getChildAt(1);text.setEllipsize(TextUtils.TruncateAt.END);text.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(42)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);p.setMargins(dp(5),dp(6),dp(5),dp(6));line.addView(c,p);poster(c,item);previewFocus(c,item);}if(line!=null)for(int n=items.length();n%columns!=0;n++){line.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));}}
    /**
     * Drops any existing Filters value and appends the chosen one; All leaves the query without a
     * filter.
     */
    private void chooseFilter(String name, String base) { String[] labels={"All","Unwatched","Watched","Favorites"}, values={"","IsUnplayed","IsPlayed","IsFavorite"}; new AlertDialog.Builder(this).setTitle("Filter "+name).setItems(labels,(d,i)->browse(name,base.replaceAll("&Filters=[^&]*","")+(i==0?"":"&Filters="+values[i]),0)).show(); }
    /**
     * Pages by 48 from start; the label shows start/48 + 1, so start 96 is page 3. No total count
     * is requested, so Next appears only after a full page of 48. Sort and Filter act on base,
     * which has no StartIndex, so they restart at page one.
     */
    private void browse(String name,String base,int start){enter(()->browse(name,base,start));page(name);LinearLayout tools=toolbar();button("Sort",tools,()->chooseSort(name,base));button("Filter",tools,()->chooseFilter(name,base));alphabetIndex(name,base);TextView status=text("Loading page "+((start/48)+1)+"…",16);body.addView(status);request("GET",base+"&StartIndex="+start+"&Limit=48&EnableTotalRecordCount=false&Fields=PrimaryImageAspectRatio&ImageTypeLimit=1&EnableImageTypes=Primary",null,result->{JSONArray items=result.optJSONArray("Items");status.setText("Page "+((start/48)+1));if(items==null||items.length()==0){status.setText("No items on this page.");return;}posterGrid(items);if(start>0)button("Previous",body,()->browse(name,base,Math.max(0,start-48)));if(items.length()==48)button("Next",body,()->browse(name,base,start+48));});}
    /**
     * Moves pageScroll into a horizontal split with a 34 dp letter column on the right. Each
     * letter strips name and sort parameters from base, sorts by SortName ascending and adds
     * NameStartsWithOrGreater; # asks for names before A. The new query replaces the current page
     * through restoreRoute.
     */
    private void alphabetIndex(String name,String base){LinearLayout parent=(LinearLayout)pageScroll.getParent();parent.removeView(pageScroll);LinearLayout split=new LinearLayout(this);parent.addView(split,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));split.addView(pageScroll,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));LinearLayout index=new LinearLayout(this);index.setOrientation(LinearLayout.VERTICAL);index.setPadding(0,dp(4),dp(4),dp(4));split.addView(index,new LinearLayout.LayoutParams(dp(34),MATCH_PARENT));String clean=base.replaceAll("(?i)&(?:SortBy|SortOrder|NameStartsWithOrGreater|NameStartsWith|NameLessThan)=[^&]*","");for(String label:"All,#,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",")){TextView c=new TextView(this);c.setText(label);c.setTextSize(11);c.setTypeface(bodyFont);c.setTextColor(Color.LTGRAY);c.setGravity(Gravity.CENTER);c.setFocusable(true);c.setClickable(true);c.setContentDescription(label.equals("All")?"Show all titles":"Jump to "+label);c.setOnFocusChangeListener((v,f)->{v.setBackground(f?background(true):null);c.setTextColor(f?Color.WHITE:Color.LTGRAY);});c.setOnClickListener(v->{String scoped=clean+"&SortBy=SortName&SortOrder=Ascending"+(label.equals("All")?"":label.equals("#")?"&NameLessThan=A":"&NameStartsWithOrGreater="+label);restoreRoute(()->browse(name,scoped,0));});index.addView(c,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}}
    /**
     * Prefixes the start time in the device's zone as h:mm a. An unparsable StartDate leaves only
     * the name, and a null programme gives a fixed placeholder.
     */
    private String programme(JSONObject p){if(p==null)return"Programme information unavailable";String time="";try{time=Instant.parse(p.optString("StartDate")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"))+"  ";}catch(Exception ignored){}return time+p.optString("Name","Programme information unavailable");}
    private String channelName(JSONObject channel){return ChannelNames.clean(channel.optString("Name"));}
    /**
     * Pages through channels 500 at a time, recursing while a full page comes back, then sorts
     * once with ChannelNames.compare on the cleaned names and breaks ties by id. Example: 1,200
     * channels take three requests, at 0, 500 and 1000.
     */
    private void loadGuideChannels(int start,ArrayList<JSONObject> channels,Result result){request("GET","/LiveTv/Channels?UserId="+user+"&StartIndex="+start+"&Limit=500&SortBy=SortName&SortOrder=Ascending&EnableTotalRecordCount=false&AddCurrentProgram=false",null,response->{JSONArray items=response.optJSONArray("Items"),received=items==null?new JSONArray():items;for(int i=0;i<received.length();i++)channels.add(received.getJSONObject(i));if(received.length()==500){loadGuideChannels(start+received.length(),channels,result);return;}channels.sort((a,b)->{int numeric=ChannelNames.compare(channelName(a),channelName(b));if(numeric!=0)return numeric;return a.optString("Id").compareTo(b.optString("Id"));});result.accept(new JSONObject().put("Items",new JSONArray(channels)));});}
    /**
     * Returns 0 for a missing or unparsable time, which lies before any guide window.
     */
    private long instant(String value){try{return Instant.parse(value).toEpochMilli();}catch(Exception ignored){return 0;}}
    private String clock(long millis){return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"));}
    /**
     * Floors the current epoch time to a multiple of 1,800,000 ms (30 minutes); for example, 14:47
     * UTC becomes 14:30.
     */
    private void guide(int start){guideAt(start,System.currentTimeMillis()/1_800_000L*1_800_000L);}
    /**
     * Earlier and Later move the window by two hours while the grid covers three, so neighbouring
     * windows overlap by one hour; Now returns to the current half hour. Each shift is a new page
     * pushed onto history.
     */
    private void guideAt(int start,long windowStart){enter(()->guideAt(start,windowStart));guideStart=windowStart;page("LIVE Sports & News");LinearLayout tools=toolbar();button("Earlier",tools,()->guideAt(start,windowStart-2*3_600_000L));button("Now",tools,()->guide(start));button("Later",tools,()->guideAt(start,windowStart+2*3_600_000L));body.addView(text("Select a channel to watch live · Select a programme for details",14));
        loadGuideChannels(0,new ArrayList<>(),response->{JSONArray channels=response.optJSONArray("Items");if(channels==null||channels.length()==0){body.addView(text("No channels returned.",18));return;}
            // The header has a 120 dp channel column and six 30-minute slots of 160 dp, 960 dp in
            // total, matching the programme row width.
            HorizontalScrollView scroller=new HorizontalScrollView(this);LinearLayout table=new LinearLayout(this);table.setOrientation(LinearLayout.VERTICAL);scroller.addView(table);body.addView(scroller);LinearLayout headers=new LinearLayout(this);table.addView(headers);TextView name=text("CHANNEL",14);headers.addView(name,new LinearLayout.LayoutParams(dp(120),dp(28)));for(int slot=0;slot<6;slot++){TextView t=text(clock(windowStart+slot*1_800_000L),14);headers.addView(t,new LinearLayout.LayoutParams(dp(160),dp(28)));}
            // appendBatch adds the next 24 channels; loaded is a one-element array so the lambda
            // can advance it. It does nothing once the page has changed or every channel is shown.
            int[] loaded={0};int loadingScreen=screen; Runnable appendBatch=()->{if(screen!=loadingScreen||loaded[0]>=channels.length())return;int batchStart=loaded[0];loaded[0]+=24;try{appendGuideRows(table,channels,batchStart,windowStart);}catch(Exception ignored){body.addView(text("Unable to load channels",14));}};
            // Preload enough rows to reach the restored scroll position or the focused channel.
            int preloaded=Math.max(24,restoreScroll/dp(48)+24);
            // Example: a restoreScroll of 1,000 px with dp(48) = 96 px gives 10 + 24 = 34 rows, so
            // two batches (48 rows) are appended; a focused channel at index 60 raises this to 61
            // rows and three batches. Further batches load when the scroll comes within 500 dp of
            // the bottom.
            if(restoreFocus!=null){for(int i=0;i<channels.length();i++)if(restoreFocus.equals(channels.getJSONObject(i).optString("Id"))){preloaded=Math.max(preloaded,i+1);break;}}while(loaded[0]<Math.min(preloaded,channels.length()))appendBatch.run();pageScroll.setOnScrollChangeListener((v,x,y,ox,oy)->{if(y+pageScroll.getHeight()>=body.getHeight()-dp(500))appendBatch.run();});});
    }
    /**
     * Adds one line per channel in the batch: a 120×48 dp card that starts playback and a 960 dp
     * strip with a loading note. One Programs request then covers every channel in the batch for
     * the three-hour window, limited to 400 programmes.
     */
    private void appendGuideRows(LinearLayout table,JSONArray channels,int start,long windowStart)throws Exception{HashMap<String,LinearLayout> cells=new HashMap<>();HashMap<String,JSONObject> rowChannels=new HashMap<>();StringBuilder ids=new StringBuilder();
        for(int i=start;i<Math.min(start+24,channels.length());i++){JSONObject item=channels.getJSONObject(i);String id=item.optString("Id");if(i>start)ids.append(",");ids.append(id);rowChannels.put(id,item);LinearLayout line=new LinearLayout(this);table.addView(line);LinearLayout c=card(channelName(item),null,()->startPlayback(item));c.setTag(id);ImageView image=(ImageView)c.getChildAt(0);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setPadding(dp(12),dp(6),dp(12),dp(6));image.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(25)));((TextView)c.getChildAt(1)).setTextSize(9);((TextView)c.getChildAt(1)).setMaxLines(1);((TextView)c.getChildAt(1)).setPadding(0,0,0,0);line.addView(c,new LinearLayout.LayoutParams(dp(120),dp(48)));poster(c,item);LinearLayout row=new LinearLayout(this);line.addView(row,new LinearLayout.LayoutParams(dp(960),dp(48)));cells.put(id,row);row.addView(text("Loading programme information…",14));}
        request("GET","/LiveTv/Programs?UserId="+user+"&ChannelIds="+ids+"&MinEndDate="+enc(Instant.ofEpochMilli(windowStart).toString())+"&MaxStartDate="+enc(Instant.ofEpochMilli(windowStart+3*3_600_000L).toString())+"&SortBy=StartDate&SortOrder=Ascending&Limit=400&EnableTotalRecordCount=false",null,response->{
            JSONArray programmes=response.optJSONArray("Items");
            // Each programme is clipped to the window and drawn after the previous one; a gap
            // becomes an empty view, and widths scale at 160 dp per 30 minutes. Example: with the
            // window at 14:30, a programme from 15:00 to 16:00 gives a 160 dp gap and a 320 dp
            // block. A programme ending at or before the cursor is skipped, and an overlapping one
            // is drawn only from the cursor. Blocks are tagged channel:programme for focus
            // restore.
            for(String id:cells.keySet()){LinearLayout row=cells.get(id);row.removeAllViews();long cursor=windowStart;boolean any=false;if(programmes!=null)for(int i=0;i<programmes.length();i++){JSONObject p=programmes.getJSONObject(i);if(!id.equals(p.optString("ChannelId")))continue;long from=Math.max(windowStart,instant(p.optString("StartDate"))),end=Math.min(windowStart+3*3_600_000L,instant(p.optString("EndDate")));if(end<=Math.max(from,cursor))continue;if(from>cursor)row.addView(new View(this),new LinearLayout.LayoutParams(dp((from-cursor)/1_800_000f*160),dp(48)));TextView b=text(p.optString("Name"),12);b.setMaxLines(2);b.setEllipsize(TextUtils.TruncateAt.END);b.setFocusable(true);b.setClickable(true);b.setBackground(background(false));b.setOnFocusChangeListener((v,f)->v.setBackground(background(f)));b.setTag(id+":"+p.optString("Id"));b.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(p.optString("Name")).setMessage(programme(p)+"\n\n"+p.optString("Overview","Programme details unavailable")).setNegativeButton("Back",null).setPositiveButton("Watch channel",(d,x)->startPlayback(rowChannels.get(id))).show());row.addView(b,new LinearLayout.LayoutParams(Math.max(1,dp((end-Math.max(from,cursor))/1_800_000f*160)),dp(46)));cursor=end;any=true;}if(!any)row.addView(text("No guide data available for this time",15));}
        },failure->{for(LinearLayout row:cells.values()){row.removeAllViews();row.addView(text("Guide unavailable · Select channel to watch",12));}});
    }
    /**
     * Builds the hero with the backdrop, title, action buttons and empty containers, then fills
     * them from the full item. Series get Seasons instead of Play. Go to show appears only for
     * episodes with a SeriesId and opens the series details.
     */
    private void details(JSONObject selected){enter(()->details(selected));page("");FrameLayout hero=new FrameLayout(this);body.addView(hero,new LinearLayout.LayoutParams(MATCH_PARENT,dp(290)));ImageView art=new ImageView(this);art.setScaleType(ImageView.ScaleType.CENTER_CROP);hero.addView(art,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));loadImage(art,selected.optString("Id"),"Backdrop",1_000,"");View shade=new View(this);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x22000000,0xEE08080A}));hero.addView(shade,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(24),dp(12),dp(24),dp(12));hero.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));content.addView(text(selected.optString("Name"),32));TextView meta=text("",16);content.addView(meta);LinearLayout actions=new LinearLayout(this);content.addView(actions);boolean series=selected.optString("Type").equals("Series");if(!series)button("▶ Play",actions,()->startPlayback(selected));else button("Seasons",actions,()->browse(selected.optString("Name")+" · Seasons","/Users/"+user+"/Items?ParentId="+selected.optString("Id")+"&SortBy=IndexNumber",0));button("Trailer",actions,()->showTrailer(selected));Button favorite=button("♡ Favorite",actions,()->{});paintFavorite(favorite,selected);favorite.setOnClickListener(v->toggleFavorite(selected,favorite));Button goToShow=button("Go to show",actions,()->{String id=selected.optString("SeriesId");if(!id.isEmpty())request("GET","/Users/"+user+"/Items/"+id,null,this::details);});goToShow.setVisibility(selected.optString("Type").equals("Episode")&&!selected.optString("SeriesId").isEmpty()?View.VISIBLE:View.GONE);TextView overview=text("Loading information…",17);body.addView(overview);LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);body.addView(info);LinearLayout extras=new LinearLayout(this);extras.setOrientation(LinearLayout.VERTICAL);body.addView(extras);
        // These rows are added before the detail request, so "MORE LIKE THIS" lands below them,
        // also when a cached response is handed over at once.
        if(series){mediaRow("Next Up","/Shows/NextUp?UserId="+user+"&SeriesId="+selected.optString("Id"));mediaRow("Seasons","/Users/"+user+"/Items?ParentId="+selected.optString("Id")+"&SortBy=IndexNumber");}
        // The full item's fields are copied into selected, so the Favorite button and Play later
        // see UserData and MediaSources from this response. Runtime is shown in whole minutes:
        // 72,000,000,000 ticks / 600,000,000 = 120 min. IMDb and TMDB buttons appear only for ids
        // of the expected shape.
        request("GET","/Users/"+user+"/Items/"+selected.optString("Id"),null,item->{Iterator<String> fields=item.keys();while(fields.hasNext()){String field=fields.next();selected.put(field,item.get(field));}String line=item.optInt("ProductionYear")>0?String.valueOf(item.optInt("ProductionYear")):"";if(item.optLong("RunTimeTicks")>0)line+="   ·   "+(item.optLong("RunTimeTicks")/600_000_000L)+" min";if(!item.optString("OfficialRating").isEmpty())line+="   ·   "+item.optString("OfficialRating");if(item.optDouble("CommunityRating",0)>0)line+="   ·   ★ "+item.optString("CommunityRating");if(item.optString("Type").equals("Episode"))line+="   ·   S"+item.optInt("ParentIndexNumber")+" E"+item.optInt("IndexNumber");String quality=mediaQuality(item);if(!quality.isEmpty())line+="   ·   "+quality;meta.setText(line);overview.setText(item.optString("Overview","No synopsis supplied by the library."));paintFavorite(favorite,selected);goToShow.setVisibility(item.optString("Type").equals("Episode")&&!item.optString("SeriesId").isEmpty()?View.VISIBLE:View.GONE);JSONObject providers=item.optJSONObject("ProviderIds"); LinearLayout external=new LinearLayout(this); info.addView(external); if(providers!=null){String imdb=providers.optString("Imdb"),tmdb=providers.optString("Tmdb"); if(imdb.matches("tt[0-9]+"))button("IMDb",external,()->external("https://www.imdb.com/title/"+imdb+"/")); if(tmdb.matches("[0-9]+"))button("TMDB",external,()->external("https://www.themoviedb.org/"+(series?"tv/":"movie/")+tmdb));}
            // MORE LIKE THIS uses only the first genre, excludes this item, and stays within the
            // item's ParentId when one is known.
            JSONArray genres=item.optJSONArray("Genres"); if(genres!=null){info.addView(text("Genres   "+joined(genres),15)); if(genres.length()>0){String type=series?"Series":"Movie",parent=item.optString("ParentId");mediaRow("MORE LIKE THIS","/Users/"+user+"/Items?Recursive=true&IncludeItemTypes="+type+"&Genres="+enc(genres.optString(0))+"&ExcludeItemIds="+selected.optString("Id")+(parent.isEmpty()?"":"&ParentId="+parent));}}
            JSONArray studios=item.optJSONArray("Studios"); if(studios!=null)info.addView(text("Studios   "+joined(studios),15));
            // Lists each media source's container in upper case, followed by one line per stream
            // with its type and display title or codec.
            JSONArray sources=item.optJSONArray("MediaSources");if(sources!=null)for(int n=0;n<sources.length();n++){JSONObject s=sources.getJSONObject(n);StringBuilder x=new StringBuilder(s.optString("Container").toUpperCase());JSONArray streams=s.optJSONArray("MediaStreams");if(streams!=null)for(int i=0;i<streams.length();i++){JSONObject t=streams.getJSONObject(i);x.append("\n").append(t.optString("Type")).append("   ").append(t.optString("DisplayTitle",t.optString("Codec")));}info.addView(text(x.toString(),14));}
            // Shows at most 40 people, each with a portrait clipped to the largest centred circle;
            // selecting one browses the movies and series linked to that person.
            JSONArray people=item.optJSONArray("People"); if(people!=null&&people.length()>0){extras.addView(text("CAST & CREW",22)); HorizontalScrollView scroller=new HorizontalScrollView(this); LinearLayout strip=new LinearLayout(this); scroller.addView(strip); extras.addView(scroller); for(int i=0;i<Math.min(people.length(),40);i++){JSONObject person=people.getJSONObject(i); String id=person.optString("Id"); LinearLayout c=card(person.optString("Name")+"\n"+person.optString("Role",person.optString("Type")),null,()->browse(person.optString("Name")+" · Available on EZstreams","/Users/"+user+"/Items?Recursive=true&IncludeItemTypes=Movie,Series&PersonIds="+id,0)); ImageView image=(ImageView)c.getChildAt(0); image.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(112))); image.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View view,android.graphics.Outline outline){int size=Math.min(view.getWidth(),view.getHeight());outline.setOval((view.getWidth()-size)/2,0,(view.getWidth()+size)/2,size);}}); image.setClipToOutline(true); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(130),WRAP_CONTENT); p.setMargins(0,0,dp(12),0); strip.addView(c,p); if(!person.optString("PrimaryImageTag").isEmpty())loadImage(image,id,"Primary",200,person.optString("PrimaryImageTag"));} }
        });
    }
    /**
     * Joins Name values from objects, or the plain strings themselves, separated by commas.
     */
    private String joined(JSONArray values){StringBuilder builder=new StringBuilder();for(int i=0;i<values.length();i++){if(i>0)builder.append(", ");JSONObject item=values.optJSONObject(i);builder.append(item==null?values.optString(i):item.optString("Name"));}return builder.toString();}
    private void external(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){error("No browser is available on this device.");}}
    /**
     * Colours only the heart, the first character, when the item is a favourite, and sets a
     * matching description for accessibility.
     */
    private void paintFavorite(Button button,JSONObject item){JSONObject data=item.optJSONObject("UserData");boolean favorite=data!=null&&data.optBoolean("IsFavorite");SpannableString label=new SpannableString(favorite?"♥ Favorited":"♡ Favorite");if(favorite)label.setSpan(new ForegroundColorSpan(0xFFE31837),0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);button.setText(label);button.setContentDescription(favorite?"Remove from favorites":"Add to favorites");}
    /**
     * Chooses DELETE or POST from the current state and disables the button meanwhile. The
     * response is stored as the item's UserData with IsFavorite forced to the new value, and the
     * whole response cache is cleared so favourite rows reload.
     */
    private void toggleFavorite(JSONObject item,Button button){JSONObject data=item.optJSONObject("UserData");boolean remove=data!=null&&data.optBoolean("IsFavorite");button.setEnabled(false);request(remove?"DELETE":"POST","/Users/"+user+"/FavoriteItems/"+item.optString("Id"),null,result->{result.put("IsFavorite",!remove);item.put("UserData",result);responseCache.evictAll();responseTimes.clear();paintFavorite(button,item);button.setEnabled(true);},error->{button.setEnabled(true);error(error);});}
    /**
     * The cache key includes user, type, width and tag, so different sizes or versions are
     * separate entries. The cache is checked again on the worker in case another load finished
     * meanwhile. A bitmap is cached and shown only if the page is unchanged. A failed backdrop
     * falls back once to the Primary image without a tag.
     */
    private void loadImage(ImageView target, String id, String type, int width, String tag) {
        String key=user+":"+id+":"+type+":"+width+":"+tag;
        Bitmap cached=imageCache.get(key);
        if(cached!=null){target.setImageBitmap(cached);return;}
        final int loadingScreen=screen;final String requestToken=token;
        images.execute(()->{
            if(screen!=loadingScreen)return;
            try{
                Bitmap bitmap=imageCache.get(key);
                if(bitmap==null){HttpURLConnection c=(HttpURLConnection)new URL(SERVER+"/Items/"+id+"/Images/"+type+"?MaxWidth="+width+(tag.isEmpty()?"":"&tag="+enc(tag))).openConnection();c.setConnectTimeout(8000);c.setReadTimeout(10000);c.setRequestProperty("X-Emby-Token",requestToken);try(InputStream in=c.getInputStream()){bitmap=BitmapFactory.decodeStream(in);}catch(Exception e){c.disconnect();throw e;}c.disconnect();}
                final Bitmap result=bitmap;main.post(()->{if(screen==loadingScreen&&result!=null){imageCache.put(key,result);target.setImageBitmap(result);}});
            }catch(Exception ignored){
                // A backdrop that cannot be loaded falls back to the primary image.
                if(type.equals("Backdrop"))main.post(()->{if(screen==loadingScreen)loadImage(target,id,"Primary",width,"");});
            }
        });
    }
    /**
     * Cancels any preview. It bumps previewGeneration so pending metadata callbacks give up,
     * removes the delayed preview task, and restores the inline card's image and saved size. It
     * then closes the trailer dialog and destroys the WebView after loading a blank page.
     */
    private void stopPreview() {
        previewGeneration++; if(previewTask!=null){main.removeCallbacks(previewTask);previewTask=null;}
        if(previewCard!=null){if(trailerWeb!=null)previewCard.removeView(trailerWeb);if(previewImage!=null)previewImage.setVisibility(View.VISIBLE);previewCard.setLayoutParams(previewCardSize);previewCard=null;previewImage=null;previewCardSize=null;}
        if(trailerDialog!=null){AlertDialog dialog=trailerDialog;trailerDialog=null;dialog.dismiss();}
        if(trailerWeb!=null){WebView web=trailerWeb;trailerWeb=null;web.stopLoading();web.loadUrl("about:blank");web.destroy();}
    }
    private String youtubeId(String value){try{Uri uri=Uri.parse(value);String host=uri.getHost();if(!"https".equals(uri.getScheme())&&!"http".equals(uri.getScheme()))return"";String id=null;if("youtu.be".equals(host))id=uri.getLastPathSegment();else if("youtube.com".equals(host)||"www.youtube.com".equals(host)||"m.youtube.com".equals(host)){id=uri.getQueryParameter("v");if(id==null&&(uri.getPath().startsWith("/embed/")||uri.getPath().startsWith("/shorts/")))id=uri.getLastPathSegment();}if(id!=null&&id.matches("[A-Za-z0-9_-]{11}"))return id;}catch(Exception ignored){}return"";}
    /**
     * Returns the first usable YouTube id among RemoteTrailers, or an empty string.
     */
    private String trailerId(JSONObject item){JSONArray trailers=item.optJSONArray("RemoteTrailers");if(trailers!=null)for(int i=0;i<trailers.length();i++){JSONObject trailer=trailers.optJSONObject(i);if(trailer==null)continue;String id=youtubeId(trailer.optString("Url"));if(!id.isEmpty())return id;}return"";}
    /**
     * Episodes look up their series, and other items look up themselves. The item is used directly
     * when it is its own target and already carries RemoteTrailers; otherwise a cached or freshly
     * fetched item is used. A fetch failure delivers an empty object, so no trailer is found, and
     * results for a replaced page are dropped.
     */
    private void trailerMetadata(JSONObject item,Consumer<JSONObject> loaded) {
        String id=item.optString("Type").equals("Episode")&&!item.optString("SeriesId").isEmpty()?item.optString("SeriesId"):item.optString("Id");
        JSONObject cached=trailerCache.get(id);
        if(id.equals(item.optString("Id"))&&item.has("RemoteTrailers")){loaded.accept(item);return;}
        if(cached!=null){loaded.accept(cached);return;}
        final int loadingScreen=screen;final String requestToken=token;
        // Fetched outside request(), with 5-second timeouts and no response cache; only successful
        // results enter trailerCache.
        io.execute(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(SERVER+"/Users/"+user+"/Items/"+id).openConnection();c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setRequestProperty("X-Emby-Token",requestToken);final JSONObject metadata;try(InputStream in=c.getInputStream()){metadata=new JSONObject(readText(in));}main.post(()->{if(screen==loadingScreen){trailerCache.put(id,metadata);loaded.accept(metadata);}});}catch(Exception e){main.post(()->{if(screen==loadingScreen)loaded.accept(new JSONObject());});}finally{if(c!=null)c.disconnect();}});
    }
    /**
     * Replaces the card's focus listener, and every focus change stops the current preview. After
     * 2 seconds of steady focus on a movie, series or episode, with previews enabled, the trailer
     * plays inline in the card. The generation and hasFocus checks drop the lookup if focus has
     * moved.
     */
    private void previewFocus(LinearLayout card,JSONObject item) {
        card.setOnFocusChangeListener((v,focused)->{
            v.setBackground(focused?background(true):null); v.setScaleX(focused?1.025f:1f); v.setScaleY(focused?1.025f:1f); stopPreview();
            String type=item.optString("Type");
            if(focused&&getPreferences(MODE_PRIVATE).getBoolean("previews",true)&&(type.equals("Movie")||type.equals("Series")||type.equals("Episode"))){
                int generation=previewGeneration;previewTask=()->trailerMetadata(item,loadedItem->{if(generation!=previewGeneration||!card.hasFocus())return;String id=trailerId(loadedItem);if(!id.isEmpty())openTrailer(id,card,false);});main.postDelayed(previewTask,2_000);
            }
        });
    }
    /**
     * Opens the trailer in a dialog. Previews are stopped first, and the generation check ignores
     * the lookup if another preview has started meanwhile.
     */
    private void showTrailer(JSONObject item) { stopPreview(); int generation=previewGeneration;trailerMetadata(item,loadedItem->{if(generation!=previewGeneration)return;String id=trailerId(loadedItem);if(id.isEmpty())error("No supported trailer is available for this title.");else openTrailer(id,null,false);}); }
    /**
     * JavaScript and autoplay without a user gesture are enabled for the embedded player, while
     * file and content access are turned off. shouldOverrideUrlLoading blocks every top-level
     * navigation, so the page stays on the player.
     */
    private void openTrailer(String videoId,View target,boolean muted) {
        WebView web=new WebView(this);trailerWeb=web;web.setBackgroundColor(Color.BLACK);web.getSettings().setJavaScriptEnabled(true);web.getSettings().setMediaPlaybackRequiresUserGesture(false);web.getSettings().setAllowFileAccess(false);web.getSettings().setAllowContentAccess(false);web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return request.isForMainFrame();}});
        String apiScript="<script src='https://www.youtube.com/iframe_api'></script></body></html>";
        // This script must come before the iframe API script, since the API calls
        // onYouTubeIframeAPIReady once loaded. Captions are turned off when ready, on API change,
        // on entering the playing state, and once more 500 ms later.
        String captionGuard="<script>function captionsOff(e){var p=e.target;try{p.setOption('captions','track',{});}catch(ignore){}try{p.unloadModule('captions');}catch(ignore){}}function onYouTubeIframeAPIReady(){new YT.Player('trailer-player',{playerVars:{cc_load_policy:0},events:{onReady:captionsOff,onApiChange:captionsOff,onStateChange:function(e){if(e.data===YT.PlayerState.PLAYING){captionsOff(e);setTimeout(function(){captionsOff(e);},500);}}}});}</script>";
        // The page is loaded with the server origin as its base URL, which matches the embed's
        // origin parameter. The mute parameter is 1 only when muted is true.
        web.loadDataWithBaseURL("https://library.vidhub.example/","<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head><body style='margin:0;background:black;width:100vw;height:100vh;overflow:hidden'><iframe id='trailer-player' style='position:absolute;inset:0;width:100%;height:100%;border:0' src='https://www.youtube.com/embed/"+videoId+"?autoplay=1&amp;enablejsapi=1&amp;cc_load_policy=0&amp;playsinline=1&amp;mute="+(muted?"1":"0")+"&amp;origin=https%3A%2F%2Flibrary.vidhub.example' allow='autoplay; encrypted-media' allowfullscreen></iframe>"+captionGuard+apiScript,"text/html","UTF-8",null);
        // A focused card plays the trailer inline; otherwise it opens in a dialog.
        if(target instanceof LinearLayout){previewCard=(LinearLayout)target;previewImage=previewCard.getChildAt(0);previewCardSize=new LinearLayout.LayoutParams((LinearLayout.LayoutParams)previewCard.getLayoutParams());LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(previewCardSize);params.width=dp(300);params.weight=0;previewCard.setLayoutParams(params);previewImage.setVisibility(View.GONE);web.setFocusable(false);web.setFocusableInTouchMode(false);web.setOnTouchListener((v,e)->true);previewCard.addView(web,0,new LinearLayout.LayoutParams(MATCH_PARENT,dp(169)));return;}
        // Dialog mode uses a 16:9 WebView as wide as min(680 dp, screen width − 80 dp); for
        // example, a 960 dp wide screen gives about 680 by 382 dp.
        int width=Math.min(dp(680),getResources().getDisplayMetrics().widthPixels-dp(80));FrameLayout holder=new FrameLayout(this);holder.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,width*9/16));trailerDialog=new AlertDialog.Builder(this).setView(holder).setNegativeButton("Close",(d,w)->stopPreview()).create();trailerDialog.setOnCancelListener(d->stopPreview());trailerDialog.show();trailerDialog.getWindow().setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Records where to return only when nothing is playing, so a track change or the next episode
     * keeps the page playback started from. For a live channel the focus tag is its id, matching
     * the guide card's tag. The resume point converts ticks to ms: 36,000,000,000 / 10,000 =
     * 3,600,000 ms, one hour. Audio and subtitles reset to defaults.
     */
    private void startPlayback(JSONObject item) {
        if(player==null){View f=getCurrentFocus();playbackReturn=new History(currentRoute,pageScroll==null?0:pageScroll.getScrollY(),item.optString("Type").equals("TvChannel")?item.optString("Id"):f==null?null:f.getTag());}
        selectedAudio=null;selectedSubtitle=-1;requestedPlay=true;
        JSONObject data=item.optJSONObject("UserData");preparePlayback(item,data==null?0:data.optLong("PlaybackPositionTicks",0)/10_000);
    }
    /**
     * Asks the server how to play the item and hands the resulting URL to play(). Non-channel
     * items without MediaSources are first fetched in full and passed back in. The request body
     * carries the current audio and subtitle choice, and -1 asks for no subtitles.
     */
    private void preparePlayback(JSONObject baseItem,long resumeAtMs) {
        stopPreview();
        // A second call while a PlaybackInfo request for this screen is pending is ignored.
        if(preparingScreen==screen)return;
        if(!baseItem.optString("Type").equals("TvChannel")&&!baseItem.has("MediaSources")){request("GET","/Users/"+user+"/Items/"+baseItem.optString("Id"),null,fullItem->{if(!fullItem.has("MediaSources")){error("No media source information is available for this title.");return;}preparePlayback(fullItem,resumeAtMs);});return;}
        preparingScreen=screen;
        // AutoOpenLiveStream asks the server to open live sources itself as part of this request.
        try{JSONObject p=new JSONObject().put("UserId",user).put("IsPlayback",true).put("AutoOpenLiveStream",true);
            if(selectedAudio!=null)p.put("AudioStreamIndex",selectedAudio);p.put("SubtitleStreamIndex",selectedSubtitle);
            // Re-preparing the item already playing keeps its current media source; otherwise the
            // first listed source is used.
            JSONArray opening=baseItem.optJSONArray("MediaSources");if(opening!=null&&opening.length()>0)p.put("MediaSourceId",playingId.equals(baseItem.optString("Id"))&&!mediaSource.isEmpty()?mediaSource:opening.getJSONObject(0).optString("Id"));
            // Any non-channel source whose protocol is Http switches to the remote profile below,
            // which offers only server HLS.
            boolean needsTranscoder=false;if(!baseItem.optString("Type").equals("TvChannel")&&opening!=null)for(int i=0;i<opening.length();i++){JSONObject source=opening.optJSONObject(i);if(source!=null&&source.optString("Protocol").equalsIgnoreCase("Http"))needsTranscoder=true;}
            final boolean remote=needsTranscoder;
            // The remote profile allows no direct play and a single HLS target (TS, H.264, AAC, at
            // most 2 channels, up to 120 Mbps), with stream copy allowed. Every subtitle format in
            // the fixed set, plus any codec found in the sources, is listed with the Encode
            // method.
            if(remote){p.put("DeviceProfile",new JSONObject().put("Name","EZstreams remote video").put("MaxStreamingBitrate",120000000).put("DirectPlayProfiles",new JSONArray()).put("TranscodingProfiles",new JSONArray().put(new JSONObject().put("Container","ts").put("Type","Video").put("Protocol","hls").put("VideoCodec","h264").put("AudioCodec","aac").put("MaxAudioChannels","2").put("Context","Streaming")))).put("EnableDirectPlay",false).put("EnableDirectStream",true).put("AllowVideoStreamCopy",true).put("AllowAudioStreamCopy",true);JSONArray subtitleProfiles=new JSONArray();java.util.Set<String> subtitleFormats=new java.util.HashSet<>(Arrays.asList("subrip","srt","ass","ssa","mov_text","pgssub","dvdsub","webvtt"));if(opening!=null)for(int i=0;i<opening.length();i++){JSONArray streams=opening.getJSONObject(i).optJSONArray("MediaStreams");if(streams!=null)for(int n=0;n<streams.length();n++){JSONObject stream=streams.getJSONObject(n);if(stream.optString("Type").equals("Subtitle"))subtitleFormats.add(stream.optString("Codec"));}}for(String format:subtitleFormats)if(!format.isEmpty())subtitleProfiles.put(new JSONObject().put("Format",format).put("Method","Encode"));p.getJSONObject("DeviceProfile").put("SubtitleProfiles",subtitleProfiles);}
            // URL choice: TranscodingUrl, else DirectStreamUrl, else a static stream URL that
            // carries the token; remote playback requires one of the first two. A LiveStreamId is
            // appended when present, and relative paths are prefixed with SERVER. Any URL outside
            // SERVER stops playback with an error, and api_key is added if missing.
            request("POST","/Items/"+baseItem.optString("Id")+"/PlaybackInfo",p,r->{preparingScreen=-1;JSONArray sources=r.optJSONArray("MediaSources");if(sources==null||sources.length()==0){error("No playable media source was returned.");return;}JSONObject source=sources.getJSONObject(0);String url=!source.optString("TranscodingUrl").isEmpty()?source.optString("TranscodingUrl"):source.optString("DirectStreamUrl");if(remote&&url.isEmpty()){error("The server did not return a compatible stream for this title.");return;}String method=source.optString("TranscodingUrl").isEmpty()?"DirectStream":"Transcode";if(url.isEmpty())url="/Videos/"+baseItem.optString("Id")+"/stream?Static=true&MediaSourceId="+enc(source.optString("Id"))+"&api_key="+enc(token);if(!source.optString("LiveStreamId").isEmpty())url+=(url.contains("?")?"&":"?")+"LiveStreamId="+enc(source.optString("LiveStreamId"));if(url.startsWith("/"))url=SERVER+url;if(!url.startsWith(SERVER+"/")){stopPlayer();error("Unexpected playback destination.");return;}if(!url.contains("api_key="))url+=(!url.contains("?")?"?":"&")+"api_key="+enc(token);
                // Only now is the old player stopped and the new session state committed, so a
                // failed request leaves current playback running. Without an explicit audio choice
                // the source's default audio index is used, and the applied values record what the
                // server accepted.
                stopPlayer();playbackMethod=method;playbackItem=baseItem;playbackSource=source;remotePlayback=remote;playingId=baseItem.optString("Id");mediaSource=source.optString("Id");liveStream=source.optString("LiveStreamId");playSession=r.optString("PlaySessionId");resumeMs=resumeAtMs;if(selectedAudio==null&&source.has("DefaultAudioStreamIndex"))selectedAudio=source.optInt("DefaultAudioStreamIndex");appliedAudio=selectedAudio;appliedSubtitle=selectedSubtitle;play(url);
            },failure->{preparingScreen=-1;selectedAudio=appliedAudio;selectedSubtitle=appliedSubtitle;if(player!=null)player.setPlayWhenReady(requestedPlay);error(failure);});
        }catch(Exception e){preparingScreen=-1;error("Playback could not be prepared.");}
    }
    /**
     * Increments screen so callbacks from the page behind the player are ignored, then builds the
     * player view with a top overlay for the title, quality label and track buttons.
     */
    private void play(String url) {
        screen++;
        player=new ExoPlayer.Builder(this).build();
        PlayerView playerView=new PlayerView(this);playbackView=playerView;
        playerView.setPlayer(player);
        FrameLayout playerSurface=new FrameLayout(this);
        playerSurface.addView(playerView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout overlay=new LinearLayout(this);overlay.setGravity(Gravity.CENTER_VERTICAL);overlay.setPadding(dp(20),dp(4),dp(20),dp(4));overlay.setBackgroundColor(0xD908080A);
        TextView title=text(playbackItem.optString("Name"),16);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);overlay.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        qualityLabel=text("Reading video…",14);qualityLabel.setMaxWidth(dp(210));qualityLabel.setSingleLine(true);qualityLabel.setEllipsize(TextUtils.TruncateAt.END);overlay.addView(qualityLabel);
        button("Audio",overlay,()->choosePlaybackTrack(C.TRACK_TYPE_AUDIO));button("Subtitles",overlay,()->choosePlaybackTrack(C.TRACK_TYPE_TEXT));button("Info",overlay,this::showPlaybackInfo);
        playerSurface.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));
        setContentView(playerSurface);
        // The overlay shows and hides together with the player controls.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)visibility->overlay.setVisibility(visibility));
        // Keeps the latest bandwidth estimate for the info panel; it stays -1 until one arrives.
        bandwidthEstimate=-1;player.addAnalyticsListener(new AnalyticsListener(){@Override public void onBandwidthEstimate(EventTime t,int total,long bytes,long bps){bandwidthEstimate=bps;}});
        player.addListener(new Player.Listener(){
            // Shows the error code with the status of any HTTP response error found in the cause
            // chain, or otherwise the direct cause's class name.
            @Override public void onPlayerError(PlaybackException e) {
                String detail=e.getCause()==null?"":e.getCause().getClass().getSimpleName();
                for(Throwable x=e;x!=null;x=x.getCause())if(x instanceof HttpDataSource.InvalidResponseCodeException){detail="HTTP "+((HttpDataSource.InvalidResponseCodeException)x).responseCode;break;}
                Log.e("EZstreamsPlayback",e.getErrorCodeName()+" / "+detail);error("Playback failed: "+e.getErrorCodeName()+" ("+detail+")."); }
        });
        ArrayList<MediaItem.SubtitleConfiguration> subtitles=new ArrayList<>();JSONArray streams=playbackSource.optJSONArray("MediaStreams");
        // For direct playback only, external text subtitles in a listed codec are side-loaded as
        // WebVTT from the server; remote playback relies on the Encode profile sent earlier.
        if(!remotePlayback&&streams!=null)for(int i=0;i<streams.length();i++){JSONObject stream=streams.optJSONObject(i);if(stream==null||!stream.optString("Type").equals("Subtitle")||!stream.optBoolean("IsExternal")||!stream.optBoolean("IsTextSubtitle",true))continue;String codec=stream.optString("Codec");if(Arrays.asList("srt","subrip","ass","ssa","webvtt","vtt","ttml").contains(codec))subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(SERVER+"/Videos/"+playingId+"/"+enc(mediaSource)+"/Subtitles/"+stream.optInt("Index")+"/Stream.vtt?api_key="+enc(token))).setMimeType("text/vtt").setLanguage(stream.optString("Language","und")).setLabel(stream.optString("DisplayTitle","Subtitles")).build());}
        // Text tracks start disabled; the Subtitles dialog enables them.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build());
        // Seeks to the resume point only when no live stream is open.
        player.setMediaItem(new MediaItem.Builder().setUri(url).setSubtitleConfigurations(subtitles).build());if(resumeMs>0&&liveStream.isEmpty())player.seekTo(resumeMs);
        // The first READY state sends the start report and schedules progress reports; the ENDED
        // state tries the next episode.
        player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){if(state==Player.STATE_READY&&!playbackReported){playbackReported=true;report("/Sessions/Playing",position());main.postDelayed(progress,10_000);}if(state==Player.STATE_ENDED)autoplayNextEpisode();}});
        // requestedPlay keeps the paused state across a track change, so re-prepared playback
        // resumes as it was.
        player.prepare();player.setPlayWhenReady(requestedPlay);playerView.requestFocus();main.post(playerUiTick);
    }
    /**
     * Runs at the end of an episode when the autoplay setting is on. It asks for two episodes
     * starting at the current one and plays the second only if the first is the current episode
     * and the second is an episode of the same series. The expected player and id discard the
     * answer if playback changed meanwhile.
     */
    private void autoplayNextEpisode() {
        if(advancingEpisode||player==null||!getPreferences(MODE_PRIVATE).getBoolean("autoplayNext",false)||!playbackItem.optString("Type").equals("Episode"))return;
        ExoPlayer expected=player;String currentId=playingId,seriesId=playbackItem.optString("SeriesId");if(seriesId.isEmpty())return;
        advancingEpisode=true;
        request("GET","/Shows/"+enc(seriesId)+"/Episodes?UserId="+enc(user)+"&StartItemId="+enc(currentId)+"&Limit=2&IsMissing=false",null,result->{
            if(player!=expected||!playingId.equals(currentId))return;
            advancingEpisode=false;JSONArray items=result.optJSONArray("Items");
            if(!getPreferences(MODE_PRIVATE).getBoolean("autoplayNext",false)||items==null||items.length()<2||!items.getJSONObject(0).optString("Id").equals(currentId))return;
            JSONObject next=items.getJSONObject(1);if(!next.optString("Type").equals("Episode")||next.optString("Id").equals(currentId)||!next.optString("SeriesId").equals(seriesId))return;
            // The next episode starts from its beginning with default tracks.
            selectedAudio=null;selectedSubtitle=-1;requestedPlay=true;preparePlayback(next,0);
        },failure->{if(player==expected)advancingEpisode=false;});
    }
    /**
     * Either dimension can qualify: 1920×800 is 1080p, 1280×536 is 720p and 3840×1600 is 4K. Below
     * 720p the height is shown, so 720×480 reads 480p, and an unknown size gives Video.
     */
    private String resolutionLabel(int width,int height){return width>=3800||height>=2100?"4K":width>=1900||height>=1000?"1080p":width>=1260||height>=700?"720p":height>0?height+"p":"Video";}
    /**
     * Collects the distinct resolution labels of every video stream across sources in order, such
     * as "4K / 1080p". A series with no stream data says quality varies by episode.
     */
    private String mediaQuality(JSONObject item){LinkedHashSet<String> labels=new LinkedHashSet<>();JSONArray sources=item.optJSONArray("MediaSources");if(sources!=null)for(int i=0;i<sources.length();i++){JSONObject source=sources.optJSONObject(i);if(source==null)continue;JSONArray streams=source.optJSONArray("MediaStreams");if(streams==null)continue;for(int n=0;n<streams.length();n++){JSONObject stream=streams.optJSONObject(n);if(stream!=null&&"Video".equals(stream.optString("Type"))){int width=stream.optInt("Width"),height=stream.optInt("Height");if(width>0&&height>0)labels.add(resolutionLabel(width,height));}}}if(labels.isEmpty())return"Series".equals(item.optString("Type"))?"Quality varies by episode":"";return TextUtils.join(" / ",labels);}
    /**
     * Names H.264 and HEVC, strips the video/ prefix from other types and adds HDR for PQ or HLG
     * transfer. Example: a 3840×2160 HEVC PQ stream reads "4K · HEVC HDR".
     */
    private String videoDescription(Format format){if(format==null)return"Reading video…";String resolution=resolutionLabel(format.width,format.height),codec=format.sampleMimeType;if("video/avc".equals(codec))codec="H.264";else if("video/hevc".equals(codec))codec="HEVC";if(format.colorInfo!=null&&(format.colorInfo.colorTransfer==C.COLOR_TRANSFER_ST2084||format.colorInfo.colorTransfer==C.COLOR_TRANSFER_HLG))codec=(codec==null?"":codec)+" HDR";return resolution+(codec==null?"":" · "+codec.replace("video/",""));}
    /**
     * 8,500,000 bps prints as 8.5 Mbps; zero or negative values print "Not reported".
     */
    private String rate(long bitsPerSecond){return bitsPerSecond>0?String.format(Locale.US,"%.1f Mbps",bitsPerSecond/1_000_000.0):"Not reported";}
    /**
     * 3,725,000 ms prints as 1:02:05, and negative values print 0:00:00.
     */
    private String clockTime(long milliseconds){long seconds=Math.max(0,milliseconds/1000);return String.format(Locale.US,"%d:%02d:%02d",seconds/3600,(seconds/60)%60,seconds%60);}
    /**
     * Builds the info panel text from the item, its source and the live player; playerUiTick
     * refreshes it every second while the dialog is open.
     */
    private String playbackInformation(){if(player==null)return"Playback ended";StringBuilder b=new StringBuilder(playbackItem.optString("Name"));if(playbackItem.optString("Type").equals("Episode"))b.append("\n").append(playbackItem.optString("SeriesName")).append(" · S").append(playbackItem.optInt("ParentIndexNumber")).append(" E").append(playbackItem.optInt("IndexNumber"));if(playbackItem.optInt("ProductionYear")>0)b.append("\n").append(playbackItem.optInt("ProductionYear"));b.append("\n\n").append(playbackItem.optString("Overview","No synopsis available."));b.append("\n\nSOURCE");b.append("\nContainer: ").append(playbackSource.optString("Container","Unknown"));b.append("\nSource bitrate: ").append(rate(playbackSource.optLong("Bitrate",-1)));JSONArray streams=playbackSource.optJSONArray("MediaStreams");if(streams!=null)for(int i=0;i<streams.length();i++){JSONObject stream=streams.optJSONObject(i);if(stream==null||(!stream.optString("Type").equals("Video")&&!stream.optString("Type").equals("Audio")))continue;b.append("\n").append(stream.optString("Type")).append(": ").append(stream.optString("DisplayTitle",stream.optString("Codec")));}
        // Delivery shows the method chosen from the PlaybackInfo answer, or the server HLS path
        // for remote playback.
        Format video=player.getVideoFormat(),audio=player.getAudioFormat();b.append("\n\nLIVE PLAYBACK");b.append("\nDelivery: ").append(remotePlayback?"Server HLS (copy or conversion)":playbackMethod);b.append("\nState: ").append(player.getPlaybackState()==Player.STATE_BUFFERING?"Buffering":player.getPlaybackState()==Player.STATE_ENDED?"Ended":player.isPlaying()?"Playing":"Paused / preparing");b.append("\nVideo: ").append(videoDescription(video));if(video!=null){b.append("\nDimensions: ").append(video.width).append(" × ").append(video.height);b.append("\nStream bitrate: ").append(rate(video.bitrate));if(video.frameRate>0)b.append("\nFrame rate: ").append(String.format(Locale.US,"%.2f fps",video.frameRate));}
        // The duration is left out while it is unknown. Dropped frames come from the video decoder
        // counters when they exist.
        if(audio!=null)b.append("\nAudio: ").append(formatLabel(audio,0));b.append("\nPosition: ").append(clockTime(player.getCurrentPosition()));if(player.getDuration()!=C.TIME_UNSET)b.append(" / ").append(clockTime(player.getDuration()));b.append("\nBuffered ahead: ").append(String.format(Locale.US,"%.1f s",player.getTotalBufferedDuration()/1000.0));b.append("\nNetwork bandwidth estimate: ").append(rate(bandwidthEstimate));DecoderCounters counters=player.getVideoDecoderCounters();if(counters!=null){counters.ensureUpdated();b.append("\nDropped video frames: ").append(counters.droppedBufferCount);}return b.toString();}
    /**
     * A timeout of 0 keeps the controller, and with it the overlay, on screen while a dialog is
     * open.
     */
    private void keepControls() { if (playbackView != null) { playbackView.setControllerShowTimeoutMs(0); playbackView.showController(); } }
    private void restoreControls() { if (playbackView != null) { playbackView.setControllerShowTimeoutMs(5_000); playbackView.showController(); } }
    /**
     * infoText and infoDialog are cleared on dismiss, so the tick stops writing to them and the
     * controls return to their 5-second timeout.
     */
    private void showPlaybackInfo() {
        if(player==null)return;
        keepControls();
        ScrollView scroller=new ScrollView(this);infoText=text(playbackInformation(),16);infoText.setPadding(dp(20),dp(12),dp(20),dp(12));scroller.addView(infoText);
        infoDialog=new AlertDialog.Builder(this).setTitle("Title & playback information").setView(scroller).setPositiveButton("Close",null).create();infoDialog.setOnDismissListener(d->{infoText=null;infoDialog=null;restoreControls();});infoDialog.show();infoDialog.getWindow().setLayout(Math.min(dp(680),getResources().getDisplayMetrics().widthPixels-dp(60)),Math.min(dp(430),getResources().getDisplayMetrics().heightPixels-dp(60)));
    }
    /**
     * Prefers the track label, then the display language, then "Track n" for a missing or und
     * language, followed by codec and channel count. Example: an unlabelled English audio/ac3
     * track with 6 channels reads "English · ac3 · 6 ch".
     */
    private String formatLabel(Format f,int index){String language=f.language==null||f.language.equals("und")?"Track "+(index+1):Locale.forLanguageTag(f.language).getDisplayLanguage();return(f.label!=null?f.label:language)+(f.sampleMimeType==null?"":" · "+f.sampleMimeType.replace("audio/","").replace("text/",""))+(f.channelCount>0?" · "+f.channelCount+" ch":"");}
    /**
     * For direct playback, lists supported tracks of the type after an Automatic or Off entry and
     * changes the selection locally through overrides, without a new server request. Remote
     * playback goes to chooseServerTrack instead.
     */
    private void choosePlaybackTrack(int trackType){
        if(player==null)return; keepControls();
        if(remotePlayback){chooseServerTrack(trackType);return;}
        ArrayList<String>labels=new ArrayList<>();ArrayList<TrackSelectionOverride>overrides=new ArrayList<>();int current=0;labels.add(trackType==C.TRACK_TYPE_TEXT?"Off":"Automatic");overrides.add(null);
        for(Tracks.Group group:player.getCurrentTracks().getGroups()){if(group.getType()!=trackType)continue;for(int i=0;i<group.length;i++){if(!group.isTrackSupported(i))continue;labels.add(formatLabel(group.getTrackFormat(i),i));overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(),i));if(group.isTrackSelected(i))current=labels.size()-1;}}
        if(labels.size()==1){restoreControls();error(trackType==C.TRACK_TYPE_TEXT?"No supported subtitle tracks are exposed by this stream.":"No selectable audio tracks are exposed by this stream.");return;}
        // Any choice clears earlier overrides of that type. Off disables text tracks, and
        // Automatic leaves selection to the player.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(trackType==C.TRACK_TYPE_TEXT?"Subtitles":"Audio").setSingleChoiceItems(labels.toArray(new String[0]),current,(d,which)->{if(player!=null){TrackSelectionParameters.Builder parameters=player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(trackType).setTrackTypeDisabled(trackType,trackType==C.TRACK_TYPE_TEXT&&which==0);if(overrides.get(which)!=null)parameters.setOverrideForType(overrides.get(which));player.setTrackSelectionParameters(parameters.build());}d.dismiss();}).setNegativeButton("Cancel",null).create();dialog.setOnDismissListener(d->restoreControls());dialog.show();
    }
    /**
     * For server HLS, tracks are listed from the source's stream list by server index. A different
     * choice saves the position and play state, pauses, and prepares playback again with the new
     * index. The same choice, or one made while a prepare is pending, does nothing.
     */
    private void chooseServerTrack(int trackType){
        ArrayList<String> labels=new ArrayList<>(); ArrayList<Integer> indexes=new ArrayList<>();
        labels.add(trackType==C.TRACK_TYPE_TEXT?"Off":"Automatic"); indexes.add(trackType==C.TRACK_TYPE_TEXT?-1:null);
        int current=0; JSONArray streams=playbackSource.optJSONArray("MediaStreams");
        if(streams!=null)for(int i=0;i<streams.length();i++){JSONObject stream=streams.optJSONObject(i);if(stream==null||!stream.optString("Type").equals(trackType==C.TRACK_TYPE_TEXT?"Subtitle":"Audio")||!stream.has("Index"))continue;int index=stream.optInt("Index");labels.add(stream.optString("DisplayTitle",stream.optString("Language","Track "+index)));indexes.add(index);if(trackType==C.TRACK_TYPE_TEXT?index==selectedSubtitle:selectedAudio!=null&&index==selectedAudio)current=labels.size()-1;}
        if(labels.size()==1){restoreControls();error(trackType==C.TRACK_TYPE_TEXT?"No subtitles are available for this title.":"No alternate audio is available for this title.");return;}
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(trackType==C.TRACK_TYPE_TEXT?"Subtitles · server processing":"Audio").setSingleChoiceItems(labels.toArray(new String[0]),current,(d,which)->{d.dismiss();if(player==null||preparingScreen==screen||trackType==C.TRACK_TYPE_TEXT&&selectedSubtitle==indexes.get(which)||trackType==C.TRACK_TYPE_AUDIO&&Objects.equals(selectedAudio,indexes.get(which)))return;if(trackType==C.TRACK_TYPE_TEXT)selectedSubtitle=indexes.get(which);else selectedAudio=indexes.get(which);long resumeAt=player.getCurrentPosition();requestedPlay=player.getPlayWhenReady();player.pause();Toast.makeText(this,"Changing track…",Toast.LENGTH_LONG).show();preparePlayback(playbackItem,resumeAt);}).setNegativeButton("Cancel",null).create();dialog.setOnDismissListener(d->restoreControls());dialog.show();
    }
    /**
     * Converts milliseconds to 100 ns ticks: 90,000 ms gives 900,000,000.
     */
    private long position(){return player==null?0:Math.max(0,player.getCurrentPosition())*10_000;}
    /**
     * Builds the shared report body. Live streams report CanSeek false and carry their
     * LiveStreamId, and any error is ignored.
     */
    private void report(String path,long ticks){try{JSONObject p=new JSONObject().put("ItemId",playingId).put("MediaSourceId",mediaSource).put("PlaySessionId",playSession).put("PositionTicks",ticks).put("CanSeek",liveStream.isEmpty()).put("IsPaused",player!=null&&!player.isPlaying()).put("PlayMethod",playbackMethod);if(!liveStream.isEmpty())p.put("LiveStreamId",liveStream);sendQuiet(path,p);}catch(Exception ignored){}}
    /**
     * Fire-and-forget POST on io with 8-second timeouts. The response code is read to complete the
     * exchange, and every failure is ignored. Unlike request(), it does not check the page
     * generation.
     */
    private void sendQuiet(String path,JSONObject body){final String requestToken=token;io.execute(()->{try{HttpURLConnection c=(HttpURLConnection)new URL(SERVER+path).openConnection();c.setConnectTimeout(8000);c.setReadTimeout(8000);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("X-Emby-Token",requestToken);c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Authorization","MediaBrowser Client=\"EZstreams TV\", Device=\"Android TV\", DeviceId=\""+device+"\", Version=\""+VERSION+"\", Token=\""+requestToken+"\"");try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}c.getResponseCode();c.disconnect();}catch(Exception ignored){}});}
    /**
     * Page to return to after playback, set by startPlayback when no player is running.
     */
    private History playbackReturn;
    /**
     * Rebuilds the saved page with its scroll offset and focus, or reruns the current route when
     * nothing was saved.
     */
    private void returnFromPlayback(){History destination=playbackReturn;playbackReturn=null;if(destination!=null&&destination.route!=null){restoreScroll=destination.y;restoreFocus=destination.focus;restoreRoute(destination.route);}else if(currentRoute!=null)restoreRoute(currentRoute);}
    /**
     * Stops the timers and the info dialog, sends the stopped report while the player still
     * exists, and releases the player. It then closes any live stream and clears the session ids.
     */
    private void stopPlayer() {
        advancingEpisode=false;
        main.removeCallbacks(progress);main.removeCallbacks(playerUiTick); if(infoDialog!=null){AlertDialog dialog=infoDialog;infoDialog=null;dialog.dismiss();}infoText=null;qualityLabel=null;
        if(player!=null){if(!playSession.isEmpty())report("/Sessions/Playing/Stopped",position());player.release();player=null;}
        if(!liveStream.isEmpty())sendQuiet("/LiveStreams/Close?LiveStreamId="+enc(liveStream),new JSONObject());liveStream="";playingId="";playSession="";playbackReported=false;
    }
    /**
     * Back order: a running player is stopped and its page restored; otherwise history is popped;
     * otherwise a signed-out user leaves the app. A signed-in user either stays, the default, or
     * is asked before exiting.
     */
    @Override public void onBackPressed() {
        stopPreview();
        if(player!=null){stopPlayer();returnFromPlayback();return;}
        if(!history.isEmpty()){History previous=history.pop();restoreScroll=previous.y;restoreFocus=previous.focus;restoreRoute(previous.route);}
        else if(token.isEmpty())super.onBackPressed();
        else if(getPreferences(MODE_PRIVATE).getBoolean("keepOpenOnBack",true))return;
        else new AlertDialog.Builder(this).setTitle("Exit EZstreams?").setNegativeButton("Stay",null).setPositiveButton("Exit",(d,w)->finish()).show();
    }
    /**
     * Leaving the foreground ends playback, and returnOnResume lets onResume rebuild the previous
     * page.
     */
    @Override protected void onStop(){super.onStop();stopPreview();if(player!=null){stopPlayer();returnOnResume=true;}}
    /**
     * Applies only while signed in; without a saved page or current route it falls back to home.
     */
    @Override protected void onResume(){super.onResume();if(returnOnResume&&!token.isEmpty()){returnOnResume=false;if(playbackReturn==null&&currentRoute==null)home();else returnFromPlayback();}}
    /**
     * Stops previews and playback, then interrupts all three worker pools.
     */
    @Override protected void onDestroy(){stopPreview();stopPlayer();io.shutdownNow();playbackIo.shutdownNow();images.shutdownNow();super.onDestroy();}
}
