/*
 * Lists recorded downloads from DownloadInfo and opens a tapped file through a FileProvider
 * content URI. A single status strip (size, rate, state label and progress bar) is driven by
 * "Download" broadcasts handled by the inner DownloadReceiver. The receiver also stores the URL of
 * the latest broadcast. The state label doubles as a button whose current text decides which
 * DownloadManger call is made for that URL. The receiver is registered in initView and
 * unregistered in onDestroy.
 */
package com.vellatra.browser.ui.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.othershe.dutil.download.DownloadManger;
import com.vellatra.browser.R;
import com.vellatra.browser.adapter.DownloadAdapter;
import com.vellatra.browser.base.BaseActivity;
import com.vellatra.browser.db.DownloadInfo;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.model.DownloadModel;
import com.vellatra.browser.utils.OpenFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理
 */
public class DownloadActivity extends BaseActivity {
    private static final String TAG = "下载管理";
    private RecyclerView recyclerView;
    private TextView tvSize,tvRate,tvState;
    private ProgressBar progressBar;
    /**
     * Holds the URL from the most recent broadcast; while it is null, taps on the state label do
     * nothing.
     */
    private String url;
    private DownloadAdapter mAdapter;
    private DownloadInfo info;
    private List<DownloadModel> list;
    private DownloadReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run first, because initData attaches a listener to tvState, which
        // initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // receiver is only set inside initView, hence the null check before unregistering.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_download;
    }

    private void initView() {
        tvSize = findViewById(R.id.tvDownload_size);
        tvRate = findViewById(R.id.tvDownload_rate);
        tvState = findViewById(R.id.tvDownload_state);
        progressBar = findViewById(R.id.pbDownload);
        recyclerView = findViewById(R.id.rvDownload);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        info = new DownloadInfo(this);
        // When there is no stored data an empty list is used, so the adapter and the receiver's
        // refresh always have a list to work on.
        if (info.hasData()) {
            list = info.getDownload();
        } else {
            list = new ArrayList<>();
        }
        // The adapter keeps this same list object, which the receiver later clears and refills in
        // place.
        mAdapter = new DownloadAdapter(list);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DownloadModel model = list.get(position);
                Log.d(TAG, "onItemClick: "+model.toString());
                // OpenFileUtil supplies the intent and its MIME type; the data is then replaced by
                // a content URI while that type is kept.
                Intent intent = OpenFileUtil.openFile(model.getFileUrl());
                // The authority string must match the FileProvider authority the app declares, or
                // getUriForFile throws.
                intent.setDataAndType(FileProvider.getUriForFile(DownloadActivity.this,
                        "com.vellatra.browser.provider", new File(model.getFileUrl())), intent.getType());
                // This lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("Download");
        receiver = new DownloadReceiver();
        // The receiver is registered here and stays registered through pause and resume until
        // onDestroy.
        registerReceiver(receiver, filter);
    }

    /**
     * 下载状态
     */
    private void initData() {
        // The label's text selects the action: a "暂停" label (shown while progressing) pauses, "继续"
        // resumes, and both "等待" and "重试" restart. Any other text is ignored.
        tvState.setOnClickListener(v -> {
            if (url != null) {
                switch (tvState.getText().toString()) {
                    case "暂停":
                        DownloadManger.getInstance(getApplicationContext()).pause(url);
                        break;
                    case "继续":
                        DownloadManger.getInstance(getApplicationContext()).resume(url);
                        break;
                    case "等待":
                        DownloadManger.getInstance(getApplicationContext()).restart(url);
                        break;
                    case "重试":
                        DownloadManger.getInstance(getApplicationContext()).restart(url);
                        break;
                }
            }
        });
    }


    /**
     * 通知下载状态
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces url, so the state button always acts on the latest download
            // reported.
            String state = intent.getStringExtra("state");
            url = intent.getStringExtra("url");
            switch (state) {
                case "start": //开始下载
                    tvSize.setVisibility(View.VISIBLE);
                    tvState.setVisibility(View.VISIBLE);
                    tvRate.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // After "start" the label reads "等待", so a tap calls restart.
                    tvState.setText("等待");
                    break;
                // The wait and pause states share this branch and offer resume.
                case "wait": //等待
                case "pause": //暂停
                    tvSize.setVisibility(View.VISIBLE);
                    tvState.setVisibility(View.VISIBLE);
                    tvRate.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    tvState.setText("继续");
                    break;
                case "progress": //下载进度
                    tvSize.setVisibility(View.VISIBLE);
                    tvState.setVisibility(View.VISIBLE);
                    tvRate.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    tvState.setText("暂停");
                    // The float progress is truncated, so 42.7 shows as 42 on the bar.
                    progressBar.setProgress((int) intent.getFloatExtra("progress", 0));
                    break;
                case "error": //下载错误
                    tvSize.setVisibility(View.VISIBLE);
                    tvState.setVisibility(View.VISIBLE);
                    tvRate.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    tvState.setText("重试");
                    break;
                // Any unlisted state, including completion, hides the strip and reloads the list.
                default: //下载完成
                    tvSize.setVisibility(View.GONE);
                    tvState.setVisibility(View.GONE);
                    tvRate.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    if (info != null) {
                        // The list is cleared and refilled in place rather than replaced, so the
                        // adapter's reference stays valid.
                        list.clear();
                        if (info.hasData()) {
                            list.addAll(info.getDownload());
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

}
