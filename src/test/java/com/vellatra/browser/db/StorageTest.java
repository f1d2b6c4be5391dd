/*
 * Exercises each table wrapper of the db package against a real SQLite file under Robolectric.
 * AppTestCase drops DatabaseHelper's static handle, so each test starts from an empty database.
 * Each test follows the same round: check empty, save rows, read them back, update one, delete
 * one, clear the table, then check empty again. The assertions fix the order in which each wrapper
 * returns rows, and how update and delete pick their row: by the model that was read back, or by a
 * string id for search history.
 */
package com.vellatra.browser.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.model.CollectModel;
import com.vellatra.browser.model.DownloadModel;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshSchemaHasEveryTableTheInfoClassesUse() {
        List<String> tables = new ArrayList<>();
        // Reads the table names from sqlite_master and checks only that the six expected names are
        // present, so extra tables do not fail the test.
        try (Cursor c = DatabaseHelper.getInstance(context).rawQuery("select name from sqlite_master where type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertTrue(tables.containsAll(Arrays.asList("collect_info", "history_info", "desktop_info", "download_info",
                "user_info", "search_history_info")));
    }

    private static CollectModel collect(String title, String date) {
        CollectModel model = new CollectModel();
        model.setTitle(title);
        model.setUrl("https://" + title + ".com/");
        model.setDate(date);
        model.setImage("");
        return model;
    }

    @Test
    public void collectInfoSavesUpdatesAndDeletes() {
        CollectInfo info = new CollectInfo(context);
        assertFalse(info.hasData());
        info.saveData(collect("a", "2026-1-1"));
        info.saveData(collect("b", "2026-1-2"));
        assertTrue(info.hasData());
        List<CollectModel> rows = info.getCollect();
        // Rows come back in insertion order here, but the dates also ascend, so this test cannot
        // tell those two orders apart.
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(rows.get(0).getTitle(), rows.get(1).getTitle()));
        assertEquals("https://a.com/", rows.get(0).getUrl());
        // Update and delete are given the model read back from getCollect rather than the one
        // passed to saveData.
        CollectModel first = rows.get(0);
        first.setTitle("a2");
        info.updateData(first);
        assertEquals("a2", info.getCollect().get(0).getTitle());
        info.deleteTable(first);
        assertEquals("b", info.getCollect().get(0).getTitle());
        assertEquals(1, info.getCollect().size());
        info.deleteTable();
        assertFalse(info.hasData());
    }

    @Test
    public void historyInfoSavesUpdatesAndDeletesInDateOrder() {
        HistoryInfo info = new HistoryInfo(context);
        assertFalse(info.hasData());
        // The later date is saved first, so "early" at row 0 shows that getHistory orders rows by
        // date, not by insertion.
        info.saveData(collect("late", "2026-2-2"));
        info.saveData(collect("early", "2026-1-1"));
        assertTrue(info.hasData());
        List<CollectModel> rows = info.getHistory();
        assertEquals("early", rows.get(0).getTitle());
        CollectModel late = rows.get(1);
        late.setUrl("https://changed.com/");
        info.updateData(late);
        assertEquals("https://changed.com/", info.getHistory().get(1).getUrl());
        info.deleteTable(rows.get(0));
        assertEquals(1, info.getHistory().size());
        info.deleteTable();
        assertFalse(info.hasData());
    }

    @Test
    public void desktopInfoSavesUpdatesAndDeletes() {
        DesktopInfo info = new DesktopInfo(context);
        assertFalse(info.hasData());
        MainUrl url = new MainUrl();
        url.setText("淘宝");
        url.setUrl("https://www.taobao.com/");
        url.setDate("2026-1-1");
        url.setImage("");
        info.saveData(url);
        assertTrue(info.hasData());
        MainUrl stored = info.getMainUrl().get(0);
        assertEquals("淘宝", stored.getText());
        stored.setText("天猫");
        info.updateData(stored);
        assertEquals("天猫", info.getMainUrl().get(0).getText());
        // Deleting the only row must empty the table; the second save then checks that the
        // no-argument deleteTable clears it as well.
        info.deleteTable(stored);
        assertFalse(info.hasData());
        info.saveData(url);
        info.deleteTable();
        assertTrue(info.getMainUrl().isEmpty());
    }

    @Test
    public void downloadInfoSavesUpdatesAndDeletes() {
        DownloadInfo info = new DownloadInfo(context);
        assertFalse(info.hasData());
        DownloadModel model = new DownloadModel();
        model.setTitle("a.zip");
        model.setUrl("http://host/a.zip");
        model.setFileUrl("/sdcard/YaQi/a.zip");
        model.setDate("2026-1-1");
        info.saveData(model);
        // The same model is saved twice and both saves are kept as rows. After row 0 is renamed to
        // b.zip and deleted, another a.zip row therefore remains at index 0.
        info.saveData(model);
        assertTrue(info.hasData());
        DownloadModel stored = info.getDownload().get(0);
        assertEquals("/sdcard/YaQi/a.zip", stored.getFileUrl());
        stored.setTitle("b.zip");
        info.updateData(stored);
        assertEquals("b.zip", info.getDownload().get(0).getTitle());
        info.deleteTable(stored);
        assertEquals("a.zip", info.getDownload().get(0).getTitle());
        info.deleteTable();
        assertFalse(info.hasData());
    }

    @Test
    public void searchInfoSavesUpdatesAndDeletes() {
        SearchInfo info = new SearchInfo(context);
        assertFalse(info.hasData());
        info.saveData("second", "2026-2-1");
        info.saveData("first", "2026-1-1");
        assertTrue(info.hasData());
        assertEquals(Arrays.asList("first", "second"), info.getHistory());
        // Ids follow insertion in the fresh database: "1" is the row saved first ("second"), which
        // becomes "renamed", and "2" is "first". The list still shows date order, and the new date
        // 2026-3-1 keeps "renamed" last.
        info.updateData("1", "renamed", "2026-3-1");
        assertEquals(Arrays.asList("first", "renamed"), info.getHistory());
        info.deleteTable("2");
        assertEquals(Arrays.asList("renamed"), info.getHistory());
        info.deleteTable();
        assertFalse(info.hasData());
    }

    @Test
    public void userInfoSavesUpdatesAndDeletes() {
        UserInfo info = new UserInfo(context);
        assertFalse(info.hasData());
        User user = new User();
        user.setId("7");
        user.setName("用户1234");
        user.setMobile("13800001234");
        user.setPic("");
        user.setNickname("");
        info.saveData(user);
        assertTrue(info.hasData());
        assertEquals("13800001234", info.getData().getMobile());
        user.setNickname("小明");
        // The very object that was saved is updated with only its nickname changed, and its id 7
        // must survive.
        info.updateData(user);
        assertEquals("小明", info.getData().getNickname());
        assertEquals("7", info.getData().getId());
        info.deleteTable();
        assertFalse(info.hasData());
        // After the table is cleared, getData still returns a User rather than null, with a null
        // mobile.
        assertNull(info.getData().getMobile());
    }
}
