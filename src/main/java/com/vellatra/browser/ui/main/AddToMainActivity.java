/*
 * Lets the user add a shortcut entry to the main page in one of three ways: picking from built-in
 * category lists, typing a name and address, or opening the collect or history screen. A left list
 * of category labels drives a three-column grid. Tapping category n (n ≥ 1) shows pair n−1 of the
 * name and address tables, while index 0 reveals the custom panel instead. Tapping a grid cell or
 * confirming the input dialog builds a MainUrl stamped with today's date and passes it to
 * DesktopInfo.saveData. Both paths share one DesktopInfo, which is created on first use.
 */
package com.vellatra.browser.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;
import com.vellatra.browser.adapter.AddOneAdapter;
import com.vellatra.browser.adapter.AddTwoAdapter;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.listener.RecyclerViewClickListener;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.ui.collect.CollectActivity;
import com.vellatra.browser.utils.RegularUtils;

import java.util.Calendar;

public class AddToMainActivity extends AppCompatActivity implements View.OnClickListener {
    private AddOneAdapter oneAdapter;
    private AddTwoAdapter twoAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Two parallel tables: index 0 holds site names and index 1 their addresses, each grouped by
     * category minus one, so twoList[0][k][j] is the label for address twoList[1][k][j].
     */
    private String[][][] twoList;
    /**
     * Pair currently shown in the grid: twos[0] are names, twos[1] addresses at the same index. It
     * is replaced on category change and read directly by the grid click handler.
     */
    private String[][] twos;
    private String[] firstList;
    private LinearLayout lyOne;
    /**
     * Null until the first save, then reused by both the grid handler and the input dialog.
     */
    private DesktopInfo desktopInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_main);
        // On API 23 and above, dark status bar icons are drawn over white. On 21–22 the
        // light-status-bar flag does not exist, so the bar is made transparent with a stable
        // layout instead.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= 23) {
                decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
                getWindow().setStatusBarColor(Color.WHITE);//设置状态栏颜色
            }else {
                decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
        //Toolbar
        Toolbar toolbar =  findViewById(R.id.toolbar_add);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> AddToMainActivity.this.finish());
        RecyclerView rvOne = findViewById(R.id.rvAdd_one);
        RecyclerView rvTwo = findViewById(R.id.rvAdd_two);
        lyOne = findViewById(R.id.lyAdd_One);
        LinearLayout lyCollect = findViewById(R.id.lyAdd_collect);
        LinearLayout lyHistory = findViewById(R.id.lyAdd_history);
        LinearLayout lyInput = findViewById(R.id.lyAdd_input);
        // Must run before the adapters are built, because both adapters receive firstList and
        // twos, which stay null until initData fills them.
        initData();
        linearLayoutManager = new LinearLayoutManager(this);
        rvOne.setLayoutManager(linearLayoutManager);
        oneAdapter = new AddOneAdapter(this,firstList);
        rvOne.setAdapter(oneAdapter);
        rvOne.addOnItemTouchListener(new RecyclerViewClickListener(this, rvOne, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //移动到特定位置
                linearLayoutManager.scrollToPosition(position);
                oneAdapter.setIndex(position);
                // Position 0 is the custom entry and has no table, so every other position is
                // shifted down by one. For example, tapping position 3 shows table 2, and the last
                // of the eleven labels maps to table 9.
                if (position == 0){
                    //自定义
                    lyOne.setVisibility(View.VISIBLE);
                }else {
                    lyOne.setVisibility(View.GONE);
                    // The field itself must be reassigned, not only the adapter's list, because
                    // the grid click handler reads names and addresses from twos.
                    twos = new String[][]{twoList[0][position - 1], twoList[1][position - 1]};
                    twoAdapter.setList(twos);
                    twoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        rvTwo.setLayoutManager(new GridLayoutManager(this,3));
        // Starts with the first table's pair, which initData placed in twos before any category is
        // tapped.
        twoAdapter = new AddTwoAdapter(this,twos);
        rvTwo.setAdapter(twoAdapter);
        rvTwo.addOnItemTouchListener(new RecyclerViewClickListener(this, rvTwo, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(desktopInfo == null){
                    desktopInfo = new DesktopInfo(AddToMainActivity.this);
                }
                MainUrl mainUrl = new MainUrl();
                // The same position indexes both rows, so each name must sit at the same index as
                // its address or a cell would save a mismatched entry.
                mainUrl.setUrl(twos[1][position]);
                mainUrl.setText(twos[0][position]);
                mainUrl.setImage("");
                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, hence the +1. Fields are not zero-padded, so
                // month index 2 and day 5 give "Y-3-5".
                mainUrl.setDate(c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DATE));
                desktopInfo.saveData(mainUrl);
                Toast.makeText(AddToMainActivity.this,"添加成功",Toast.LENGTH_SHORT).show();
                // The screen closes after a single grid save.
                AddToMainActivity.this.finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        lyCollect.setOnClickListener(this);
        lyInput.setOnClickListener(this);
        lyHistory.setOnClickListener(this);
    }
    /**
     * Fills the fixed category data. firstList has eleven labels while each table in oneList has
     * ten groups, because label 0 is the custom panel and has no group.
     */
    private void initData(){
        firstList = new String[]{"自定义","热门","新闻","购物","视频","生活","社交","小说","科技","漫画","笑话"};
        String[][][] oneList = {
                {{"淘宝","天猫","新浪微博","京东","优酷","汽车之家","凤凰","腾讯视频","百姓网","爱奇艺","QQ空间","智联招聘","唯品会","网易","亚马逊","bilibili","乐视","虎扑"},
                        {"凤凰","腾讯新闻","虎扑","搜狐新闻","网易新闻","新华网","观察者","铁血网","中华网"},
                        {"淘宝","天猫","京东","聚美","苏宁","一号店","蘑菇街","聚划算","当当","拼多多"},
                        {"优酷","爱奇艺","腾讯视频","bilibili","虎牙","乐视","土豆网","芒果TV"},
                        {"58同城","汽车之家","赶集网","智联招聘","百姓网","携程","大众点评","去哪","房天下","安居客"},
                        {"新浪微博","QQ空间","知乎","豆瓣","百度贴吧","人人网","Twitter"},
                        {"起点","红袖添香","网易云阅读"},
                        {"中关村在线","天极网","虎嗅网","果壳"},
                        {"漫画之家","有妖气"},
                        {"不得姐","糗事百科","捧腹网"}
                        },
                {{"https://www.taobao.com/","https://www.tmall.com/","https://m.weibo.cn/?jumpfrom=wapv4&tip=1","https://www.jd.com/","https://www.youku.com/","https://m.autohome.com.cn/","http://i.ifeng.com/","http://m.v.qq.com/","http://shanghai.baixing.com/m/","http://m.iqiyi.com/","https://ui.ptlogin2.qq.com/","https://m.zhaopin.com/","https://viva.vip.com/","https://3g.163.com/touch/","https://www.amazon.cn/","https://m.bilibili.com/index.html","http://m.le.com/","https://m.hupu.com/nba"},
                        {"http://i.ifeng.com/","https://xw.qq.com/","https://m.hupu.com/nba","http://m.sohu.com/ch/8?pvid=000115_3w","http://3g.163.com/touch/news/","http://m.xinhuanet.com/","http://m.guancha.cn/","http://m.tiexue.net/","https://m.china.com/"},
                        {"https://www.taobao.com/","https://www.tmall.com/","https://sp.m.jd.com/","http://h5.jumei.com/?ref=mbaidusempp000071","https://m.suning.com/","https://m.yhd.com/","https://m.mogujie.com/","https://jhs.m.taobao.com/m/index.htm","http://touch.m.dangdang.com/","http://www.pinduoduo.com/"},
                        {"http://www.youku.com/","https://www.iqiyi.com/","https://v.qq.com/","https://m.bilibili.com/index.html","https://m.huya.com/","http://m.le.com/","http://www.tudou.com/","https://m.mgtv.com/channel/home/"},
                        {"https://sh.58.com/","https://m.autohome.com.cn/","https://3g.ganji.com/?wapadprurl2=adurl","https://m.zhaopin.com/","http://shanghai.baixing.com/m/","http://m.ctrip.com/html5/?","https://m.dianping.com/","https://touch.qunar.com/","https://m.fang.com/","https://m.anjuke.com/"},
                        {"https://m.weibo.cn/?jumpfrom=wapv4&tip=1","https://ui.ptlogin2.qq.com/","https://www.zhihu.com/","https://m.douban.com/","https://tieba.baidu.com/","http://3g.renren.com/","https://twitter.com/"},
                        {"https://www.qidian.com/","https://m.hongxiu.com/","http://m.yuedu.163.com/"},
                        {"https://m.zol.com.cn/?via=index","http://wap.yesky.com/","https://m.huxiu.com/","https://m.guokr.com/scientific/"},
                        {"https://news.dmzj.com/","http://www.u17.com/"},
                        {"http://gsllq-w.ten.budejie.com/","https://www.qiushibaike.com/","https://m.pengfu.com/"}
                }};
        twoList = oneList;
        // Defaults the grid to group 0 so it has content before any category is tapped.
        twos = new String[][]{oneList[0][0], oneList[1][0]};
    }
    @Override
    public void onClick(View view) {
        Intent intent;
        // Only the three layouts registered in onCreate reach here. Any other id falls through the
        // switch and does nothing.
        switch (view.getId()){
            case R.id.lyAdd_collect://收藏
                intent = new Intent(this, CollectActivity.class);
                // CollectActivity receives the mode it should open in through the "type" extra,
                // set to either addCollect or addHistory.
                intent.putExtra("type","addCollect");
                startActivity(intent);
                break;
            case R.id.lyAdd_history://历史
                intent = new Intent(this, CollectActivity.class);
                intent.putExtra("type","addHistory");
                startActivity(intent);
                break;
            case R.id.lyAdd_input:
                showAddMainList();
                break;
        }
    }
    /**
     * Saves an entry only when the name field has at least two characters and RegularUtils.isURL
     * accepts the address. Otherwise a toast asks for whichever part failed, and nothing is
     * stored.
     */
    private void showAddMainList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("添加收藏");
        // lyOne is used only to supply layout parameters. Because attachToRoot is false, the view
        // is not added to lyOne and can be handed to the dialog.
        View linkView = LayoutInflater.from(this).inflate(R.layout.view_edit, lyOne, false);
        builder.setView(linkView);
        EditText vEdit = linkView.findViewById(R.id.vEdit);
        EditText vEdit_u = linkView.findViewById(R.id.vEdit_u);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            // The check is length > 1, so a one-character name is rejected the same way as an
            // empty one.
            if (vEdit.getText().length() > 1){
                if(RegularUtils.isURL(vEdit_u.getText().toString())){
                    if(desktopInfo == null){
                        desktopInfo = new DesktopInfo(this);
                    }
                    MainUrl mainUrl = new MainUrl();
                    mainUrl.setUrl(vEdit_u.getText().toString());
                    mainUrl.setText(vEdit.getText().toString());
                    mainUrl.setImage("");
                    Calendar c = Calendar.getInstance();
                    mainUrl.setDate(c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DATE));
                    // Unlike the grid path, the activity is not finished here, so it stays open
                    // after this save.
                    desktopInfo.saveData(mainUrl);
                    Toast.makeText(this,"添加成功",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this,"请输入完整的网址",Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this,"请输入名称",Toast.LENGTH_SHORT).show();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

}
