/*
 * Opens the call-button chooser screen and checks that its grid of two items starts with the first
 * item marked. Tapping the second item then saves index 1 under CALLER_BUTTONS, moves the marker
 * to it and shows a toast. settle must run after the screen is built and after each tap, so that
 * view holders exist for the position lookups.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import allavio.videoringtone.incomingcall.activity.ButtonsActivity;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;

/** Choosing the call buttons. */
@RunWith(RobolectricTestRunner.class)
public class CallButtonsTest {

    @Test
    public void tapStoresTheChoiceAndMovesTheMarker() {
        Activity screen = Robolectric.buildActivity(ButtonsActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.rv_theme);
        settle(grid);
        assertNotNull(((ImageView) screen.findViewById(R.id.ivnext)).getDrawable());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, marker(grid, 0));
        assertEquals(View.GONE, marker(grid, 1));

        // The click goes to the iv_theme image inside the holder at adapter position 1.
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // this depends on the settle call before it.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_theme).performClick();
        settle(grid);
        assertEquals(1, new ALLAVIO_SPUtils(screen).read("CALLER_BUTTONS", 0));
        assertEquals(View.GONE, marker(grid, 0));
        assertEquals(View.VISIBLE, marker(grid, 1));
        assertEquals("Caller buttons changed successfully..", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the visibility of the iv_activated view in the holder at that position. If the grid
     * was not laid out, the holder lookup gives null and this throws a NullPointerException.
     */
    private static int marker(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_activated).getVisibility();
    }

    /**
     * Runs queued main-looper work over 100 ms of virtual time. It then measures and lays out the
     * grid at a fixed 480 by 2000 px so the adapter's holders get bound. Without the layout pass,
     * neither position would have an attached holder.
     */
    private static void settle(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
    }
}
