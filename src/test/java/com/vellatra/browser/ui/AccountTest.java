package com.vellatra.browser.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.UserInfo;
import com.vellatra.browser.ui.login.DataActivity;
import com.vellatra.browser.ui.login.LoginActivity;
import com.vellatra.browser.ui.main.MainActivity;
import com.vellatra.browser.ui.main.WebActivity;
import com.vellatra.browser.ui.setting.SettingActivity;
import com.vellatra.browser.weight.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestCase {

    /**
     * Signs in through LoginActivity and opens the profile it starts, once the server's profile
     * shows.
     */
    private DataActivity signIn(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLogin_mobile)).setText(mobile);
        login.findViewById(R.id.btnLogin).performClick();
        // Sign-in finishes LoginActivity once the server replies; only then can the DataActivity
        // intent it started be read.
        idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), next.getComponent().getClassName());
        DataActivity data = Robolectric.buildActivity(DataActivity.class, next).setup().get();
        // The mobile field fills in only after the profile request returns, so waiting on it means
        // later checks see the server's data.
        idleUntil(() -> ((TextView) data.findViewById(R.id.tvData_mobile)).getText().length() > 0);
        return data;
    }

    private static void confirm(String text) {
        // Assumes the dialog to confirm is the most recently shown one. Text goes into its vEdit
        // field only when given, so null confirms a dialog that has no input.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.vEdit)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInShowsTheProfileTheServerHolds() {
        LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
        empty.findViewById(R.id.btnLogin).performClick();
        // An empty mobile is refused with a toast and nothing is stored.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserInfo(empty).hasData());

        DataActivity data = signIn("13800001111");
        assertEquals("用户1111", ((TextView) data.findViewById(R.id.tvData_nickname)).getText().toString());
        assertEquals("Tel: 13800001111", ((TextView) data.findViewById(R.id.tvData_mobile)).getText().toString());
        assertEquals("13800001111", new UserInfo(data).getData().getMobile());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a user already stored, a new LoginActivity goes straight to DataActivity.
        assertEquals(DataActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        String address = System.getProperty("browser.server.url");
        // Appending down/ to the server address points the profile request at a path the app then
        // reports as failed. The property is restored in finally because the server and its
        // address are shared by every test in the run.
        System.setProperty("browser.server.url", address + "down/");
        try {
            Robolectric.buildActivity(DataActivity.class).setup();
            idleUntil(() -> "获取信息失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("browser.server.url", address);
        }
    }

    @Test
    public void nicknameOfTwoToTwentyCharactersIsSent() {
        DataActivity data = signIn("13800002222");
        TextView nickname = data.findViewById(R.id.tvData_nickname);
        nickname.performClick();
        // One character is below the 2 to 20 range, so the app only shows a toast and the server's
        // nickname stays empty.
        confirm("a");
        assertEquals("请输入2 ~ 20 大小之间的中英文", ShadowToast.getTextOfLatestToast());
        assertEquals("", server.user("13800002222").get("nickname"));
        nickname.performClick();
        confirm("小明同学");
        // The local copy is awaited first, and then the server is checked to hold the same value.
        idleUntil(() -> "小明同学".equals(new UserInfo(data).getData().getNickname()));
        assertEquals("小明同学", server.user("13800002222").get("nickname"));
    }

    @Test
    public void feedbackIsSentUnlessEmpty() {
        // a device has an ANDROID_ID, sent as the feedback's user id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        DataActivity data = signIn("13800003333");
        data.findViewById(R.id.lyData_feedback).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        Button send = sheet.findViewById(R.id.btnFeedback);
        // Empty feedback is refused with a toast before anything is sent.
        send.performClick();
        assertEquals("请输入反馈信息", ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.vFeedback)).setText("页面打不开");
        send.performClick();
        // There are two waits: first for the text to reach the server, then for the thank-you
        // toast.
        idleUntil(() -> server.feedbacks().contains("页面打不开"));
        idleUntil(() -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutDeletesTheStoredUser() {
        DataActivity data = signIn("13800004444");
        data.findViewById(R.id.tvData_finish).performClick();
        // The logout dialog has no input, so null only presses its positive button; this deletes
        // the stored user and finishes the activity.
        confirm(null);
        assertFalse(new UserInfo(data).hasData());
        assertTrue(data.isFinishing());
        // Clicks still reach the views of a finishing activity, and the setting entry starts
        // SettingActivity.
        data.findViewById(R.id.lyData_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Avatar → the source chosen (0 拍照, 1 相册) gives a picture of one colour, which goes through
     * Crop to the avatar the server keeps.
     */
    private static void changeAvatar(DataActivity data, int choice, int color) throws Exception {
        data.findViewById(R.id.ivData_avatar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter for the chosen
        // index.
        items.performItemClick(items.getAdapter().getView(choice, null, items), choice, choice);
        // The chosen source is started for a result, and that request is answered below.
        ShadowActivity.IntentForResult source = shadowOf(data).getNextStartedActivityForResult();
        Bitmap taken = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        taken.eraseColor(color);
        java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
        taken.compress(Bitmap.CompressFormat.PNG, 100, picture);
        Intent result = null;
        // For the camera, the picture is written to the URI the app passed as EXTRA_OUTPUT, and no
        // data intent is returned. For the album, a file: URI is returned in the result data.
        if (choice == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.intent.getAction());
            Uri photo = source.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = data.getContentResolver().openOutputStream(photo)) {
                out.write(picture.toByteArray());
            }
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, source.intent.getAction());
            File file = new File(data.getCacheDir(), "album.png");
            Files.write(file.toPath(), picture.toByteArray());
            result = new Intent().setData(Uri.fromFile(file));
        }
        // Answering with RESULT_OK makes the profile start the crop activity for a result.
        shadowOf(data).receiveResult(source.intent, Activity.RESULT_OK, result);
        ShadowActivity.IntentForResult crop = shadowOf(data).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.tvCrop_done).performClick();
        // The cropper's own result code and intent are passed back to the profile unchanged.
        shadowOf(data).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // For red, 0xffff0000 masked with 0xff808080 gives 0xff800000, and for blue the result is
        // 0xff000080. The wait ends only when the centre of the server's avatar matches the new
        // colour, so the second call also proves that the first upload was replaced.
        idleUntil(() -> avatarColor("13800005555") == (color & 0xff808080));
    }

    /**
     * The colour at the middle of the kept avatar, each channel cut to its top bit (JPEG shifts them).
     */
    private static int avatarColor(String mobile) {
        String address = server.user(mobile).get("pic");
        if (address == null) {
            // A missing pic returns 0, which never equals a masked colour because the alpha bit
            // stays set, so idleUntil keeps waiting.
            return 0;
        }
        try (java.io.InputStream in = new java.net.URL(address).openStream()) {
            Bitmap avatar = android.graphics.BitmapFactory.decodeStream(in);
            // The uploaded avatar must be 180 pixels wide, and 90 is half of that.
            assertEquals(180, avatar.getWidth());
            return avatar.getPixel(90, 90) & 0xff808080;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cameraOrAlbumPictureIsCroppedAndUploaded() throws Exception {
        DataActivity data = signIn("13800005555");
        // The first avatar click asks for permissions. Once they are allowed, the source dialog
        // left open is dismissed, so the click in changeAvatar opens a fresh dialog as the latest
        // one.
        data.findViewById(R.id.ivData_avatar).performClick();
        allowRequested(data);
        ShadowDialog.getLatestDialog().dismiss();
        changeAvatar(data, 0, Color.RED);
        changeAvatar(data, 1, Color.BLUE);
    }

    @Test
    public void settingsChangeTheAgentAndEngineTheBrowserUses() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        android.widget.RadioGroup agents = setting.findViewById(R.id.rgSetting_agent);
        // The first agent is the default. Choosing the second agent and the third engine affects
        // browsers built later.
        assertTrue(((android.widget.RadioButton) agents.getChildAt(0)).isChecked());
        agents.getChildAt(1).performClick();
        ((android.widget.RadioGroup) setting.findViewById(R.id.rgSetting_engine)).getChildAt(2).performClick();

        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView page = old.findViewById(R.id.webMain);
        // MainActivity applies the chosen agent to its web view, whose agent string then contains
        // Windows NT.
        assertTrue(page.getSettings().getUserAgentString().contains("Windows NT"));
        WebActivity browser = Robolectric.buildActivity(WebActivity.class).setup().get();
        browser.findViewById(R.id.lyWeb_Search).performClick();
        EditText field = browser.findViewById(R.id.etWeb_search);
        field.setText("天气");
        // IME_ACTION_GO runs the search. The query is URL-encoded into the chosen engine's
        // address, e.g. the UTF-8 bytes of 天气 become %E5%A4%A9%E6%B0%94, and the result is loaded
        // in the page's web view.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertEquals("https://cn.bing.com/search?q=%E5%A4%A9%E6%B0%94",
                shadowOf(findWebView(browser.findViewById(R.id.flMain))).getLastLoadedUrl());
    }
}
