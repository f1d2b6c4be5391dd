/*
 * Shows a bottom sheet of four tabbed pages of site shortcuts, each page a two-column grid built
 * from one of the name-plus-URL string arrays. The pager adapter creates a RecyclerView for each
 * page, with the matching array and a touch listener. The grid adapter splits each string into a
 * title and either a logo or a letter tile. Tapping a cell cuts the URL out of the same string and
 * passes it to the CallBack, which must be set with setCallBack before the tap for anything to
 * happen.
 */
package com.vellatra.browser.ui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.vellatra.browser.R
import com.vellatra.browser.listener.OnItemClickListener
import com.vellatra.browser.listener.RecyclerViewClickListener
import com.vellatra.browser.utils.LogoUtil

class RemindDialogFragment : BottomSheetDialogFragment(){
    // Each entry is a site name followed directly by its URL
    private val list1 = arrayOf("搜狐https://m.sohu.com/", "新浪https://sina.cn/", "网易https://3g.163.com/touch/", "凤凰http://i.ifeng.com/", "腾讯https://news.qq.com/")
    private val list2 = arrayOf("淘宝https://www.taobao.com/", "天猫https://jx.tmall.com/", "苏宁https://m.suning.com/", "拼多多http://www.pinduoduo.com/", "聚美http://h5.jumei.com/?ref=mbaidusempp000071")
    private val list3 = arrayOf("搜狐https://m.sohu.com/", "新华http://m.xinhuanet.com/", "凤凰http://i.ifeng.com/", "头条http://m.xhll8.com/", "携程http://m.ctrip.com/html5/", "观察者http://m.guancha.cn/")
    private val list4 = arrayOf("优酷http://www.youku.com/", "爱奇艺http://m.iqiyi.com/", "bilibilihttps://m.bilibili.com/index.html", "虎牙https://m.huya.com/", "芒果https://m.mgtv.com/channel/home/")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_remind_dialog, container, false)
    }

    /**
     * Stays null until setCallBack is called, and taps made while it is null do nothing.
     */
    private var callBack: CallBack? = null

    fun setCallBack(callBack: CallBack) {
        this.callBack = callBack
    }

    interface CallBack{
        fun onTouch(url: String)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Linking the tabs to the pager first lets the tabs take their labels from getPageTitle
        // once the adapter is set below.
        requireView().findViewById<TabLayout>(R.id.tabRemind).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vpRemind))
        // Four titles give four pages, and their order must match the position-to-array choice in
        // instantiateItem.
        val titles = arrayOf("新闻", "购物", "生活", "视频")
        val adapter = ListAdapter(activity!!, titles)
        requireView().findViewById<ViewPager>(R.id.vpRemind).adapter = adapter
        requireView().findViewById<ViewPager>(R.id.vpRemind).currentItem = 0
    }

    inner class ListAdapter(val context: Context, val mTitles: Array<String>): PagerAdapter(){
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so a page matches only when
            // it is that same view.
            return view == obj
        }

        override fun getCount(): Int {
            return mTitles.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = RecyclerView(context)
            view.layoutManager = GridLayoutManager(context, 2)
            // Positions 0 to 2 map to list1 to list3, and position 3 or anything higher falls to
            // list4.
            val sites = when(position){
                0 -> list1
                1 -> list2
                2 -> list3
                else -> list4
            }
            view.adapter = RemindAdapter(context, sites)
            view.addOnItemTouchListener(RecyclerViewClickListener(context, view, object: OnItemClickListener{
                override fun onItemClick(view: View, position: Int) {
                    if(callBack != null){
                        val i = sites[position].indexOf('h')
                        callBack?.onTouch(sites[position].substring(i))
                    }
                }
                override fun onItemLongClick(view: View, position: Int) {}
            }))
            container.addView(view)
            return view
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mTitles[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the same view that instantiateItem added to the container.
            container.removeView(obj as View)
        }
    }

    inner class RemindHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * Despite its name this is a TextView that shows either a logo background or a coloured
         * tile with one character.
         */
        val ivIcon: TextView = itemView.findViewById(R.id.ivLayout_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tvLayout_title)
        val tvContent: TextView = itemView.findViewById(R.id.tvLayout_content)
    }

    inner class RemindAdapter(val context: Context, val list: Array<String>): RecyclerView.Adapter<RemindHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemindHolder {
            return RemindHolder(LayoutInflater.from(context).inflate(R.layout.layout_remind_item, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: RemindHolder, position: Int) {
            var s = list[position]
            // A leading "[" dims the title to grey, and every other entry gets the darker text
            // colour.
            if(s.substring(0, 1) == "["){
                holder.tvTitle.setTextColor(Color.parseColor("#888888"))
            }else{
                holder.tvTitle.setTextColor(Color.parseColor("#333333"))
            }
            var  i = s.indexOf('h')
            if(i>0) s = s.substring(0, i)
            holder.tvTitle.text = s
            val logo = LogoUtil.getLogo(s)
            // A logo id of zero means LogoUtil has no icon for this name, so a coloured tile
            // showing the first character is drawn instead.
            if(logo == 0){
                // For a title starting with a CJK ideograph, the tile colour comes from the first
                // character of LogoUtil.getAlphabet's result rather than from the ideograph
                // itself.
                val name = if(Regex("[\\u4e00-\\u9fa5]+").matches(s.substring(0, 1))){
                    LogoUtil.getAlphabet(s)
                }else{
                    s
                }
                holder.ivIcon.setBackgroundResource(LogoUtil.getLogoColor(name[0]))
                holder.ivIcon.text = s.substring(0, 1)
            }else{
                holder.ivIcon.setBackgroundResource(logo)
                // Clears any character left from a recycled holder so it does not cover the logo.
                holder.ivIcon.text = ""
            }
        }

    }

}
