/*
 * Exercises the bookmark and history list screen. Rows are written straight into CollectInfo or
 * HistoryInfo before the activity is built, so the tab fragments load them when they are first
 * shown. The list helper idles the looper and finds the RecyclerView inside the wanted tab
 * fragment. The row helper idles again so the layout manager has bound a position before its view
 * is looked up. Tests then click, long-press or check rows and compare the adapter count with what
 * the tables still hold.
 */
package com.vellatra.browser.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.CollectInfo;
import com.vellatra.browser.db.HistoryInfo;
import com.vellatra.browser.model.CollectModel;
import com.vellatra.browser.ui.collect.CollectActivity;
import com.vellatra.browser.ui.collect.CollectFragment;
import com.vellatra.browser.ui.collect.HistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class CollectTest extends AppTestCase {

    private static CollectModel row(String title) {
        CollectModel model = new CollectModel();
        model.setTitle(title);
        model.setUrl("https://" + title + ".example.com/");
        model.setDate("2026-12-1");
        model.setImage("");
        return model;
    }

    private static List<String> titles(List<CollectModel> rows) {
        List<String> titles = new ArrayList<>();
        for (CollectModel model : rows) {
            titles.add(model.getTitle());
        }
        return titles;
    }

    /**
     * The list of a tab: CollectFragment or HistoryFragment.
     */
    private static RecyclerView list(CollectActivity activity, Class<? extends Fragment> tab) {
        // Fragment transactions run on the main looper, so without idling the tab may not yet be
        // attached and findable.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.requireView().findViewById(R.id.rvCollect);
            }
        }
        throw new AssertionError("no " + tab);
    }

    /**
     * Idling first lets a click-driven change settle, so findViewByPosition sees the current
     * binding.
     */
    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void tapOnABookmarkReturnsItsUrl() {
        CollectInfo info = new CollectInfo(RuntimeEnvironment.getApplication());
        info.saveData(row("a"));
        info.saveData(row("b"));
        CollectActivity activity = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView list = list(activity, CollectFragment.class);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the second saved row, b. Its URL must come back as the action of the
        // result intent with RESULT_OK, and the screen must finish.
        row(list, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://b.example.com/", shadowOf(activity).getResultIntent().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesCheckedRowsFromListAndTable() {
        CollectInfo info = new CollectInfo(RuntimeEnvironment.getApplication());
        for (String title : new String[]{"A", "B", "C"}) {
            info.saveData(row(title));
        }
        CollectActivity activity = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView list = list(activity, CollectFragment.class);
        View bottom = ((View) list.getParent()).findViewById(R.id.lyCollect_bottom);
        // The long press turns on selection mode and shows the bottom bar. It does not check the
        // pressed row: only rows A and C are checked below, and B survives the delete.
        row(list, 1).performLongClick();
        assertEquals(View.VISIBLE, bottom.getVisibility());
        ((CheckBox) row(list, 0).findViewById(R.id.cbSimple_check)).performClick();
        ((CheckBox) row(list, 2).findViewById(R.id.cbSimple_check)).performClick();
        bottom.findViewById(R.id.tvCollect_delete).performClick();
        // Both the adapter and the table lose the checked rows, leaving only B in each.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(List.of("B"), titles(info.getCollect()));
    }

    @Test
    public void historySelectAllThenDeleteEmptiesIt() {
        HistoryInfo info = new HistoryInfo(RuntimeEnvironment.getApplication());
        info.saveData(row("x"));
        info.saveData(row("y"));
        // The type extra addHistory makes the screen open on its history tab, so list finds a
        // HistoryFragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectActivity.class).putExtra("type", "addHistory");
        CollectActivity activity = Robolectric.buildActivity(CollectActivity.class, intent).setup().get();
        RecyclerView list = list(activity, HistoryFragment.class);
        row(list, 0).performLongClick();
        View bottom = ((View) list.getParent()).findViewById(R.id.lyCollect_bottom);
        // Select all checks every row after selection mode is on, so delete empties both the list
        // and the table.
        bottom.findViewById(R.id.tvCollect_all).performClick();
        bottom.findViewById(R.id.tvCollect_delete).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(info.hasData());
    }
}
