/*
 * Drives the add-to-home-screen activity under Robolectric. Each test builds a fresh instance with
 * start, then taps the category and preset lists or fills the custom-entry dialog through custom.
 * It then checks what DesktopInfo stored, which toast appeared, whether the screen finished, or
 * which intent was started. The custom helper runs a whole dialog round trip and idles the main
 * looper, so work posted by the dialog button finishes before the caller asserts.
 */
package com.vellatra.browser.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.ui.collect.CollectActivity;
import com.vellatra.browser.ui.main.AddToMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AddToMainTest extends AppTestCase {

    /**
     * setup runs create, start and resume, so both lists are laid out and their positions can be
     * tapped at once.
     */
    private AddToMainActivity start() {
        return Robolectric.buildActivity(AddToMainActivity.class).setup().get();
    }

    @Test
    public void presetOfChosenCategoryIsSavedAndScreenCloses() {
        AddToMainActivity activity = start();
        RecyclerView categories = activity.findViewById(R.id.rvAdd_one);
        RecyclerView presets = activity.findViewById(R.id.rvAdd_two);
        // Tapping category 3 is expected to hide the lyAdd_One panel and fill the preset list.
        // Position 2 of that category must carry the label asserted next, so reordering the preset
        // data breaks this test.
        tap(categories, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.lyAdd_One).getVisibility());
        TextView name = presets.getLayoutManager().findViewByPosition(2).findViewById(R.id.tvSimple_text);
        assertEquals("京东", name.getText().toString());
        tap(presets, 2);
        List<MainUrl> saved = new DesktopInfo(activity).getMainUrl();
        // Exactly one row shows that the preset tap saves once into a store that began empty; a
        // double save would show up here.
        assertEquals(1, saved.size());
        assertEquals("京东", saved.get(0).getText());
        assertEquals("https://sp.m.jd.com/", saved.get(0).getUrl());
        // Picking a preset also closes the screen, unlike a valid custom entry, which leaves it
        // open.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presetTilesShowTheSiteLogoOrAColouredLetter() {
        AddToMainActivity activity = start();
        RecyclerView presets = activity.findViewById(R.id.rvAdd_two);
        // The first preset of category 7 uses a bundled logo as its tile background. Position 9 of
        // category 3 has no logo, so its tile shows a single character on the red circle drawable
        // instead.
        tap(activity.findViewById(R.id.rvAdd_one), 7);
        TextView logo = presets.getLayoutManager().findViewByPosition(0).findViewById(R.id.tvSimple_logo);
        assertEquals(R.mipmap.icon_qidian, shadowOf(logo.getBackground()).getCreatedFromResId());
        tap(activity.findViewById(R.id.rvAdd_one), 3);
        TextView letter = presets.getLayoutManager().findViewByPosition(9).findViewById(R.id.tvSimple_logo);
        assertEquals("拼", letter.getText().toString());
        assertEquals(R.drawable.shape_circle_red, shadowOf(letter.getBackground()).getCreatedFromResId());
    }

    private AlertDialog custom(AddToMainActivity activity, String name, String url) {
        activity.findViewById(R.id.lyAdd_input).performClick();
        // getLatestDialog returns the dialog that the click on lyAdd_input just opened, so every
        // call to this helper works on a new dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.vEdit)).setText(name);
        ((EditText) dialog.findViewById(R.id.vEdit_u)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the toast or save posted by the positive button before the caller reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void customEntryIsCheckedThenSaved() {
        AddToMainActivity activity = start();
        DesktopInfo info = new DesktopInfo(activity);
        custom(activity, "a", "https://a.example.com/");
        // A one-character name is rejected with the prompt asking for a name.
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        custom(activity, "示例", "example.com");
        // A name with an address that has no scheme is rejected with the prompt asking for a full
        // address, and neither rejected entry reaches the store.
        assertEquals("请输入完整的网址", ShadowToast.getTextOfLatestToast());
        assertFalse(info.hasData());
        custom(activity, "示例", "https://example.com/");
        assertEquals("https://example.com/", info.getMainUrl().get(0).getUrl());
        // A custom entry is saved, but unlike a preset it leaves the screen open for more entries.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bookmarksAndHistoryOpenTheirTabs() {
        AddToMainActivity activity = start();
        activity.findViewById(R.id.lyAdd_history).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectActivity.class.getName(), intent.getComponent().getClassName());
        // Building CollectActivity from the exact intent the history row sent checks that this
        // intent makes its pager start on tab 1. The bookmarks row instead sends the type extra
        // addCollect.
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, intent).setup().get();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) collect.findViewById(R.id.vpInternship)).getCurrentItem());
        activity.findViewById(R.id.lyAdd_collect).performClick();
        assertEquals("addCollect", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }
}
