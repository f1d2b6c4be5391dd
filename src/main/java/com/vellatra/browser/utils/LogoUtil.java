/*
 * Maps display data to resource ids. getAlphabet takes the first character of a string and
 * converts it to lowercase toneless pinyin with pinyin4j, then keeps only its first letter,
 * falling back to "a". That lowercase letter is the kind of key getLogoColor accepts: it buckets
 * characters into five circle drawables. getLogo looks up an icon by exact site-name match,
 * getLogoNumber maps a page position to a numbered icon, and getWeatherLogo maps integer codes to
 * weather icons.
 */
package com.vellatra.browser.utils;

import com.vellatra.browser.R;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class LogoUtil {
    /**
     * Example: a source starting with 中 gives the reading "zhong" and returns "z". A source
     * starting with a Latin letter or a digit gets no pinyin array and returns "a", not its own
     * first letter.
     */
    public static String getAlphabet(String source) {
        String pinyin = null;
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);//输出小写
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);//不带声调

        try {
            // An empty source throws StringIndexOutOfBoundsException and a null source throws
            // NullPointerException; only the pinyin format exception is caught.
            char c = source.charAt(0);
            String[] strings = PinyinHelper.toHanyuPinyinStringArray(c, format);//只取一个字转化，不处理多音字
            // 非汉字时返回null
            if (strings != null && strings.length > 0)
                pinyin = strings[0];
        } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
            // If this is thrown, pinyin stays null and the method returns "a".
            badHanyuPinyinOutputFormatCombination.printStackTrace();
        }

        if (pinyin != null)
            pinyin = pinyin.substring(0, 1);
        else
            pinyin = "a";
        return pinyin;
    }

    /**
     * Matches by String.equals, so the match is case-sensitive and exact, and a null name throws
     * NullPointerException. Several aliases return the same icon. Unknown names return 0, which is
     * not a valid resource id, so callers can test for it.
     */
    public static int getLogo(String name) {

        switch (name) {
            case "网易": {
                return R.mipmap.icon_163;
            }
            case "淘宝": {
                return R.mipmap.icon_tb;
            }
            case "新浪": {
                return R.mipmap.icon_sina;
            }
            case "新浪微博": {
                return R.mipmap.icon_sina;
            }
            case "天猫": {
                return R.mipmap.icon_tmall;
            }
            case "京东": {
                return R.mipmap.icon_jd;
            }
            case "腾讯视频": {
                return R.mipmap.icon_vqq;
            }
            case "腾讯": {
                return R.mipmap.icon_vqq;
            }
            case "优酷": {
                return R.mipmap.icon_yk;
            }
            case "爱奇艺": {
                return R.mipmap.icon_iqiyi;
            }
            case "bilibili": {
                return R.mipmap.icon_bilibili;
            }
            case "百姓网": {
                return R.mipmap.icon_bx;
            }
            case "QQ空间": {
                return R.mipmap.icon_qzone;
            }
            case "汽车之家": {
                return R.mipmap.icon_autohome;
            }
            case "凤凰": {
                return R.mipmap.icon_ifeng;
            }
            case "苏宁": {
                return R.mipmap.icon_sn;
            }
            case "智联": {
                return R.mipmap.icon_zl;
            }
            case "智联招聘": {
                return R.mipmap.icon_zl;
            }
            case "聚划算": {
                return R.mipmap.icon_ju;
            }
            case "唯品会": {
                return R.mipmap.icon_vips;
            }
            case "亚马逊": {
                return R.mipmap.icon_amazon;
            }
            case "乐视": {
                return R.mipmap.icon_le;
            }
            case "虎扑": {
                return R.mipmap.icon_hupu;
            }
            case "腾讯新闻": {
                return R.mipmap.icon_newsqq;
            }
            case "搜狐新闻": {
                return R.mipmap.icon_newsh;
            }
            case "网易新闻": {
                return R.mipmap.icon_news163;
            }
            case "新华网": {
                return R.mipmap.icon_xinhua;
            }
            case "观察者": {
                return R.mipmap.icon_gc;
            }
            case "铁血网": {
                return R.mipmap.icon_tx;
            }
            case "中华网": {
                return R.mipmap.icon_cn;
            }
            case "聚美": {
                return R.mipmap.icon_jumei;
            }
            case "聚美优品": {
                return R.mipmap.icon_jumei;
            }
            case "一号店": {
                return R.mipmap.icon_yhd;
            }
            case "蘑菇街": {
                return R.mipmap.icon_mocu;
            }
            case "当当": {
                return R.mipmap.icon_dd;
            }
            case "虎牙": {
                return R.mipmap.icon_huya;
            }
            case "土豆网": {
                return R.mipmap.icon_tudou;
            }
            case "芒果": {
                return R.mipmap.icon_mg;
            }
            case "芒果TV": {
                return R.mipmap.icon_mg;
            }
            case "58同城": {
                return R.mipmap.icon_58;
            }
            case "赶集网": {
                return R.mipmap.icon_gj;
            }
            case "大众点评": {
                return R.mipmap.icon_dp;
            }
            case "携程": {
                return R.mipmap.icon_ctrip;
            }
            case "去哪": {
                return R.mipmap.icon_qunar;
            }
            case "房天下": {
                return R.mipmap.icon_fang;
            }
            case "安居客": {
                return R.mipmap.icon_anjuke;
            }
            case "知乎": {
                return R.mipmap.icon_zhihu;
            }
            case "豆瓣": {
                return R.mipmap.icon_douban;
            }
            case "百度贴吧": {
                return R.mipmap.icon_tieba;
            }
            case "人人网": {
                return R.mipmap.icon_renren;
            }
            case "Twitter": {
                return R.mipmap.icon_twitter;
            }
            case "起点": {
                return R.mipmap.icon_qidian;
            }
            case "红袖添香": {
                return R.mipmap.icon_hongxiu;
            }
            case "网易云阅读": {
                return R.mipmap.icon_yuedu;
            }
            case "中关村在线": {
                return R.mipmap.icon_zol;
            }
            case "天极网": {
                return R.mipmap.icon_yesky;
            }
            case "虎嗅网": {
                return R.mipmap.icon_huxiu;
            }
            case "果壳": {
                return R.mipmap.icon_guokr;
            }
            // This Chinese name and the Latin-letter name above return the same icon.
            case "哔哩哔哩": {
                return R.mipmap.icon_bilibili;
            }
            case "漫画之家": {
                return R.mipmap.icon_donghua;
            }
            case "有妖气": {
                return R.mipmap.icon_u17;
            }
            case "不得姐": {
                return R.mipmap.icon_budejie;
            }
            case "百思不得姐": {
                return R.mipmap.icon_budejie;
            }
            case "糗事百科": {
                return R.mipmap.icon_qiushi;
            }
            case "捧腹网": {
                return R.mipmap.icon_pengfu;
            }
            // The word for "add" maps to icon_add, the one case here that does not name a site.
            case "添加": {
                return R.mipmap.icon_add;
            }
            // 0 means no icon was found; callers need their own fallback, such as a letter on a
            // colored circle.
            default:
                return 0;
        }
    }

    /**
     * Colors cycle every fifth letter: a=0, b=1 and so on, with 0 giving red, 1 green, 2 orange
     * and 3 blue, so 'e', 'j', 'o', 't' and 'y' give purple. Digits follow value mod 5 the same
     * way, so '5' and '0' give purple. Uppercase letters and all other characters also fall to
     * purple, so 'Z' differs from 'z'.
     */
    public static int getLogoColor(char firstLetter) {

        switch (firstLetter) {
            case '1':
            case '6':
            case 'a':
            case 'f':
            case 'k':
            case 'p':
            case 'u':
            case 'z':
                return R.drawable.shape_circle_red;
            case '2':
            case '7':
            case 'b':
            case 'g':
            case 'l':
            case 'q':
            case 'v':
                return R.drawable.shape_circle_green;
            case '3':
            case '8':
            case 'c':
            case 'h':
            case 'm':
            case 'r':
            case 'w':
                return R.drawable.shape_circle_orange;
            case '4':
            case '9':
            case 'd':
            case 'i':
            case 'n':
            case 's':
            case 'x':
                return R.drawable.shape_circle_blue;
            default:
                return R.drawable.shape_circle_pruple;

        }
    }

    /**
     * Positions 1 to 9 each get their own icon. Zero, negatives and anything above 9 return the
     * page-1 icon directly, the same as position 1.
     */
    public static int getLogoNumber(int showPosition) {

        int pageIcon = 0;
        switch (showPosition) {
            case 1:
                pageIcon = R.mipmap.home_icon_page1;
                break;
            case 2:
                pageIcon = R.mipmap.home_icon_page2;
                break;
            case 3:
                pageIcon = R.mipmap.home_icon_page3;
                break;
            case 4:
                pageIcon = R.mipmap.home_icon_page4;
                break;
            case 5:
                pageIcon = R.mipmap.home_icon_page5;
                break;
            case 6:
                pageIcon = R.mipmap.home_icon_page6;
                break;
            case 7:
                pageIcon = R.mipmap.home_icon_page7;
                break;
            case 8:
                pageIcon = R.mipmap.home_icon_page8;
                break;
            case 9:
                pageIcon = R.mipmap.home_icon_page9;
                break;
            default:
                return R.mipmap.home_icon_page1;
        }
        return pageIcon;
    }

    /**
     * Codes are grouped onto shared icons: rain for 10, 14, 15 and 19, hail for 12 and 20, and
     * moon for 1 and 3. Every code not listed, including 0, 2 and anything from 38 up, falls
     * through to sun.
     */
    public static int getWeatherLogo(int code) {
        int weatherLogo;
        switch (code) {
            case 3:
            case 1: {
                weatherLogo = R.mipmap.moon;
                break;
            }
            case 4:
            case 9: {
                weatherLogo = R.mipmap.cloud;
                break;
            }
            case 5: {
                weatherLogo = R.mipmap.cloud_sun;
                break;
            }
            case 6: {
                weatherLogo = R.mipmap.cloud_moon;
                break;
            }
            case 7: {
                weatherLogo = R.mipmap.cloud_wind_sun;
                break;
            }
            case 8: {
                weatherLogo = R.mipmap.cloud_wind_moon;
                break;
            }
            case 10:
            case 19: {
                weatherLogo = R.mipmap.rain;
                break;
            }
            case 11: {
                weatherLogo = R.mipmap.lightning_rain;
                break;
            }
            case 12: {
                weatherLogo = R.mipmap.hail;
                break;
            }
            case 13: {
                weatherLogo = R.mipmap.drizzle;
                break;
            }
            case 14:
            case 15: {
                weatherLogo = R.mipmap.rain;
                break;
            }
            case 16:
            case 17:
            case 18: {
                weatherLogo = R.mipmap.rain_alt;
                break;
            }
            case 20: {
                weatherLogo = R.mipmap.hail;
                break;
            }
            case 21:
            case 22: {
                weatherLogo = R.mipmap.snow;
                break;
            }
            case 23:
            case 24:
            case 25: {
                weatherLogo = R.mipmap.snow_alt;
                break;
            }
            case 26:
            case 27:
            case 28:
            case 29: {
                weatherLogo = R.mipmap.hurricane;
                break;
            }
            case 30:
            case 31: {
                weatherLogo = R.mipmap.fog;
                break;
            }
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                weatherLogo = R.mipmap.wind;
                break;
            }
            default: {
                weatherLogo = R.mipmap.sun;
            }
        }

        return weatherLogo;
    }
}
