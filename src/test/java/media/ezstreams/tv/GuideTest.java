/*
 * Checks the live TV guide screen and the ChannelNames rules behind its order. The helpers pull
 * the guide window's start out of recorded requests and the first time column label out of the
 * screen text.
 */
package media.ezstreams.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

/** Job 15: the live TV guide, and the channel name rules it sorts by. */
public class GuideTest extends AppTest {
    /**
     * Takes the MinEndDate query value of the given Programs request, turns %3A back into a colon
     * and parses it as an instant, giving the window start in epoch milliseconds.
     */
    long windowStart(int request) { return Instant.parse(received("GET /LiveTv/Programs").get(request).replaceAll(".*MinEndDate=([^&]*).*", "$1").replace("%3A", ":")).toEpochMilli(); }
    /**
     * Returns the line right after CHANNEL, which is the window's first time heading.
     */
    String header() { return screen().replaceAll("(?s).*CHANNEL\\n([^\\n]*)\\n.*", "$1"); }
    static String clock(long ms) { return Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("h:mm a")); }
    /**
     * Row tags are "c" followed by two digits; programme cells, tagged like "c04:…", fail the full
     * match.
     */
    List<View> rows() { return views(activity.getWindow().getDecorView(), v -> v.getTag() instanceof String && ((String) v.getTag()).matches("c\\d\\d")); }

    @Test public void guideListsChannelsInOrderWithTimedProgrammesAndStartsChannels() {
        signedIn(); click("LIVE"); waitFor(() -> screen().contains("World Today"));
        assertEquals(24, rows().size());
        assertTrue(screen(), screen().matches("(?s).*CHANNEL\\n.*channel 1 news\\n.*Channel 2 Films\\n.*Channel 10 Sports\\n.*Film Four\\n.*Local 1\\n.*Local 2\\n.*Local 10\\n.*"));
        float dp = activity.getResources().getDisplayMetrics().density;
        assertTrue(views(activity.getWindow().getDecorView(), v -> v instanceof TextView && "World Today".contentEquals(((TextView) v).getText()) && v.getLayoutParams().width == (int) (240 * dp)).size() > 0);
        android.widget.ScrollView page = (android.widget.ScrollView) find(v -> v instanceof android.widget.ScrollView);
        // Scrolling to the bottom makes the guide fetch a second page, which grows it from 24 to
        // 26 rows.
        page.scrollTo(0, 100_000); waitFor(() -> rows().size() == 26 && screen().contains("Sports Extra\n") && received("GET /LiveTv/Programs").size() == 2);
        // 7_200_000 ms is two hours: Later shifts the window by that much, and its request is the
        // third Programs request recorded.
        long now = windowStart(0); click("Later"); waitFor(() -> header().equals(clock(now + 7_200_000))); assertEquals(now + 7_200_000, windowStart(2));
        // Two Earlier steps from now+2h land on now−2h.
        click("Earlier"); click("Earlier"); waitFor(() -> header().equals(clock(now - 7_200_000)) && screen().contains("Match Day"));
        click("Now"); waitFor(() -> header().equals(clock(now)) && screen().contains("Match Day"));
        View cell = find(v -> v.getTag() instanceof String && ((String) v.getTag()).startsWith("c04:"));
        String name = ((TextView) cell).getText().toString(); cell.performClick();
        assertTrue(dialogText(), dialogText().matches("(?s)" + name + "\\n\\d{1,2}:\\d\\d [AP]M  " + name + "\\n\\n.+"));
        // The positive button starts the channel, which shows as its PlaybackInfo POST.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); waitFor(() -> !received("POST /Items/c04/PlaybackInfo").isEmpty());
    }
    @Test public void channelNamesAreCleanedAndOrderedNumerically() {
        assertEquals("Channel 10 Sports", ChannelNames.clean("  Channel 10 \t  Sports "));
        assertTrue(ChannelNames.compare("Channel 2", "Channel 10") < 0 && ChannelNames.compare("Channel 10", "Channel 2") > 0);
        assertEquals(0, ChannelNames.compare("channel 1 NEWS", " Channel  1 news"));
        assertTrue(ChannelNames.compare("Local 9", "Local 9 Extra") < 0 && ChannelNames.compare("BBC", "abc") > 0 && ChannelNames.compare("Channel 007", "Channel 8") < 0);
    }
}
