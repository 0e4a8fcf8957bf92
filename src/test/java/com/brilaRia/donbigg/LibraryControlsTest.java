/*
 * Runs two library controls inside real views under Robolectric. ColumnGridLayoutManager is placed
 * in a RecyclerView 400px wide, and its span count is read back after layout under two screen
 * sizes. CustomCheckboxPreference is inflated and bound the way a preference list does it, then
 * measured narrow to check that its title may use more than one line.
 */
package com.brilaRia.donbigg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The README's examples of the two library controls, run as a screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryControlsTest {

    /** A grid of 4 starting columns in a RecyclerView 400px wide, on a screen 800px wide. */
    private int spanCountOnScreen() {
        // Builds an activity, puts a RecyclerView with a starting span of 4 into it at a fixed
        // width of 400px, and sets it as content. Idling the main looper lets the layout pass run
        // before the span count is read.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 4));
        root.addView(recyclerView, new FrameLayout.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * At mdpi one dp is one pixel, so these qualifiers make a screen 800px wide.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void gridOnLargeScreenMatchesScreenColumnWidth() {
        // 800 / 4 = 200px a screen column: two columns of the 400px view come closest
        assertEquals(2, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void gridOnSmallScreenKeepsStartingSpan() {
        // On a screen 360px wide the span stays at the starting 4.
        assertEquals(4, spanCountOnScreen());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The support preference layouts resolve theme attributes, so a Material theme is wrapped
        // around the activity and the preference overlay is applied on top of it.
        ContextThemeWrapper context = new ContextThemeWrapper(
                Robolectric.buildActivity(Activity.class).setup().get(), android.R.style.Theme_Material_Light);
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A preference title far too long to stand on one line of a narrow screen");
        // Inflates the preference's own layout, then its widget layout into the widget frame, in
        // the same order a preference list uses, before binding through a test view holder.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context)
                .inflate(preference.getLayoutResource(), null, false);
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame), true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // An exact width of 240px with an unspecified height forces the long title into a narrow
        // column, and the height follows whatever it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 240, view.getMeasuredHeight());
        TextView title = view.findViewById(android.R.id.title);
        // The bound title must allow more than one line, or the long text would be cut to a single
        // line.
        assertTrue(title.getMaxLines() > 1);
    }
}
