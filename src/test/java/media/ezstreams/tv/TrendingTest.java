/*
 * Checks that the signed-in Home shows trending movie and show rows, and that a trending card
 * opens a page which either links to the library item or, when none matches, offers a request link
 * and a library search.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Job 14: trending rows on Home and the trending page's library check. */
public class TrendingTest extends AppTest {
    @Test public void trendingCardsOpenTheirPageWhichChecksTheLibrary() {
        signedIn(); waitFor(() -> screen().contains("Trending Shows"));
        // The pattern fixes the order: both trending rows sit between MY MEDIA and Continue
        // Watching.
        assertTrue(screen().matches("(?s).*MY MEDIA.*Trending Movies\\nThe Silent Harbor\\n1990\\nStarfall Road\\n2026\\nTrending Shows\\nHarbor Lights\\n2019.*Continue Watching.*"));
        click("The Silent Harbor\n1990"); waitFor(() -> screen().contains("Available on EZstreams"));
        assertTrue(screen().contains("1990-05-04 · TMDB rating 7.4/10\nA trending film that the library holds."));
        click("Open · The Silent Harbor"); waitFor(() -> screen().contains("Studios   Northlight"));
        click("Home"); click("Starfall Road\n2026"); waitFor(() -> screen().contains("No matching title found in your library."));
        // The request button must start an activity whose data is the external request address.
        click("Request this title"); assertEquals("https://ask.vidhub.example/movie/880011", shadowOf(activity).getNextStartedActivity().getDataString());
        click("Search library"); waitFor(() -> screen().contains("Search\nStarfall Road\n"));
    }
}
