/*
 * Walks the library screens as a signed-in user: home rows, paged browsing with sort, filter and
 * letter jumps, favorites, search, settings, details, trailers, the Bollywood list, back
 * navigation, response reuse and revoked tokens. Each test checks both the screen text and the
 * requests MediaServer recorded, so request counts prove caching and paging as well as what is
 * shown.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;

/** Jobs 5 to 13 and 20: the library screens, and the request rules they rest on. */
public class LibraryTest extends AppTest {
    /**
     * Counts posters on the browse grid only. These are views tagged "m" and two digits inside a
     * LinearLayout row whose parent is the left-padded LinearLayout directly under a ScrollView,
     * so posters in other rows are left out.
     */
    int posters() { return views(activity.getWindow().getDecorView(), v -> v.getTag() instanceof String && ((String) v.getTag()).matches("m\\d\\d") && v.getParent() instanceof LinearLayout && ((View) v.getParent()).getParent() == find(b -> b instanceof LinearLayout && ((LinearLayout) b).getPaddingLeft() > 0 && b.getParent() instanceof android.widget.ScrollView)).size(); }

    @Test public void homeShowsTilesForTheUsersViewsAndRows() throws Exception {
        signedIn(); waitFor(() -> hasImage("m56") && hasImage("m03"));
        for (String s : new String[]{"MY MEDIA", "Movies", "TV Shows", "LIVE", "Browse Movies by Genre", "Action", "Comedy", "Sci-Fi", "Bollywood", "Continue Watching", "Next Up", "Recently Added · Movies", "Recently Added · TV Shows · Series", "Recently Added · TV Shows · Episodes"}) assertTrue(s, screen().contains(s + "\n"));
        // The one ImageView 420 dp wide is the home screen's wide image, and it must have been
        // drawn.
        assertTrue(((android.widget.ImageView) find(v -> v instanceof android.widget.ImageView && v.getLayoutParams().width == v.getResources().getDisplayMetrics().density * 420)).getDrawable() != null);
        // m03 has no backdrop, so a request for its Primary image as well shows the fallback.
        assertFalse(received("GET /Items/m03/Images/Backdrop").isEmpty()); assertFalse(received("GET /Items/m03/Images/Primary").isEmpty()); // no backdrop: falls back
        click("Sign out"); type("Username", "bob"); type("Password", "builder"); click("Sign in"); waitFor(() -> screen().contains("MY MEDIA"));
        // bob's home keeps TV Shows but none of alice's movie, live or genre entries.
        assertTrue(screen().contains("TV Shows\n")); for (String s : new String[]{"\nMovies\n", "LIVE", "Action", "Bollywood", "Browse Movies by Genre"}) assertFalse(s, screen().contains(s));
    }
    @Test public void browsePagesSortsFiltersJumpsAndOpensCards() {
        signedIn(); click("Movies"); waitFor(() -> screen().contains("Page 1"));
        assertEquals(48, posters()); assertTrue(screen().contains("Next")); assertFalse(screen().contains("Previous"));
        // Page one holds 48 posters and page two holds 8, making 56 movies, and Next is gone on
        // the last page.
        click("Next"); waitFor(() -> screen().contains("Page 2")); assertEquals(8, posters()); assertTrue(screen().contains("Previous") && !screen().contains("Next\n"));
        click("Sort"); choose("Rating · highest"); waitFor(() -> screen().contains("Page 1")); assertTrue(screen().indexOf("The Velvet Orbit") < screen().indexOf("Hidden Circuit"));
        // Only one favourite movie exists, so the filtered grid holds a single poster.
        click("Filter"); choose("Favorites"); waitFor(() -> screen().contains("Page 1")); assertEquals(1, posters()); assertTrue(screen().contains("Golden Garden"));
        click("Filter"); choose("All"); waitFor(() -> screen().contains("Page 1"));
        find(v -> "Jump to W".equals(v.getContentDescription())).performClick(); settle(); waitFor(() -> screen().contains("Wild"));
        // The letter jump asks for names from W onward, sorted by name ascending, even though the
        // Rating sort was chosen earlier.
        assertTrue(received("GET /Users/u1/Items?").stream().anyMatch(r -> r.contains("&NameStartsWithOrGreater=W") && r.contains("SortBy=SortName&SortOrder=Ascending")));
        assertTrue(screen().indexOf("Wild Echo") < screen().indexOf("Wild Orbit") && !screen().contains("Velvet"));
        click("Home"); click("TV Shows"); waitFor(() -> screen().contains("Harbor Lights")); click("s1");
        // s1 is a series and s1-1 is its first season, opened from the Seasons row.
        waitFor(() -> screen().contains("Seasons\n")); click("Seasons"); waitFor(() -> screen().contains("Season 2")); click("s1-1");
        waitFor(() -> screen().contains("Undertow")); assertTrue(screen().contains("Season 1\nSort"));
    }
    @Test public void favoritesPageShowsFavouriteMoviesAndSeries() {
        signedIn(); click("Favorites"); waitFor(() -> screen().contains("Golden Garden") && screen().contains("Harbor Lights"));
        assertTrue(screen().matches("(?s).*Favorites\\nMovies\\nGolden Garden.*Series\\nHarbor Lights.*"));
    }
    @Test public void searchShowsRowsPerTypeAndAnEmptyQueryOnlyTheBox() {
        signedIn(); click("Search");
        // The box takes focus, and an empty query sends no search request and shows no result
        // rows.
        EditText box = (EditText) find(v -> v instanceof EditText); assertTrue(box.hasFocus()); assertFalse(screen().contains("Movies")); assertTrue(received("GET /Users/u1/Items?Recursive=true&SearchTerm").isEmpty());
        // Editor action 3 is IME_ACTION_SEARCH, which submits the query.
        type("Search movies, shows and episodes", "harbor"); box.onEditorAction(3); waitFor(() -> screen().matches("(?s).*Shows\\nHarbor Lights.*Movies\\n.*Distant Harbor.*Episodes\\nHarbor Lights\\nS1E2 · Harbor Tide.*"));
    }
    @Test public void settingsAreSavedAndChangeWhatReadsThem() {
        // Clicking each of the four settings items flips it from its default, as the stored values
        // checked below show.
        signedIn(); click("Settings"); for (int i = 0; i < 4; i++) shadowOf(dialog()).clickOnItem(i); dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.content.SharedPreferences preferences = activity.getPreferences(0);
        assertFalse(preferences.getBoolean("previews", true)); assertTrue(preferences.getBoolean("largePosters", false) && preferences.getBoolean("autoplayNext", false)); assertFalse(preferences.getBoolean("keepOpenOnBack", true));
        click("Movies"); waitFor(() -> screen().contains("Page 1"));
        // With large posters on, a grid row holds five cards.
        assertEquals(5, ((ViewGroup) find(v -> "m01".equals(v.getTag()) || "m02".equals(v.getTag())).getParent()).getChildCount());
        // Previews are off, so three seconds of focus on a card bring up no WebView.
        find(v -> "m02".equals(v.getTag())).requestFocus(); pass(Duration.ofSeconds(3)); assertTrue(views(activity.getWindow().getDecorView(), v -> v instanceof WebView).isEmpty());
        // With keepOpenOnBack off, pressing back on home asks before exiting.
        click("Home"); activity.onBackPressed(); assertTrue(dialogText().contains("Exit EZstreams?"));
        // The negative button keeps the app open; the settings dialog's neutral button signs out,
        // posting Logout once.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); click("Settings"); dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); settle();
        assertTrue(screen().contains("Quick Connect")); assertEquals(1, received("POST /Sessions/Logout").size());
    }
    /**
     * Searches for the query, waits for the card with this tag, opens it, and waits for the
     * details page's Studios line.
     */
    void openMovie(String query, String id) { click("Search"); type("Search movies, shows and episodes", query); ((EditText) find(v -> v instanceof EditText)).onEditorAction(3); waitFor(() -> !views(activity.getWindow().getDecorView(), v -> id.equals(v.getTag())).isEmpty()); click(id); waitFor(() -> screen().contains("Studios")); }

    @Test public void detailsShowEverythingTheItemHolds() {
        signedIn(); openMovie("silent", "m01");
        String s = screen();
        // The details page lists every field of m01: the title line, the story, genres, studios,
        // media info for container, video, audio and subtitle, cast, similar items and external
        // links.
        for (String part : new String[]{"The Silent Harbor\n1990   ·   80 min   ·   PG   ·   ★ 5   ·   1080p\n", "Story number 1 of the library.", "Genres   Action, Bollywood", "Studios   Northlight", "MKV\nVideo   1080p H264\nAudio   English MP3 Mono\nSubtitle   English", "CAST & CREW", "Asha Rao\nMeera", "MORE LIKE THIS", "IMDb", "TMDB"}) assertTrue(part + " in\n" + s, s.contains(part));
        // A movie has no Go to show, while the episode opened below has one.
        assertFalse(s.contains("Go to show"));
        click("IMDb"); assertEquals("https://www.imdb.com/title/tt0100001/", shadowOf(activity).getNextStartedActivity().getDataString());
        click("TMDB"); assertEquals("https://www.themoviedb.org/movie/5001", shadowOf(activity).getNextStartedActivity().getDataString());
        // The cast card opens the person's page, which lists their titles, such as Broken Orbit
        // and The Silent Harbor, and not The Velvet Orbit.
        click("Asha Rao\nMeera"); waitFor(() -> screen().contains("Broken Orbit")); assertTrue(screen().contains("Asha Rao · Available on EZstreams") && screen().contains("The Silent Harbor") && !screen().contains("Velvet"));
        click("Home"); click("s1-1-3"); waitFor(() -> screen().contains("S1 E3")); click("Go to show"); waitFor(() -> screen().contains("Seasons\nSeason 1"));
        // The show page shows its Next Up episode, its seasons and similar items, and notes that
        // quality varies by episode.
        assertTrue(screen().matches("(?s).*Next Up\\nHarbor Lights\\nS1E3 · Undertow\\n.*Seasons\\nSeason 1\\n.*MORE LIKE THIS\\n.*") && screen().contains("Quality varies by episode"));
    }
    @Test public void favoriteToggleSendsPostThenDeleteAndRowsFollow() {
        signedIn(); openMovie("silent", "m01");
        // A favourite is added with a POST, and the Favorites page then lists the movie.
        click("♡ Favorite"); waitFor(() -> screen().contains("♥ Favorited")); assertEquals(1, received("POST /Users/u1/FavoriteItems/m01").size());
        click("Favorites"); waitFor(() -> screen().contains("The Silent Harbor"));
        activity.onBackPressed(); waitFor(() -> screen().contains("♥ Favorited")); click("♥ Favorited"); waitFor(() -> screen().contains("♡ Favorite"));
        // Removing it sends a DELETE once. The Favorites page then drops the title rather than
        // reusing the earlier response, despite the 30-second reuse shown below.
        assertEquals(1, received("DELETE /Users/u1/FavoriteItems/m01").size());
        click("Favorites"); waitFor(() -> screen().contains("Golden Garden")); assertFalse(screen().contains("The Silent Harbor"));
    }
    @Test public void trailersPlayInDialogOrInlineOrSayNoneIsAvailable() {
        signedIn(); openMovie("silent", "m01");
        click("Trailer"); WebView web = (WebView) views(dialog().getWindow().getDecorView(), v -> v instanceof WebView).get(0);
        // m01's trailer plays in a dialog as an embedded YouTube page with autoplay.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("https://www.youtube.com/embed/Tr000000001?autoplay=1"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); click("Home"); openMovie("golden", "m02");
        // m02 has no playable trailer, so a message appears instead of a player.
        click("Trailer"); waitFor(() -> dialogText().contains("No supported trailer is available for this title."));
        click("Home"); click("Movies"); waitFor(() -> screen().contains("Page 1")); View card = find(v -> "m05".equals(v.getTag()));
        card.requestFocus(); pass(Duration.ofSeconds(1)); assertFalse(((ViewGroup) card).getChildAt(0) instanceof WebView);
        // The inline preview appears only after about two seconds of focus: there is none at one
        // second and a WebView at two.
        pass(Duration.ofSeconds(1)); waitFor(() -> ((ViewGroup) card).getChildAt(0) instanceof WebView);
        assertTrue(shadowOf((WebView) ((ViewGroup) card).getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("embed/Tr000000005"));
        // Moving focus to m06 removes the preview from m05 at once.
        find(v -> "m06".equals(v.getTag())).requestFocus(); assertFalse(((ViewGroup) card).getChildAt(0) instanceof WebView);
    }
    @Test public void bollywoodLoadsItsIdListOnceAndPages() {
        signedIn(); click("Bollywood"); waitFor(() -> screen().contains("Next"));
        assertEquals(48, posters()); assertTrue(screen().indexOf("The Silent Harbor") < screen().indexOf("Golden Garden"));
        click("Next"); waitFor(() -> screen().contains("Previous")); assertEquals(1, posters());
        click("Previous"); waitFor(() -> screen().contains("Next")); assertEquals(48, posters());
        // The Bollywood id list is fetched only once, although three pages were shown.
        assertEquals(1, received("GET /web/ezstreams-home-v1/bollywood-ids.json").size());
    }
    android.widget.ScrollView scroller() { return (android.widget.ScrollView) find(v -> v instanceof android.widget.ScrollView); }
    @Test public void backRestoresPreviousScreensWithFocusAndHomeStays() {
        signedIn(); click("Movies"); waitFor(() -> screen().contains("Page 1")); View m4 = find(v -> "m04".equals(v.getTag())); m4.requestFocus(); shadowOf(activity).setCurrentFocus(m4); scroller().scrollTo(0, 200); click("m04"); waitFor(() -> screen().contains("Studios"));
        // Going back restores both the focused card and the scroll offset of 200.
        activity.onBackPressed(); waitFor(() -> screen().contains("Page 1")); settle(); assertTrue(find(v -> "m04".equals(v.getTag())).isFocused()); assertEquals(200, scroller().getScrollY());
        activity.onBackPressed(); waitFor(() -> screen().contains("MY MEDIA")); activity.onBackPressed(); settle();
        // With default settings, back on home neither finishes the activity nor opens a dialog.
        assertTrue(screen().contains("MY MEDIA") && dialog() == null && !activity.isFinishing());
    }
    @Test public void responsesAreReusedForThirtySecondsPerUser() {
        signedIn(); click("Favorites"); click("Home"); click("Favorites"); waitFor(() -> screen().contains("Golden Garden"));
        // The second Favorites visit within 30 s reuses the first response.
        assertEquals(1, received("GET /Users/u1/Items?Recursive=true&IncludeItemTypes=Movie&Filters=IsFavorite").size());
        pass(Duration.ofSeconds(31)); click("Home"); click("Favorites"); waitFor(() -> screen().contains("Golden Garden"));
        // After 31 s the response is stale and is fetched again.
        assertEquals(2, received("GET /Users/u1/Items?Recursive=true&IncludeItemTypes=Movie&Filters=IsFavorite").size());
        click("Home"); click("Sign out"); type("Username", "bob"); type("Password", "builder"); click("Sign in"); waitFor(() -> screen().contains("MY MEDIA")); click("Favorites"); settle();
        // Responses are kept per user: bob makes his own request and does not see alice's
        // favourite.
        assertEquals(1, received("GET /Users/u2/Items?Recursive=true&IncludeItemTypes=Movie&Filters=IsFavorite").size()); assertFalse(screen().contains("Golden Garden"));
    }
    @Test public void aTokenRevokedElsewhereReturnsToSignIn() throws Exception {
        signedIn(); String token = new SessionStore(activity).load(SERVER).getString("token");
        // Logging the token out from another client makes the app's next request fail, which sends
        // it back to sign-in.
        http("POST", "/Sessions/Logout", token, null); click("Favorites"); waitFor(() -> screen().contains("Quick Connect"));
        // The stored session is cleared as well.
        assertTrue(dialogText().contains("Your session expired. Please sign in again.")); assertEquals(null, new SessionStore(activity).load(SERVER));
    }
}
