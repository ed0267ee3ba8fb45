/*
 * Checks BlockList against the numbers stored under the "block" key. Rows show each number with
 * its contact name, or "Unknown" when the lookup finds none, a remove tap rewrites the stored
 * list, and an empty list hides the banner container. Contact lookups are answered by a cursor
 * registered on the shadow content resolver for one number's lookup URI.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import allavio.videoringtone.incomingcall.activity.BlockList;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/** The block list screen. */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsBlockedNumbersWithNamesAndRemoveStoresTheRest() {
        // The numbers are stored before the screen is built, in the JSON array form that
        // MyUtils.getArrayList reads back.
        MyUtils.saveArrayList(app, new ArrayList<>(Arrays.asList("5551234", "5559876")), "block");
        RoboCursor alice = new RoboCursor();
        alice.setColumnNames(Collections.singletonList(PhoneLookup.DISPLAY_NAME));
        alice.setResults(new Object[][]{{"Alice"}});
        // The URI is built with the same Uri.encode as ColorCallUtil.getContactName so the lookup
        // hits this cursor; 5559876 gets no cursor, and its row is expected to read Unknown.
        shadowOf(app.getContentResolver()).setCursor(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("5551234")), alice);

        Activity screen = Robolectric.buildActivity(BlockList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        settle(list);
        assertEquals("5551234", text(list, 0, R.id.setnumber));
        assertEquals("Alice", text(list, 0, R.id.setname));
        assertEquals("Unknown", text(list, 1, R.id.setname));
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.iconblock)).getDrawable());
        // With entries stored, the banner container stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_view_container).getVisibility());

        row(list, 0).findViewById(R.id.btnremove).performClick();
        settle(list);
        // Removing row 0 leaves only the second number stored, and it moves up to position 0.
        assertEquals(Collections.singletonList("5559876"), MyUtils.getArrayList(app, "block"));
        assertEquals("5559876", text(list, 0, R.id.setnumber));

        // The row that moved up is removed by its new place.
        row(list, 0).findViewById(R.id.btnremove).performClick();
        settle(list);
        assertEquals(Collections.emptyList(), MyUtils.getArrayList(app, "block"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyListHidesTheBanner() {
        Activity screen = Robolectric.buildActivity(BlockList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        settle(list);
        // With nothing stored, getArrayList gives an empty list, so no rows are laid out.
        assertEquals(0, list.getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.ad_view_container).getVisibility());
    }

    /**
     * Runs pending main-looper work, then measures and lays the list out at a fixed 480x800,
     * because nothing lays views out in this test and findViewHolderForAdapterPosition finds only
     * laid-out rows.
     */
    private static void settle(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static View row(RecyclerView list, int position) {
        // The holder is null for a position that is not laid out, which would throw here, so
        // callers settle the list first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
