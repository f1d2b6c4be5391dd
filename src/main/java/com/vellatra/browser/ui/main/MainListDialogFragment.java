/*
 * Shows the browser menu as a bottom sheet, where each row starts an activity (login, downloads,
 * settings), shares the current URL, or sends a numeric code to a Listener. That Listener is the
 * parent fragment if there is one, otherwise the host context; every click then dismisses the
 * sheet. The four toggle setters may be called before the view exists: they store the flag and
 * repaint only when views are bound, and onCreateView applies the stored flags. Sharing does
 * nothing until setUrl has supplied a URL.
 */
package com.vellatra.browser.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellatra.browser.R;
import com.vellatra.browser.ui.download.DownloadActivity;
import com.vellatra.browser.ui.login.LoginActivity;
import com.vellatra.browser.ui.setting.SettingActivity;

import java.io.File;

public class MainListDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    private LinearLayout lyLogin, lyCollect, lyDownload, lyHistory, lyNight, lyRefresh, lySetting, lyShare, lyImage, lyNo, lyExit;
    private ImageView ivAvatar, ivCollect, ivNight, ivImage, ivNo;
    private TextView tvName, tvCollect, tvNight;
    private String url;
    /**
     * Kept on the instance so states set before onCreateView are still applied.
     */
    private boolean isImage = false, isRecord = false, isNight = false, isCollect = false;
    public static MainListDialogFragment newInstance() {
        MainListDialogFragment fragment = new MainListDialogFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_menu, container, false);
        lyLogin = view.findViewById(R.id.lyDialog_login);
        lyCollect = view.findViewById(R.id.lyDialog_collect);
        lyDownload = view.findViewById(R.id.lyDialog_download);
        lyHistory = view.findViewById(R.id.lyDialog_history);
        lyNight = view.findViewById(R.id.lyDialog_night);
        lyRefresh = view.findViewById(R.id.lyDialog_refresh);
        lySetting = view.findViewById(R.id.lyDialog_setting);
        lyShare = view.findViewById(R.id.lyDialog_share);
        lyImage = view.findViewById(R.id.lyDialog_image);
        lyNo = view.findViewById(R.id.lyDialog_no);
        lyExit = view.findViewById(R.id.lyDialog_exit);

        ivAvatar = view.findViewById(R.id.ivDialog_avatar);
        ivCollect = view.findViewById(R.id.ivDialog_collect);
        ivNight = view.findViewById(R.id.ivDialog_night);
        ivImage = view.findViewById(R.id.ivDialog_image);
        ivNo = view.findViewById(R.id.ivDialog_no);

        tvName = view.findViewById(R.id.tvDialog_name);
        tvCollect = view.findViewById(R.id.tvDialog_collect);
        tvNight = view.findViewById(R.id.tvDialog_night);

        // Applies states that callers may have set before the view was created.
        setCollect(isCollect);
        setNight(isNight);
        setNo(isRecord);
        setImage(isImage);

        onClickListener();
        return  view;
    }

    /**
     * When true the icon is tinted black, when false light grey (Lollipop and later only); the row
     * is also disabled, so it stops delivering clicks.
     */
    public void setCollect(boolean state) {
        isCollect = state;
        // View fields are null before onCreateView, so only the flag is stored then; the other two
        // collect views are assumed bound alongside the icon.
        if (ivCollect != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (state) {
                    ivCollect.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                } else {
                    ivCollect.setImageTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
                }
            }
            ivCollect.setEnabled(state);
            lyCollect.setEnabled(state);
            tvCollect.setEnabled(state);
        }
    }

    public void setNight(boolean state) {
        isNight = state;
        if (ivNight != null) {
            // When night is on, the brightness_1 icon and the day-mode label are shown; when off,
            // brightness_2 and the night-mode label.
            ivNight.setImageResource(state ? R.drawable.ic_brightness_1_black_24dp : R.drawable.ic_brightness_2_black_24dp);
            tvNight.setText(state ? "日间模式" : "夜间模式");
        }
    }

    public void setImage(boolean state) {
        isImage = state;
        if (ivImage != null) {
            Log.d("模式", "setImage: "+state);
            // Below Lollipop only the flag changes; otherwise true gets the highlight tint and
            // false black.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (state) {
                    ivImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3F68D2")));
                } else {
                    ivImage.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                }
        }
    }

    public void setNo(boolean state) {
        isRecord = state;
        // Same tinting rule as setImage, driven by isRecord.
        if (ivNo != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (state) {
                    ivNo.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3F68D2")));
                } else {
                    ivNo.setImageTintList(ColorStateList.valueOf(Color.BLACK));

                }
    }


    /**
     * The URL is read only by the share row.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    private void onClickListener() {
        lyLogin.setOnClickListener(this);
        lyCollect.setOnClickListener(this);
        lyDownload.setOnClickListener(this);
        lyHistory.setOnClickListener(this);
        lyNight.setOnClickListener(this);
        lyRefresh.setOnClickListener(this);
        lySetting.setOnClickListener(this);
        lyShare.setOnClickListener(this);
        lyImage.setOnClickListener(this);
        lyNo.setOnClickListener(this);
        lyExit.setOnClickListener(this);
    }

    private Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A nested sheet reports to its parent fragment, otherwise to the host; the cast throws
        // ClassCastException if that object is not a Listener.
        Fragment parent = getParentFragment();
        if (parent != null) {
            mListener = (Listener) parent;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so clicks arriving after detachment reach no old host.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Codes sent: collect 1, history 3, refresh 4, night 5, image 8, no-record 9, exit 10.
        // Login, download and settings open activities instead.
        switch (v.getId()) {
            case R.id.lyDialog_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.lyDialog_collect:
                if (mListener != null)
                    mListener.onMainClicked(1);
                break;
            case R.id.lyDialog_download:
                startActivity(new Intent(getActivity(), DownloadActivity.class));
                break;
            case R.id.lyDialog_history:
                if (mListener != null)
                    mListener.onMainClicked(3);
                break;
            case R.id.lyDialog_night:
                // Toggle rows flip and repaint their local flag before notifying, because the
                // listener receives only the code.
                isNight = !isNight;
                setNight(isNight);
                if (mListener != null)
                    mListener.onMainClicked(5);
                break;
            case R.id.lyDialog_refresh:
                if (mListener != null)
                    mListener.onMainClicked(4);
                break;
            case R.id.lyDialog_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.lyDialog_share:
                // Shares the URL as plain text with an empty subject and no image.
                if (url != null)
                    shareMsg(getActivity(), "分享", "", url, null);
                break;
            case R.id.lyDialog_image:
                isImage = !isImage;
                setImage(isImage);
                if (mListener != null)
                    mListener.onMainClicked(8);
                break;
            case R.id.lyDialog_no:
                isRecord = !isRecord;
                setNo(isRecord);
                if (mListener != null)
                    mListener.onMainClicked(9);
                break;
            case R.id.lyDialog_exit:
                if (mListener != null)
                    mListener.onMainClicked(10);
                break;
        }
        // Every click, including unmatched ids, closes the sheet.
        dismiss();
    }

    public interface Listener {
        void onMainClicked(int type);
    }

    /**
     * 系统分享
     *
     * @param context
     * @param msgTitle   分享标题
     * @param msgSubject 主题
     * @param msgText    分享文本内容
     * @param imgPath    图片地址 或 null
     */
    public void shareMsg(Context context, String msgTitle, String msgSubject, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
        } else {
            File f = new File(imgPath);
            if (f.exists() && f.isFile()) {
                intent.setType("image/*");
                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(context, "com.vellatra.browser.provider", f);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgSubject);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // NEW_TASK allows starting from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, msgTitle));
    }
}
