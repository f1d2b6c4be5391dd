/*
 * Checks UserInfo first; if a user is stored, it goes to DataActivity without wiring the form.
 * Otherwise login sends the trimmed mobile number to the GetInfo handler on an IO thread and reads
 * the JSON reply on the main thread. On ret 1 it replaces the stored user; otherwise it shows msg.
 * The loading dialog opens before the request and closes on completion or error, and onDestroy
 * clears the subscription.
 */
package com.vellatra.browser.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.util.Preconditions;
import com.google.gson.Gson;
import com.vellatra.browser.R;
import com.vellatra.browser.base.BaseActivity;
import com.vellatra.browser.base.HttpRetrofit;
import com.vellatra.browser.base.HttpService;
import com.vellatra.browser.db.UserInfo;
import com.vellatra.browser.model.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 登录: a stored user goes straight to the profile; otherwise the server finds or creates the
 * user of the mobile number, which is stored before the profile opens.
 */
public class LoginActivity extends BaseActivity {

    private UserInfo userInfo;
    private EditText etMobile;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = new UserInfo(this);
        // The layout is already set by BaseActivity, but the listeners are skipped because the
        // activity finishes at once.
        if (userInfo.hasData()) {
            openData();
            return;
        }
        etMobile = findViewById(R.id.etLogin_mobile);
        findViewById(R.id.ivLogin_back).setOnClickListener(v -> finish());
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    private void login() {
        String mobile = etMobile.getText().toString().trim();
        // Only emptiness is checked; any other text is sent as it is.
        if (mobile.isEmpty()) {
            Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        // LinkedHashMap keeps the query parameters in insertion order: mobile, then action.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("action", "UserInfo");
        HttpService httpService = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        mCompositeDisposable.add(httpService.getDatas("GetInfo", params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Preconditions.checkNotNull(s);
                    try {
                        JSONObject object = new JSONObject(s);
                        if (object.getString("ret").equals("1")) {
                            // Clearing the table first leaves exactly one stored user, the one
                            // just returned.
                            userInfo.deleteTable();
                            userInfo.saveData(new Gson().fromJson(object.optString("userInfo"), User.class));
                            openData();
                        } else {
                            Toast.makeText(LoginActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or lacks ret or msg, ends here; the completion
                        // callback still closes the loading dialog.
                        e.printStackTrace();
                    }
                }, throwable -> {
                    // The error path gets no completion callback, so it closes the dialog itself.
                    dismissLoading();
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }, this::dismissLoading));
    }

    private void openData() {
        startActivity(new Intent(this, DataActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        // Disposes any pending request so no callback reaches the destroyed activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
