package com.vellatra.browser.ui.setting;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vellatra.browser.R;
import com.vellatra.browser.base.BaseActivity;
import com.vellatra.browser.utils.SPUtil;

/**
 * 设置: the user agent ("Setting_table") and the search engine's url prefix
 * ("Setting_engine_url") that the browser reads.
 */
public class SettingActivity extends BaseActivity {

    private static final String[] AGENTS = {"Android", "Windows", "iPhone", "iPad"};
    private static final String[] ENGINES = {"百度", "搜狗", "必应", "谷歌"};
    private static final String[] ENGINE_URLS = {"http://www.baidu.com/s?wd=", "https://www.sogou.com/web?query=",
            "https://cn.bing.com/search?q=", "https://www.google.com/search?q="};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.ivSetting_back).setOnClickListener(v -> finish());
        addChoices(findViewById(R.id.rgSetting_agent), AGENTS, AGENTS, "Setting_table");
        addChoices(findViewById(R.id.rgSetting_engine), ENGINES, ENGINE_URLS, "Setting_engine_url");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_setting;
    }

    /**
     * One button a choice; the stored value (else the first) is checked, and a tap stores its
     * value under key.
     */
    private void addChoices(RadioGroup group, String[] names, String[] values, String key) {
        String current = SPUtil.get(this, key, values[0]);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setText(names[i]);
            group.addView(button);
            button.setChecked(values[i].equals(current));
            String value = values[i];
            button.setOnClickListener(v -> SPUtil.put(this, new String[]{key}, new String[]{value}));
        }
    }
}
