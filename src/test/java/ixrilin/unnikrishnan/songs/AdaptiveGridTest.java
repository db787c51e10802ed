/*
 * Robolectric tests check two things. The first is that ColumnGridLayoutManager replaces its
 * minimum span count with one fitted to the RecyclerView's width once the view is laid out, limits
 * how far that count rises, and keeps the minimum when the adaptive_layout boolean resource is
 * false. The second is that DetachingRecyclerView lets go of its adapter and children when it is
 * removed. Each test adds its view to a FrameLayout that is the activity's content, at a chosen
 * width and a fixed 400 px height. Values that depend on layout only appear after the main looper
 * is idled.
 */
package ixrilin.unnikrishnan.songs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveGridTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own set-up activity and
     * empty screen.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout screen = new FrameLayout(activity);

    {
        // The initializer runs after the field initializers, so screen already exists. Attaching
        // it to the window is what lets views added later be measured and laid out.
        activity.setContentView(screen);
    }

    /** Adds view to the screen at width px. */
    private <V extends View> V show(V view, int width) {
        screen.addView(view, new FrameLayout.LayoutParams(width, 400));
        return view;
    }

    private static void idle() {
        // Layout passes posted to the paused main looper run only here, so any check of width or
        // span count after a layout must come after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridTakesColumnsNearestBaseWidthOnceLaidOut() {
        RecyclerView grid = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layout);
        show(grid, 540);
        // Layout has not run, so the count is still the minimum passed to the constructor.
        assertEquals(3, layout.getSpanCount()); // not measured yet
        idle();
        assertEquals(540, grid.getWidth());
        // At 540 px, 4 columns are 135 px wide (15 from 120), 5 are 108 px (12 away) and 6 are 90
        // px (30 away), so 5 is chosen.
        assertEquals(5, layout.getSpanCount()); // 108px columns, nearest 360 / 3
        // Detaching and re-adding at the same width, with no idle in between, must leave the count
        // unchanged.
        screen.removeView(grid);
        show(grid, 540);
        assertEquals(5, layout.getSpanCount()); // still from the minimum of 3, not from 5
    }

    @Test
    public void columnsRiseAtMostEightAboveMinimum() {
        // The grid is laid out at 3600 px before any layout manager is set.
        RecyclerView grid = show(new DetachingRecyclerView(activity), 3600);
        idle();
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layout); // laid out already
        // A layout manager set on a grid that already has a width fits its count at once, with no
        // further idle. At about 120 px per column, 3600 px would give 30 columns, but the rise
        // stops at the minimum of 3 plus 8, which is 11.
        assertEquals(11, layout.getSpanCount());
    }

    @Test
    public void gridWithoutAdaptiveLayoutKeepsMinimum() {
        Resources r = activity.getResources();
        // Only adaptive_layout reads as false; every other boolean still comes from the real
        // resources.
        Resources fixed = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.adaptive_layout && super.getBoolean(id);
            }
        };
        // Both the view and the layout manager are built from this wrapper, so both see the
        // overridden resources.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fixed;
            }
        };
        RecyclerView grid = show(new DetachingRecyclerView(context), 540);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(context, 3);
        grid.setLayoutManager(layout);
        idle();
        // At the same 540 px that gave 5 columns in the first test, the count stays at the
        // minimum.
        assertEquals(3, layout.getSpanCount());
    }

    @Test
    public void listLetsGoOfAdapterWhenRemoved() {
        // With attributes, as a layout inflates it: RecyclerView then reads its own R.styleable.
        RecyclerView list = show(new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build()), 540);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // The four items are plain empty views, enough to give the list children to clear.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            public int getItemCount() { return 4; }
        });
        idle();
        // All four items are laid out as children, so the checks after removal have something to
        // see cleared.
        assertEquals(4, list.getChildCount());
        screen.removeView(list);
        // Removal alone, with no idle, is enough to clear the adapter and the children.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
