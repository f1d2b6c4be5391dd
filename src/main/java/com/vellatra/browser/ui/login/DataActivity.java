/*
 * Shows the signed-in user's profile screen and lets the user change nickname and avatar, send
 * feedback or log out. On start it reads the stored user through UserInfo and, if one exists,
 * fetches the server profile with getData, which saves nickname and picture back locally and fills
 * the views. Each server call builds an ordered parameter map signed with an MD5 of chosen fields
 * plus SIGN_SALT, runs off the main thread and handles its JSON reply on the main thread. All
 * subscriptions live in one CompositeDisposable that is cleared in onDestroy. An avatar change
 * goes through a permission check, a choice of camera or gallery, a square crop, then decoding
 * into mAvatar and updateData, with mOutPutFileUri and mAvatar carrying state between these steps.
 */
package com.vellatra.browser.ui.login;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Preconditions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.vellatra.browser.R;
import com.vellatra.browser.base.BaseActivity;
import com.vellatra.browser.base.Constants;
import com.vellatra.browser.base.HttpRetrofit;
import com.vellatra.browser.base.HttpService;
import com.vellatra.browser.db.UserInfo;
import com.vellatra.browser.model.User;
import com.vellatra.browser.ui.setting.SettingActivity;
import com.vellatra.browser.utils.BitmapUtil;
import com.vellatra.browser.utils.MD5;
import com.vellatra.browser.weight.crop.Crop;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements View.OnClickListener itself so onCreate can register one listener for all six
 * clickable views, and onClick routes each tap by view id.
 */
public class DataActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivAvatar;
    private TextView tvNickname, tvMobile;
    private NestedScrollView scrollView;

    /**
     * Local store of the logged-in user, created lazily in init and read again by updateData and
     * feedback for the mobile number that goes into each signature.
     */
    private UserInfo userInfo;
    private CompositeDisposable mCompositeDisposable;

    private static final int RC_CAMERA_AND_STORAGE = 11021;
    private static final int IMAGE_TAKE_AVATAR = 0x2A0;

    // Request codes and result code used by Crop
    private static final int REQUEST_PICK = 9162;
    private static final int REQUEST_CROP = 6709;
    private static final int RESULT_CROP_ERROR = 404;

    // Salt appended to every signed request
    private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    /**
     * Source image for the crop: set to the new MediaStore entry before the camera starts, or to
     * the gallery result, and read back in onActivityResult because the camera result may carry no
     * Intent.
     */
    private Uri mOutPutFileUri;
    /**
     * Cropped avatar kept after a successful crop; once set, every later updateData call,
     * including a nickname-only edit, uploads it again as pic.
     */
    private Bitmap mAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView ivBack = findViewById(R.id.ivData_back);
        ivAvatar = findViewById(R.id.ivData_avatar);
        tvNickname = findViewById(R.id.tvData_nickname);
        tvMobile = findViewById(R.id.tvData_mobile);
        TextView tvFinish = findViewById(R.id.tvData_finish);
        LinearLayout lyFeedback = findViewById(R.id.lyData_feedback);
        LinearLayout lySetting = findViewById(R.id.lyData_setting);
        scrollView = findViewById(R.id.nsData);

        ivBack.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        tvFinish.setOnClickListener(this);
        tvNickname.setOnClickListener(this);
        lyFeedback.setOnClickListener(this);
        lySetting.setOnClickListener(this);

        init();
    }

    /**
     * Creates the disposable container before any request so getData can add to it; with no stored
     * user the screen keeps its layout defaults and sends no request.
     */
    private void init() {
        mCompositeDisposable = new CompositeDisposable();

        if (userInfo == null) userInfo = new UserInfo(this);
        if (userInfo.hasData()) getData(userInfo.getData());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivData_back:
                finish();
                break;
            case R.id.ivData_avatar:
                methodRequiresCameraAndStoragePermission();
                break;
            case R.id.tvData_finish:
                showFinish();
                break;
            case R.id.tvData_nickname:
                showName();
                break;
            case R.id.lyData_feedback:
                showFeedback();
                break;
            case R.id.lyData_setting:
                startActivity(new Intent(DataActivity.this, SettingActivity.class));
                break;
        }
    }


    private void showPortrait() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
        builder.setTitle(R.string.UploadPicture);

        String[] names = {getString(R.string.TakingPictures), getString(R.string.PhotoAlbum)};
        // which is the index into names: 0 starts the camera, 1 opens the gallery through Crop,
        // whose result is handled under REQUEST_PICK in onActivityResult.
        builder.setItems(names, (dialog, which) -> {
            switch (which) {
                case 0:
                    doTakePhoto();
                    break;
                case 1:
                    Crop.pickImage(DataActivity.this);
                    break;
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
        builder.setTitle("退出登录");
        builder.setMessage("请确认是否退出");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确认", (dialog, which) -> {
            // Clearing the local user table is the whole logout; no server call is made before the
            // screen closes.
            userInfo.deleteTable();
            finish();
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
        builder.setTitle("请输入您的昵称");

        // Inflating against scrollView with attachToRoot false gives the layout its parameters
        // without adding it to the scroll view, so the dialog alone holds it.
        View view = LayoutInflater.from(DataActivity.this).inflate(R.layout.view_data_nickname, scrollView, false);
        builder.setView(view);
        EditText et_nickname = view.findViewById(R.id.vEdit);
        et_nickname.setText(tvNickname.getText());
        et_nickname.setSelection(tvNickname.getText().length());
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确认", (dialog, which) -> {
            // Length counts characters, so "A" is rejected with a toast while "Al" up to 20
            // characters is accepted; the label changes before the request, so a failed request
            // leaves the new text on screen.
            if (et_nickname.length() >= 2 && et_nickname.length() <= 20) {
                tvNickname.setText(et_nickname.getText());
                updateData();
            } else
                Toast.makeText(getApplicationContext(), "请输入2 ~ 20 大小之间的中英文", Toast.LENGTH_SHORT).show();
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showFeedback() {
        BottomSheetDialog dialog = new BottomSheetDialog(DataActivity.this);
        View view = LayoutInflater.from(DataActivity.this).inflate(R.layout.view_data_feedback, scrollView, false);
        dialog.setContentView(view);

        ImageView ivClose = view.findViewById(R.id.ivClose);
        EditText et_feedback = view.findViewById(R.id.vFeedback);
        Button btn_feedback = view.findViewById(R.id.btnFeedback);

        ivClose.setOnClickListener(v -> dialog.dismiss());
        btn_feedback.setOnClickListener(v -> {
            // Empty text keeps the sheet open and shows a toast; otherwise the request starts and
            // the sheet closes without waiting for its reply.
            if (et_feedback.length() > 0) {
                feedback(et_feedback.getText().toString());
                dialog.dismiss();
            } else Toast.makeText(getApplicationContext(), "请输入反馈信息", Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }


    /**
     * Sends the nickname currently shown in tvNickname, and the avatar if one was cropped, to the
     * ModifyInfo action.
     */
    private void updateData() {
        User user = userInfo.getData();

        String nickname = tvNickname.getText().toString();
        // The signature covers mobile, then nickname, then salt: mobile 13800000000 and nickname
        // Tom hash the string 13800000000Tom followed by SIGN_SALT; pic and action are not part of
        // it.
        String signStr = user.getMobile() + nickname + SIGN_SALT;
        String sign = MD5.stringToMD5(signStr);

        showLoading();
        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("nickname", nickname);
        params.put("mobile", user.getMobile());
        if (mAvatar != null)
            params.put("pic", BitmapUtil.bitmapToString(mAvatar));
        params.put("sign", sign);
        params.put("action", "ModifyInfo");

        HttpService httpService = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        mCompositeDisposable.add(httpService.getFile("GetInfo", params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Preconditions.checkNotNull(s);

                    try {
                        JSONObject object = new JSONObject(s);
                        // On ret "1" the profile is fetched again with getData so the views and
                        // the local copy show what the server stored; any other ret shows the
                        // server's msg.
                        if (object.getString("ret").equals("1"))
                            getData(user);
                        else
                            Toast.makeText(DataActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, throwable -> {
                    // dismissLoading sits both here and as the completion action because an error
                    // ends the stream without the completion action running.
                    dismissLoading();
                    Toast.makeText(DataActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                }, this::dismissLoading));
    }

    /**
     * Fetches the UserInfo action for the given user's mobile, signed over mobile plus salt only.
     */
    private void getData(User user) {
        String signStr = user.getMobile() + SIGN_SALT;
        String sign = MD5.stringToMD5(signStr);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("mobile", user.getMobile());
        params.put("sign", sign);
        params.put("action", "UserInfo");

        HttpService httpService = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        // Unlike the other requests this one shows no loading indicator, and its error path only
        // shows a toast.
        mCompositeDisposable.add(httpService.getDatas("GetInfo", params).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Preconditions.checkNotNull(s);
                    try {
                        JSONObject object = new JSONObject(s);
                        if (object.getString("ret").equals("1")) {
                            Gson gson = new Gson();
                            User serverUser = gson.fromJson(object.getJSONObject("userInfo").toString(), User.class);

                            // Only picture and nickname are copied from the server into the local
                            // user before it is saved, so its other stored fields keep their local
                            // values.
                            user.setPic(serverUser.getPic());
                            user.setNickname(serverUser.getNickname());
                            userInfo.updateData(user);

                            // Shows the nickname when it is non-null and non-empty and falls back
                            // to name otherwise; for nickname "" and name Li the label reads Li.
                            if (serverUser.getNickname() != null) {
                                if (serverUser.getNickname().length() > 0) {
                                    tvNickname.setText(serverUser.getNickname());
                                } else tvNickname.setText(serverUser.getName());
                            } else tvNickname.setText(serverUser.getName());

                            tvMobile.setText(String.format("Tel: %s", serverUser.getMobile()));
                            // The avatar view is reloaded only when the server returns a non-empty
                            // picture URL; the default icon is both placeholder and error image.
                            if (serverUser.getPic() != null && !serverUser.getPic().isEmpty()) {
                                Glide.with(DataActivity.this).load(serverUser.getPic())
                                        .apply(RequestOptions.circleCropTransform()
                                                .error(R.mipmap.icon_avatar)
                                                .placeholder(R.mipmap.icon_avatar)).into(ivAvatar);
                            }
                        } else
                            Toast.makeText(DataActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, throwable -> Toast.makeText(DataActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show()));
    }

    private void feedback(String content) {
        User user = userInfo.getData();
        String android_id = Constants.getAndroidId(DataActivity.this);
        // Signed over the literal Android, the content, the mobile, the device id and the salt in
        // that order, the same values sent as device, fContent, mobile and userId.
        String signStr = "Android" + content + user.getMobile() + android_id + SIGN_SALT;
        String sign = MD5.stringToMD5(signStr);

        showLoading();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("fContent", content);
        params.put("userId", android_id);
        params.put("device", "Android");
        params.put("mobile", user.getMobile());
        params.put("sign", sign);
        params.put("action", "GetFeedback");

        HttpService httpService = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        mCompositeDisposable.add(httpService.getDatas("GetFeedback", params).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Preconditions.checkNotNull(s);

                    try {
                        JSONObject object = new JSONObject(s);
                        // The server's msg is shown whatever ret says.
                        Toast.makeText(DataActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, throwable -> {
                    dismissLoading();
                    Toast.makeText(DataActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
                }, this::dismissLoading));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes every pending request so its callbacks do not touch views after the
        // activity is gone.
        mCompositeDisposable.clear();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_data;
    }

    /**
     * EasyPermissions calls this method again once every permission for RC_CAMERA_AND_STORAGE is
     * granted, so the picture chooser opens without a second tap.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_STORAGE)
    private void methodRequiresCameraAndStoragePermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        if (EasyPermissions.hasPermissions(this, perms)) {
            showPortrait();
        } else {
            EasyPermissions.requestPermissions(this, "申请个权限", RC_CAMERA_AND_STORAGE, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions run the annotated method above after
        // a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery and crop results need their Intent; the camera is handled in both branches
        // because with EXTRA_OUTPUT set it may return none, and the image is then found through
        // mOutPutFileUri.
        if (data != null) {
            switch (requestCode) {
                case REQUEST_PICK:
                    if (resultCode == RESULT_OK) {
                        // The picked image replaces any earlier camera URI so beginCrop crops the
                        // gallery choice.
                        mOutPutFileUri = data.getData();
                        beginCrop(mOutPutFileUri);
                    }
                    break;
                case REQUEST_CROP:
                    handleCrop(resultCode, data);
                    break;
                case IMAGE_TAKE_AVATAR:
                    if (resultCode == RESULT_OK) {
                        beginCrop(mOutPutFileUri);
                    }
                    break;
            }
        } else {

            switch (requestCode) {
                case IMAGE_TAKE_AVATAR:
                    if (resultCode == RESULT_OK) {
                        beginCrop(mOutPutFileUri);
                    }
                    break;
            }
        }
    }

    /**
     * Inserting an empty JPEG row into external MediaStore gives the camera a content URI to write
     * to; if the insert or launch throws, the exception is only logged and no camera starts.
     */
    private void doTakePhoto() {
        try {
            ContentValues values = new ContentValues(1);
            values.put("mime_type", "image/jpeg");
            mOutPutFileUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePhoto(mOutPutFileUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePhoto(Uri uri) {
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app write to the URI passed as EXTRA_OUTPUT; with a null
        // URI the camera starts without an output target.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        startActivityForResult(intent, IMAGE_TAKE_AVATAR);
    }

    /**
     * The crop output goes to a new file under YaQi/Image in external storage, named from the
     * current time in milliseconds such as yaqi123.jpg, so each crop writes a fresh file; the
     * result is square and at most 180 by 180 pixels.
     */
    private void beginCrop(Uri uri) {
        String dir_path = Environment.getExternalStorageDirectory().toString()
                + "/YaQi/Image";
        File dir = new File(dir_path);
        // mkdirs also creates missing parent directories; its result is not checked.
        if (!dir.exists())
            dir.mkdirs();
        String saveInfo = "yaqi" + System.currentTimeMillis() + ".jpg";
        File localTempImgFile = new File(dir, saveInfo);
        Uri outputUri = Uri.fromFile(localTempImgFile);
        Crop.of(uri, outputUri).asSquare().withMaxSize(180, 180).start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri uri = Crop.getOutput(result);
            // The cropped file is decoded into mAvatar before updateData runs because updateData
            // reads mAvatar to add the pic parameter; the view then shows the local bitmap at once
            // without waiting for the server.
            mAvatar = BitmapFactory.decodeFile(uri.getPath());
            updateData();
            Glide.with(DataActivity.this).load(mAvatar).apply(RequestOptions.circleCropTransform()).into(ivAvatar);
        } else if (resultCode == RESULT_CROP_ERROR) {
            Toast.makeText(DataActivity.this, Crop.getError(result).getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
