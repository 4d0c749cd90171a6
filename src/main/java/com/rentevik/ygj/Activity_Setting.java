/*
 * Shows a settings list for one section, lets the user flip row values, and tells a
 * caller-supplied delegate how many saves happened when the screen leaves. showMe stores the
 * delegate in a static field and passes the section name as an extra. onStart and onNewIntent read
 * that extra, and page_refresh rebuilds page_data from SQLiteFunction rows, putting separator rows
 * between groups. The adapter holds the same page_data list, so a refresh refills it in place and
 * only notifies. Item buttons flip a row's value and hand it to ItemClicked, which saves it and
 * counts the change; myExit or onStop then calls the delegate once per visit.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统设置
 *
 */

public class Activity_Setting  extends BaseActivity {
    /**
     * Static, so every instance shares it and each showMe call replaces it; it holds whatever
     * delegate the last caller passed.
     */
    static ISettingViewDelegate FDelegate = null;             //代理
    /**
     * Section key read from the "currentSections" extra; it selects which rows page_refresh loads
     * and which rows option 102 resets.
     */
    String FCurrentSections = "";                             //当前section
    MyThemeCls myThemeCls;
    int ScreenStyle = 0;                                    //是否XLarge模式

    /**
     * Guards the delegate so it fires once per visit (onStart clears it). myExit calls it and then
     * finish() leads to onStop, which would call it again.
     */
    boolean delegateRuned = false;

    LinearLayout page_title = null;
    ImageView page_title_backbtn = null;
    ImageView page_title_refreshbtn = null;

    ListView page_mid_listView;
    page_ListAdapter page_adapter;
    /**
     * Created once in SetMyView and afterwards only cleared and refilled; the adapter keeps a
     * reference to this exact list, so assigning a new list here would leave the adapter showing
     * the old one.
     */
    List<CommonCls.TKeyValue> page_data;
    /**
     * Counts successful saves and resets and is passed to the delegate; neither page_refresh nor
     * onStart clears it, so it keeps growing for the life of this instance.
     */
    int page_datachanged = 0;
    SwipeRefreshLayout page_mSwipeLayout;

    /**
     * With REORDER_TO_FRONT a running instance is reused and gets the new sections through
     * onNewIntent; the delegate is stored before the start, so it is already set when the screen
     * reports back.
     */
    public static void showMe(Context context, ISettingViewDelegate vDelegate, String sections) {
        //显示对话框
        FDelegate = vDelegate;
        Intent intent = new Intent(context, Activity_Setting.class);
        intent.putExtra("currentSections", sections);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThemeCls = new MyThemeCls(this);
        // Must run before onStart calls page_refresh, because page_refresh uses page_adapter and
        // page_mSwipeLayout, which are created here.
        SetMyView();     //设置主窗口样式
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later showMe brings this instance to the front. A stopped screen is started before
        // this, so its sections are read again here.
        setIntent(intent);
        FCurrentSections = intent.getStringExtra("currentSections");
        page_refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each visit reports to the delegate once more, also to a new showMe caller's delegate.
        delegateRuned = false;

        Intent intent = getIntent();
        FCurrentSections = intent.getStringExtra("currentSections");

        page_refresh();
    }

    @Override
    protected void onStop() {
        runFDelegate();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        // Only the first press of a held back key exits; repeat events are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0 ) { //返回键，直接退出
            myExit();
        }
        return false;
    }

    /**
     * delegateRuned stops the delegate from being told twice when myExit and then onStop both run
     * during one visit.
     */
    private void runFDelegate() {
        if (FDelegate != null && !delegateRuned) {
            FDelegate.mySettingViewDone(page_datachanged); //执行代理事件
            delegateRuned = true;
        }
    }

    protected void myExit(){
        runFDelegate();
        finish();
    }

    /**
     *设置主界面样式
     */
    protected void SetMyView() {
        //activity_setting
        int layoutid;
        // ScreenStyle 0 to 2 picks the normal layout; 3 and above pick the xlarge one.
        if (myThemeCls.ScreenStyle < 4 && myThemeCls.ScreenStyle < 3)
            layoutid = R.layout.activity_setting;
        else
            layoutid = R.layout.activity_setting_xlarge;

        ViewGroup parentView =(ViewGroup) getLayoutInflater().inflate(layoutid,null);
        setContentView(parentView);

        page_title =(LinearLayout) parentView.findViewById(R.id.top_title);   //   标题栏

        // When the theme asks for it, the status bar height is added as top padding so the tinted
        // status bar shows above the title content.
        if (myThemeCls.setstatusneed == 1) {
            page_title.setPadding(0, myThemeCls.statusHeight, 0,0);  //      设置高度，便于显示状态条颜色
        }
        page_title_backbtn  =(ImageView) parentView.findViewById(R.id.title_backbtn); //返回按钮
        page_title_refreshbtn  =(ImageView) parentView.findViewById(R.id.title_refreshbtn); //刷新按钮

        // Both buttons share one listener class that dispatches on the view id.
        page_title_backbtn.setOnClickListener(new page_btn_onclick());
        page_title_refreshbtn.setOnClickListener(new page_btn_onclick());


        // These null checks keep an existing list view or data list if SetMyView runs again; the
        // adapter is always rebuilt over page_data.
        if (page_mid_listView == null) {
            page_mid_listView = (ListView) parentView.findViewById(R.id.mid_listview);
        }
        if (page_data == null) {
            page_data = new ArrayList<>();
        }
        page_adapter = new page_ListAdapter(this, page_data);
        page_mid_listView.setAdapter(page_adapter);        //设置显示数据
        page_mid_listView.setOnItemClickListener(page_onItemClickListener);

        page_mSwipeLayout = parentView.findViewById(R.id.swipe_refresh);
        page_mSwipeLayout.setOnRefreshListener(new page_RefreshListener());
        page_mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

    }

    private void page_refresh() {
        //列表加载刷新
        //1.获取参数列表

        if (page_data == null)
            page_data = new ArrayList<>();
        page_data.clear();   //先清空

        // The same separator object is added at every break; getView draws rows whose style is -1
        // as a divider line.
        CommonCls.TKeyValue tempItem = new CommonCls.TKeyValue("action_clearlocalstorage","0","",-1,-1);

        List<CommonCls.TKeyValue> rows = SQLiteFunction.commonSetting_GetItems(FCurrentSections);
        // Example: rows with flags 3, 3, 4 give row, row, separator, row, separator. A separator
        // goes wherever the flag changes from one row to the next, and one always closes the list,
        // so an empty section shows a single separator.
        for (int i = 0; i < rows.size();i++) {
            CommonCls.TKeyValue row = rows.get(i);
            //更换group
            if (i > 0) {
                if (rows.get(i-1).flag != row.flag)
                    page_data.add(tempItem);
            }
            page_data.add(row);
        }
        page_data.add(tempItem);

        // Notifying after the rebuild redraws the list; stopping the spinner here also ends a
        // pull-to-refresh started by page_RefreshListener.
        page_adapter.notifyDataSetChanged();
        page_mSwipeLayout.setRefreshing(false);  //停止刷新
        CommonInfo.RefreshCommonSetting();  //重置数据结构内容
    }

    /**
     * Called for a row tapped in the list (flag above 100) or from a row's toggle button after its
     * value was flipped. Flags 0, 3 and 4 save row.keyValue under the row's flag and key name, and
     * the change counts only if the save reports success.
     */
    private void ItemClicked(CommonCls.TKeyValue row) {
        //1.单项点击事件逻辑代码处理
        if (row == null) return;

        switch (row.flag) {
            // -0 is the same int as 0 in Java.
            case -0:
                if (SQLiteFunction.commonSetting_SetItemValue(String.valueOf(row.flag),row.keyName,row.keyValue)) {
                    page_datachanged++;
                    CommonInfo.RefreshCommonSetting();  //重置数据结构内容
                }
                break;

            case 3:       //判断选项
            case 4:
                if (SQLiteFunction.commonSetting_SetItemValue(String.valueOf(row.flag),row.keyName,row.keyValue)) {
                    page_datachanged++;
                    CommonInfo.RefreshCommonSetting();  //重置数据结构内容
                }
                break;

            // Option 101 only shows a message; nothing is cleared here.
            case 101:   //清空数据
                Toast.makeText(Activity_Setting.this, getResources().getString(R.string.text_settingtip8),Toast.LENGTH_SHORT).show();
                break;

            case 102:   //恢复默认设置
                // Restores the section's defaults, then reloads the list so the switches show the
                // restored values; if the reset fails nothing changes and no message appears.
                if (SQLiteFunction.commonSetting_ResetItems(FCurrentSections)) {
                    page_datachanged++;
                    page_refresh();  //再刷新一次
                    Toast.makeText(Activity_Setting.this, getResources().getString(R.string.text_settingtip9), Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    //=====================================自定义事件部分=========================
    /**
     * 点击ListItem响应事件
     */
    private AdapterView.OnItemClickListener page_onItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // position indexes page_data directly, because the adapter wraps that same list.
            CommonCls.TKeyValue  row = page_data.get(position);
            //item点击，只处理单项
            if (row.flag > 100) {
                ItemClicked(row);
            }
        }
    };

    /*********************************RefreshListener**********************/
    class page_RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
        @Override
        public void onRefresh(){                          //下拉刷新
            page_refresh();
        }
    }

    /*********************************按钮事件*****************************/
    class page_btn_onclick implements View.OnClickListener{
        @Override
        public void onClick(View v){
            switch (v.getId()) {
                case R.id.title_refreshbtn:   //刷新按钮
                    page_refresh();
                    break;

                case R.id.title_backbtn:
                    myExit();
                    break;

                default:
                    break;
            }
        }
    }

    class page_itembtn_onclick implements View.OnClickListener{   // item单项里的按钮
        @Override
        public void onClick(View v){
            // The tag holds the row position that getView set on this button.
            int pos = (int) v.getTag();
            CommonCls.TKeyValue  row = page_data.get(pos);

            //执行翻转操作
            row.keyValue = row.keyValue.equals("0") ? "1" : "0";
            page_adapter.notifyDataSetChanged();

            //调用代码处理
            ItemClicked(row);
        }
    }

    /*************************************ListAdapter*****************************/
    class page_ListAdapter extends BaseAdapter {             //page_data
        private Activity context;
        private List<CommonCls.TKeyValue>  list;

        public page_ListAdapter(Activity context, List<CommonCls.TKeyValue>  list){
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount(){
            return list.size();
        }
        @Override
        public Object getItem(int position){
            return list.get(position);
        }
        @Override
        public long getItemId(int position){
            return position;
        }

        /**
         * Inflates a new row view on each call rather than reusing convertView. Rows with style -1
         * become a divider with the subtitle hidden; every other style uses the setting item
         * layout, filled by the inner switch.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            CommonCls.TKeyValue row = list.get(position);

            View view = null;
            try {
                //添加分隔线
                switch (row.style) {
                    case -1:
                        //linearLayout_separator
                        view = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.common_list_subtitle_xlarge : R.layout.common_list_subtitle,null);
                        View subSeparator = view.findViewById(R.id.list_text_subsepar);
                        TextView subTitle = (TextView) view.findViewById(R.id.list_text_subtitle);

                        subSeparator.setVisibility(View.VISIBLE);
                        subTitle.setVisibility(View.GONE);
                        break;

                    default:
                        view = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.activity_setting_item_xlarge : R.layout.activity_setting_item,null);
                        ImageView item_img  = (ImageView) view.findViewById(R.id.list_ico);
                        TextView item_text = (TextView) view.findViewById(R.id.list_text);
                        ImageView item_btn = (ImageView) view.findViewById(R.id.list_button);

                        switch (row.style) {
                            // Style 4 is a switch. Its text comes from keyValue2, and the image is
                            // switchon only when CommonFunction.ObjectToIntDef(keyValue, 0) gives
                            // 1. The icon is chosen by key name and stays as the layout default
                            // for other keys.
                            case 4:   //开关
                                item_text.setText(row.keyValue2);      //文字
                                item_btn.setImageResource(CommonFunction.ObjectToIntDef(row.keyValue,0) == 1 ? R.drawable.switchon : R.drawable.switchoff);    //'切换按钮
                                item_btn.setTag(position);
                                item_btn.setOnClickListener(new page_itembtn_onclick());

                                switch (row.keyName) {
                                    case "scanWithSound":
                                        item_img.setImageResource(R.drawable.sound);
                                        break;
                                    case "scanWithVibrate":
                                        item_img.setImageResource(R.drawable.vibrations);
                                        break;
                                    case "scanTouchToContinue":
                                        item_img.setImageResource(R.drawable.icopress);
                                        break;
                                }
                                break;
                            // Style 5 shows an arrow button that uses the same toggle listener as
                            // style 4.
                            case 5:   //多选,单选,
                                item_img.setImageResource(R.drawable.icocloseall);
                                item_text.setText(row.keyValue2);
                                item_btn.setImageResource(R.drawable.toright);

                                item_btn.setTag(position);
                                item_btn.setOnClickListener(new page_itembtn_onclick());
                                break;

                            // Style 10 shows only centred blue text, with the icon and button
                            // hidden.
                            case 10:
                                item_img.setVisibility(View.GONE);
                                item_text.setText(row.keyValue2);      //文字
                                item_btn.setVisibility(View.GONE);

                                item_text.setPadding(0,20,0,20);
                                item_text.setGravity(Gravity.CENTER);
                                item_text.setTextColor(getResources().getColor(R.color.txt_myblue));

                                break;

                            // Any other style draws an empty row with the icon and button hidden.
                            default:
                                item_img.setVisibility(View.GONE);
                                item_text.setText("");
                                item_btn.setVisibility(View.GONE);
                                break;
                        }

                }

            }
            catch (Exception ex) {
                // Errors while inflating or filling are printed, and the method returns whatever
                // view was built so far, which can be null.
                ex.printStackTrace();
            }

            return view;
        }
    }
}
