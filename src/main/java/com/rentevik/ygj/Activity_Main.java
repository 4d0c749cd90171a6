/*
 * Runs the main screen: a left drawer menu plus a set of web-page fragments, each identified by a
 * string key that is also its fragment tag. Pages are opened through toContentView, which records
 * or updates a TContentView in contentViews. toContentViewDoIt then shows the existing fragment or
 * adds a new Main_ContentView, sets currentView, and rebuilds the menu rows from contentViews.
 * myhandler carries login-expiry alerts, exits and reloads onto the main thread, while myAsyncTask
 * runs logout and avatar download in the background. When more than maxPage pages are tracked, the
 * oldest are hidden and dropped down to minPage, and currentView is persisted through
 * SQLiteFunction so the visible page can be restored.
 */
package com.rentevik.ygj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rentevik.ygj.CommonCls.TContentView;
import com.rentevik.ygj.CommonCls.TOuter;
import com.rentevik.ygj.CommonCls.TUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 应用程序Activity
 * <p/>
 */
@SuppressLint("NewApi")
public class Activity_Main extends FragmentActivity implements ISettingViewDelegate, IModalViewDelegate {
    /**
     * Theme helper created in onCreate; a ScreenStyle of 3 or above selects the xlarge variant of
     * every layout here, and getScaledSize converts design sizes such as 70 or 50 into pixels.
     */
    MyThemeCls myThemeCls;

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    /**
     * Drawer rows rebuilt by refreshMenuData; the adapter keeps a reference to this same list, so
     * it is cleared and refilled rather than replaced.
     */
    List<CommonCls.TKeyValue> menu_data;
    mListAdapter menu_adapter;

    /**
     * Container of the page fragments; moveContentFrame shifts its left margin while the drawer
     * slides.
     */
    FrameLayout content_Frame;

    /**
     * Message codes handled by myhandler; they let worker-thread callbacks and delayed timers
     * trigger UI work on the main thread.
     */
    static final int MSGEXITCODE = 1000; //退出顶层activity
    static final int MSGALERTEXITCODE = 1001; //警告框退出
    static final int MSGALERTSHOWCODE = 1002; //显示警告框
    static final int MSGRELOADPAGE = 1003; //重新加载页面

    /**
     * Created during field initialisation on the activity's thread, so handleMessage runs on the
     * main thread and may touch views and fragments.
     */
    Handler myhandler = new Handler() {
        @SuppressLint("DefaultLocale")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGALERTSHOWCODE: //显示警告框
                    try {
                        // msg.obj is expected to be the alert text; any other type throws a
                        // ClassCastException that is caught and only printed.
                        String alertMessage = (String) msg.obj;
                        doLoginTimeCheckAlert(alertMessage);
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                    break;
                // This case has no break, so after the dialog carried in msg.obj is dismissed,
                // control falls into MSGEXITCODE and myExit runs.
                case MSGALERTEXITCODE: //警告框退出
                    try {
                        Dialog logincheckDialog = (Dialog) msg.obj;
                        if (logincheckDialog != null) {
                            logincheckDialog.dismiss();
                        }
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                case MSGEXITCODE: //退出顶层activity
                    myExit();
                    break;
                case MSGRELOADPAGE: //重新加载页面
                    reloadPageDo();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is applied before super.onCreate so the activity starts in the last recorded
        // orientation.
        setRequestedOrientation(CommonInfo.sLastOrientation);
        super.onCreate(savedInstanceState);
        // Static reference through which other classes reach this activity.
        CommonInfo.activity_Main = this;
        myThemeCls = new MyThemeCls(this);
        CommonFunction.chgSoftInputMode(this, 1);
        // The layout chosen here must contain content_frame, drawer_layout and left_drawer, which
        // the following lines look up.
        setContentView(myThemeCls.ScreenStyle >= 4 || myThemeCls.ScreenStyle >= 3 ? R.layout.activity_main_xlarge : R.layout.activity_main);
        content_Frame = (FrameLayout) findViewById(R.id.content_frame);
        // Must run after setContentView, since it looks up the drawer and list views and reads
        // myThemeCls.
        initMainMenu();
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        // Opens the home page at startup with iAnim 0, so no custom transition animation is set.
        toHome(0, "");
        new UpdateManager(this).checkUpdate(0, 2000);  //查看新版本
        //取公众号二维码识别url
        CommonInfo.initWxQrcodeRegExs(); //初始化二维码url
        new sysParameters(this).GetWxQrcodeRegExs(); //取二维码url
        //用户已登录，启动后台心跳服务
        BackgroundService.serviceintent = new Intent(this, BackgroundService.class);
        startService(BackgroundService.serviceintent);
    }

    //安卓M运行时动态权限申请
    static final int REQUEST_CODE_DownApk = 2000; //下载APK
    static final int REQUEST_CODE_GrantExternalRW = 2001; //外部存储写权限
    public static final int REQUEST_CODE_ChkPermissions1 = 2002; //CODE_ChkPermissions1
    public static final int REQUEST_CODE_ChkPermissions2 = 2003; //CODE_ChkPermissions2

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResult_Done(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults are not inspected; each request code simply resumes its pending action,
        // which is left to decide what to do if permission is still missing.
        onActivityResult_Done(requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Resumes the action that requested permission or another activity, keyed only by requestCode;
     * unknown codes are ignored.
     */
    protected void onActivityResult_Done(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_DownApk: //下载APK
                UpdateManager updateManager = new UpdateManager(this);
                updateManager.showDownloadDialog(1);
                break;
            case REQUEST_CODE_GrantExternalRW: //外部存储写权限
                // Retries sharing the bitmap held in shareImageBmp once the storage permission
                // prompt returns.
                shareImageDoIt(); //分享图片
                break;
            case REQUEST_CODE_ChkPermissions1: //CODE_ChkPermissions1
                // The current page is found by the tag currentView; the cast assumes every
                // fragment in this manager is a Main_ContentView.
                Main_ContentView main_contentView = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
                if (main_contentView != null) {
                    main_contentView.checkPermissionDone(); //检查权限完成
                }
                break;
            case REQUEST_CODE_ChkPermissions2: //CODE_ChkPermissions2
                Main_ContentView main_contentView_chk2 = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
                if (main_contentView_chk2 != null) {
                    main_contentView_chk2.checkPermissionReturn(); //检查权限返回
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. On home it toggles the drawer instead of leaving. On
        // other pages the page fragment handles it, and if no fragment exists under currentView,
        // the key is toasted and home is reopened.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentView.equals("home")) { //当前是首页
                switchMenu(); //切换左边菜单状态
            } else {
                Main_ContentView main_contentView = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
                if (main_contentView != null) {
                    main_contentView.toBackView();
                } else {
                    Toast.makeText(this, currentView, Toast.LENGTH_SHORT).show();
                    toHome(1, "");
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //保存主菜单当前view
        SQLiteFunction.setMainViewCurrent(currentView);
        outState.putString("CURRENT_VIEW", (currentView == null ? "" : currentView));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //恢复主菜单当前view
        String mCURRENT_VIEW = SQLiteFunction.getMainViewCurrent();
        resetContentViews(mCURRENT_VIEW);
        if (!mCURRENT_VIEW.equals("")) {
            toContentView(mCURRENT_VIEW);
        }
    }

    //重设可用地contentViews
    private void resetContentViews(String iKey) {
        // Rebuilds contentViews from the fragments the manager restored. A fragment tagged iKey
        // contributes its pageParameters as an entry, and all others are hidden in one
        // transaction.
        if (contentViews == null) {
            contentViews = new ArrayList<>();
        } else {
            contentViews.clear();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        CommonCls.TContentView mContentView = null;
        for (Fragment fragment : fragments) {
            String iKey1 = fragment.getTag();
            try {
                // A fragment that is not a Main_ContentView fails the cast, and its entry is
                // recorded as null.
                mContentView = ((Main_ContentView) fragment).pageParameters;
            } catch (Exception ex) {
                ex.printStackTrace();
                mContentView = null;
            }
            if (!iKey1.equals(iKey)) {
                transaction.hide(fragment);
            } else {
                contentViews.add(mContentView);
            }
        }
        transaction.commit();
    }

    /**
     * Empty listener, registered in onCreate and removed in onDestroy.
     */
    FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
        }
    };

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe-to-open; unlocking restores
     * normal gestures.
     */
    public void lockMenu(boolean locked) {
        if (locked) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void openMenu() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeMenu() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Toggles the left drawer; used by the back key on the home page.
     */
    public void switchMenu() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    //主菜单初始化
    private void initMainMenu() {
        // Order matters: the avatar task started by getUserImage calls
        // menu_adapter.notifyDataSetChanged on completion, so the adapter must be created first.
        initDrawerLayout();
        initListView();
        getUserImage(myThemeCls.getScaledSize(70));
    }

    //主菜单布局控制初始化
    private void initDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerLayout.SimpleDrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            //只要抽屉滑动，该方法就一直返回slideOffset（从0到1）
            public void onDrawerSlide(View drawerView, float slideOffset) {
                //下值左菜单点击后滑动用
                moveContentFrame(slideOffset);
            }

            //抽屉状态发生变化时被调用
            public void onDrawerStateChanged(int newState) {
                // Caches the drawer list width at each state change so moveContentFrame can
                // compute its offset without measuring on every slide event.
                DrawerListW = mDrawerList.getMeasuredWidth();
            }

            //一个抽屉被完全打开时被调用
            public void onDrawerOpened(View drawerView) {
            }

            //一个抽屉被完全关闭时被调用
            public void onDrawerClosed(View drawerView) {
            }

        };
        mDrawerLayout.addDrawerListener(mDrawerListener);
    }

    /**
     * Measured drawer width in pixels; 0 until the first drawer state change.
     */
    int DrawerListW = 0;

    //左菜单点击后右滑动效果支持
    private void moveContentFrame(float slideOffset) {
        // Width stays fixed at ScreenWidth, so the frame slides rather than shrinks; for example,
        // a 600 px drawer at slideOffset 0.5 gives a 300 px left margin.
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(myThemeCls.ScreenWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        ll.setMargins((int) (DrawerListW * slideOffset), 0, 0, 0);
        content_Frame.setLayoutParams(ll);
    }

    //主菜单初始化
    private void initListView() {
        // Called with false because menu_adapter does not exist yet and notifyDataSetChanged would
        // have nothing to notify.
        refreshMenuData(false);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        menu_adapter = new mListAdapter(this, menu_data);
        // 设置适配器
        mDrawerList.setAdapter(menu_adapter);
        // 设置列表项点击事件
        mDrawerList.setOnItemClickListener(menu_onItemClickListener);
    }

    //刷新主菜单数据
    private void refreshMenuData(boolean isupdate) {
        // Row order is: a flag 0 user header; flag 1 commands (exit, privacy, closeall, reload,
        // two debug rows only in debugMode, then home); flag 2 rows for open pages; and a flag 3
        // blank trailer.
        if (menu_data == null) {
            menu_data = new ArrayList<>();
        }
        menu_data.clear();
        menu_data.add(new CommonCls.TKeyValue("", "", "", 0, 0));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menuexit), "exit", "", R.drawable.icoexit, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_privacy), "privacy", "", R.drawable.privacy, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menucloseall), "closeall", "", R.drawable.icocloseall, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menureload), "reload", "", R.drawable.icorefresh, 1));
        if (CommonInfo.debugMode) {
            menu_data.add(new CommonCls.TKeyValue("debugurl", "debugurl", "", R.drawable.icopaper, 1));
            menu_data.add(new CommonCls.TKeyValue("测试", "test", "", R.drawable.icopaper, 1));
        }
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menuhome), "home", "", R.drawable.icohome, 1));
        if (contentViews != null) {
            // Open pages are listed from the end of contentViews backwards, so the most recently
            // added page appears first.
            for (int ii = contentViews.size() - 1; ii >= 0; ii--) {
                CommonCls.TContentView contentView = contentViews.get(ii);
                if (contentView != null && !contentView.iKey.equals("home")) {
                    // Home and pages whose extFlag has bit 0x4 or 0x8 set get no menu row; for
                    // example, extFlag 0x5 is hidden while 0x2 is listed.
                    if (contentView != null && (contentView.extFlag & 0x4) != 0x4 && (contentView.extFlag & 0x8) != 0x8) {  //不含0x4、0x8标志的页面
                        menu_data.add(new CommonCls.TKeyValue(contentView.iTitle, contentView.iKey, contentView.iUrl, R.drawable.icopaper, 2));
                    }
                }
            }
        }
        // The trailing blank row gets bottom padding in getView so the last real row can scroll
        // clear of the screen edge.
        menu_data.add(new CommonCls.TKeyValue("", "", "", 0, 3));
        if (isupdate) {
            menu_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds each row from TKeyValue.flag; a fresh view is inflated on every call and convertView
     * is not reused.
     */
    class mListAdapter extends BaseAdapter {
        private Activity context;
        private List<CommonCls.TKeyValue> list;

        public mListAdapter(Activity _context, List<CommonCls.TKeyValue> _list) {
            this.context = _context;
            this.list = _list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonCls.TKeyValue item = list.get(position);
            View rowView = null;
            try {
                // A flag outside 0 to 3, or an exception during inflation, leaves rowView null.
                switch (item.flag) {
                    case 0: //用户信息
                        rowView = context.getLayoutInflater().inflate((myThemeCls.ScreenStyle >= 4 || myThemeCls.ScreenStyle >= 3 ? R.layout.main_menu_user_xlarge : R.layout.main_menu_user), null);
                        View layout_ico = rowView.findViewById(R.id.layout_ico);
                        ImageView image_ico = (ImageView) rowView.findViewById(R.id.image_ico);
                        TextView textview_usercode = (TextView) rowView.findViewById(R.id.textview_usercode);
                        TextView textview_username = (TextView) rowView.findViewById(R.id.textview_username);
                        TextView textview_url = (TextView) rowView.findViewById(R.id.textview_url);
                        // The avatar becomes clickable only once myAsyncTask has produced
                        // bitmap_UserImage.
                        if (bitmap_UserImage != null) {
                            image_ico.setImageBitmap(bitmap_UserImage);
                            image_ico.setOnClickListener(new menu_itemtext_onclick());
                        }
                        //以下设置值
                        textview_usercode.setText(CommonInfo.userInfo.userCode);
                        textview_username.setText(CommonInfo.userInfo.userName);
                        // Shows the server scheme and URL, and appends the bookId and bookName
                        // line only when a bookId is set.
                        String tmps = "服务器地址[" + CommonInfo.curSettingItem.server_scheme + "]:\n" + ServerUrlCls.shareInstance().getServerUrlStrB();
                        if (!CommonInfo.userInfo.bookId.equals("")) {
                            tmps += "\nbookId=" + CommonInfo.userInfo.bookId + "(" + CommonInfo.userInfo.bookName + ")";
                        }
                        textview_url.setText(tmps);
                        rowView.setTag(item);
                        layout_ico.setOnClickListener(new menu_itemtext_onclick());
                        textview_url.setOnClickListener(new menu_itemtext_onclick());
                        break;
                    case 1:
                    case 2://按钮
                        rowView = context.getLayoutInflater().inflate((myThemeCls.ScreenStyle >= 4 || myThemeCls.ScreenStyle >= 3 ? R.layout.main_menu_btn_xlarge : R.layout.main_menu_btn), null);
                        ImageView icoImage = (ImageView) rowView.findViewById(R.id.image_ico);
                        TextView title = (TextView) rowView.findViewById(R.id.textview_title);
                        icoImage.setImageResource(item.style);
                        title.setText(item.keyName);
                        // The row whose key equals currentView is drawn in the focused colour,
                        // which is why refreshMenuData runs after every page switch.
                        title.setTextColor(getResources().getColor((item.keyValue.equals(currentView) ? R.color.focused : R.color.grgray)));
                        // The debugurl and home rows get 20 px of top padding instead of 3, which
                        // separates them visually from the rows above.
                        if (item.keyValue.equals("debugurl") || item.keyValue.equals("home")) {
                            rowView.setPadding(0, 20, 0, 0);
                        } else {
                            rowView.setPadding(0, 3, 0, 0);
                        }
                        rowView.setTag(item);
                        break;
                    case 3: //空行
                        rowView = context.getLayoutInflater().inflate((myThemeCls.ScreenStyle >= 4 || myThemeCls.ScreenStyle >= 3 ? R.layout.main_menu_blank_xlarge : R.layout.main_menu_blank), null);
                        rowView.setTag(item);
                        rowView.setPadding(0, 0, 0, myThemeCls.getScaledSize(50));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowView;
        }
    }

    //菜单控件点击事件
    class menu_itemtext_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.layout_ico) {
                showAbout(); //显示关于
            } else if (id == R.id.image_ico) {
                ShowImage(CommonInfo.userInfo.picture); //显示图片
            } else if (id == R.id.textview_url) {
                showServerInfo(); //显示帐套信息
            }
        }
    }

    //菜单点击事件
    private AdapterView.OnItemClickListener menu_onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the row tag set in getView. Header rows (flag 0) do nothing,
            // page rows (flag 2) reopen their page by key, and all other rows are matched by
            // command key.
            CommonCls.TKeyValue item = (CommonCls.TKeyValue) view.getTag();
            if (item.flag == 0) {
                return;
            }
            if (item.flag == 2) {
                toContentView(item.keyValue);
            } else {
                if (item.keyValue.equals("home")) {
                    toHome(1, "");
                } else if (item.keyValue.equals("exit")) {
                    myExit(); //退出
                } else if (item.keyValue.equals("reload")) {
                    reloadPage(); //重新加载页面
                } else if (item.keyValue.equals("closeall")) {
                    closeAll(); //关闭所有打开的页面
                } else if (item.keyValue.equals("privacy")) {
                    showprivacy(); //隐私政策
                } else if (item.keyValue.equals("setting")) {
                    Activity_Setting.showMe(Activity_Main.this, Activity_Main.this, "0,101"); //参数设置0
                } else if (item.keyValue.equals("scanqrcode")) {
                    scanQrcode(); //扫描二维码
                } else if (item.keyValue.equals("debugurl")) {
                    setDebugUrl(); //设置调试服务器
                } else if (item.keyValue.equals("test")) {
                    myTest(); //测试
                }
            }
        }
    };

    /**
     * Once more than maxPage pages are tracked after a new page opens, closeSleepView trims the
     * closable pages down to minPage.
     */
    int maxPage = 20; //最大可打开页面数
    int minPage = 10; //超过最大可打开页面数打开时最小保留页面数


    /**
     * One TContentView per opened page, keyed by iKey and searched linearly; the order of
     * insertion drives the menu order.
     */
    private ArrayList<TContentView> contentViews = new ArrayList<TContentView>();
    /**
     * Key of the page currently shown; it doubles as the fragment tag used by every
     * findFragmentByTag lookup here.
     */
    private String currentView = "";

    //保存contentViews对象，防止系统回收
    private void contentViewsSet(String iKey, TContentView contentView) {
        // Appends without checking for duplicates; toContentView calls contentViewsGet first so
        // each key is added once.
        if (iKey.equals("") || iKey == null) {
            return;
        }
        if (contentViews == null) {
            contentViews = new ArrayList<>();
        }
        contentViews.add(contentView);
    }

    //从contentViews中取对象
    private TContentView contentViewsGet(String iKey) {
        if (contentViews == null) {
            contentViews = new ArrayList<>();
        }
        // Returns the first entry whose iKey matches, or null when none does.
        for (TContentView sContentView : contentViews) {
            if (sContentView.iKey.equals(iKey)) {
                return sContentView;
            }
        }
        return null;
    }

    //从contentViews中删除对象
    public void contentViewsDel(String iKey) {
        if (contentViews == null) {
            contentViews = new ArrayList<>();
        }
        // An empty key clears every entry; closeAllView relies on this.
        if (iKey.equals("")) {
            contentViews.clear();
        } else {
            TContentView contentView = contentViewsGet(iKey);
            if (contentView != null) {
                contentViews.remove(contentView);
            }
        }
    }

    //contentViews中对象最新打开时间
    public void contentViewsTimestamp(String iKey) {
        if (contentViews == null) {
            contentViews = new ArrayList<>();
        }
        // Stamps the matching entry with the current time; closeSleepView orders pages by this
        // value to find the least recently opened.
        for (int ii = 0; ii < contentViews.size(); ii++) {
            TContentView sContentView = contentViews.get(ii);
            if (sContentView.iKey.equals(iKey)) {
                sContentView.timestamp = System.currentTimeMillis();
                contentViews.set(ii, sContentView);
                break;
            }
        }
    }

    //检查contentView是否是指定级数的父view, 防止引起的无限循环
    private boolean inParents(TContentView contentView, String iKey, int depth) {
        // The walk stops after 11 levels (depth 0 to 10), so a parent chain that loops back on
        // itself still ends with false.
        if (contentView == null || contentView.iPKey == null || contentView.iPKey == "" || iKey == null || iKey == "" || depth > 10) {
            return false;
        }
        // Walks up the iPKey chain through contentViews. For a chain C to B to A, asking whether A
        // is a parent of C checks C.iPKey = B, looks up B, and finds B.iPKey = A, so the result is
        // true. A parent missing from contentViews ends the walk with false.
        if (contentView.iPKey.equals(iKey)) {
            return true;
        } else {
            contentView = contentViewsGet(contentView.iPKey);
            return inParents(contentView, iKey, depth + 1);
        }
    }

    /**
     * Reopens a tracked page by key, and falls back to home when the key is unknown. Setting iFlag
     * to 1 keeps toContentViewDoIt from reloading the page.
     */
    public void toContentView(String iKey) {
        TContentView contentView = contentViewsGet(iKey);
        if (contentView == null) {
            toHome(1, "");
        } else {
            contentView.iFlag = 1;
            toContentViewDoIt(contentView, 1);
        }
    }

    public void toContentView(String iKey, String initFunv, int iAnim) {
        TContentView contentView = contentViewsGet(iKey);
        if (contentView == null) {
            toHome(1, initFunv);
        } else {
            contentView.iFlag = 1;
            contentView.initFun = initFunv;
            // Restores the parent saved in iPKeys by the nine-argument overload, undoing a
            // temporary reparenting.
            if (contentView.iPKeys != null) {
                contentView.iPKey = contentView.iPKeys;
                contentView.iPKeys = null;
            }
            toContentViewDoIt(contentView, iAnim);
        }
    }

    //打开指定url页面
    public void toContentView(String iKey, String iTitle, String iRbutton, String iImage, String iUrl, String initFun, int iFlag, int iAnim, String iPKey) {
        if (iKey.equals("")) {
            return;
        }
        TContentView contentView = contentViewsGet(iKey);
        if (contentView == null) {
            contentView = new TContentView(iKey, iTitle, iRbutton, iImage, iUrl, initFun, iFlag, iPKey);
            contentViewsSet(iKey, contentView);
        } else {
            contentView.iFlag = 1; //现在显示
            contentView.initFun = initFun;
            contentView.iTitle = iTitle;
            TContentView pContentView = contentViewsGet(iPKey);
            String grandParentKey = (pContentView != null ? pContentView.iPKey : "");
            //页面提交后再打开，默认弹出
            if (!grandParentKey.equals("")) {
                if (grandParentKey.equals(contentView.iKey)) {
                    iAnim = 2;
                }
            }
            if (iPKey != null) {
                // If this page is already an ancestor of the requesting parent, the request counts
                // as going back. The parent link is left unchanged, so no cycle is formed, and
                // animation 2 is used unless home is current.
                if (inParents(pContentView, iKey, 0)) { //不允许爷爷页取儿页面
                    if (!currentView.equals("home")) {
                        iAnim = 2;
                    }
                } else { //判断是否是父页
                    if (pContentView != null && pContentView.iPKey.equals(iKey)) { //父页
                        iAnim = 2;
                    } else {
                        // Otherwise the page is reparented under iPKey. The old parent is saved in
                        // iPKeys only when both keys are non-empty, so the three-argument overload
                        // can restore it later.
                        if (!contentView.iPKey.equals(iPKey)) {
                            contentView.iPKeys = (iPKey.equals("") || contentView.iPKey.equals("") ? null : contentView.iPKey);
                            contentView.iPKey = iPKey;
                        }
                    }
                }
            } else {
                // A null iPKey detaches the page from any parent.
                contentView.iPKeys = null;
                contentView.iPKey = "";
            }
        }
        toContentViewDoIt(contentView, iAnim);
    }

    //打开指定url页面处理过程
    private void toContentViewDoIt(TContentView pageParameters, int iAnim) {
        // Requires a non-null page with a non-empty key; otherwise nothing changes.
        if (pageParameters == null || pageParameters.iKey.equals("")) {
            return;
        }
        contentViewsTimestamp(pageParameters.iKey); //contentViews中对象最新打开时间
        Boolean freshMenu = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Main_ContentView oFragment = (Main_ContentView) fragmentManager.findFragmentByTag(pageParameters.iKey);
        Main_ContentView cFragment = (Main_ContentView) fragmentManager.findFragmentByTag(currentView);
        // When the requested page is already the current fragment, it is only shown if hidden. It
        // is refreshed when iFlag is 0 and it is not home; otherwise its initFun runs if one is
        // set. No back stack entry is added.
        if (oFragment != null && cFragment != null && cFragment.equals(oFragment)) {
            if (!oFragment.isVisible()) {
                fragmentManager.beginTransaction().hide(cFragment).show(oFragment).commit();
            }
            //iFlag 显示状态（在后台显示or在前台显示）  //执行
            if (pageParameters.iFlag == 0 && !pageParameters.iKey.equals("home")) {  //刷新页面
                oFragment.refreshPage(true, pageParameters.iUrl);
            } else {
                if (!pageParameters.initFun.equals("")) {
                    oFragment.pageParameters.initFun = pageParameters.initFun;
                    oFragment.execInitFun();
                }
            }
            oFragment.setPkey(pageParameters.iPKey);
            return;
        }
        //新建FragmentTransaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //设置动画
        if (iAnim > 0) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                transaction.setCustomAnimations(R.anim.slide_fragment_horizontal_right_in, R.anim.slide_fragment_horizontal_right_out);
            } else if (pageParameters.iKey.equals("home") || iAnim == 2) {
                transaction.setCustomAnimations(R.anim.slide_fragment_horizontal_left_in, R.anim.slide_fragment_horizontal_right_out);
            } else {
                transaction.setCustomAnimations(R.anim.slide_fragment_horizontal_right_in, R.anim.slide_fragment_horizontal_left_out);
            }
        }
        // An existing but non-current fragment is updated with the new parent, title and initFun.
        // Every other fragment is hidden and this one is shown; if it is not added yet, it is
        // added by tag without a container view.
        if (oFragment != null) {
            if (pageParameters.iFlag == 0) {
                oFragment.refreshPage(true, pageParameters.iUrl); //刷新页面
            }
            oFragment.setPkey(pageParameters.iPKey);
            oFragment.setTitle(pageParameters.iTitle);
            oFragment.pageParameters.initFun = pageParameters.initFun;
            oFragment.execInitFun();
            oFragment.chkCurrentReturn();
            // 改变布局
            if (oFragment.isAdded()) {
                Fragment fragment = null;
                List<Fragment> fragments = fragmentManager.getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    fragment = fragments.get(i);
                    if (!fragment.equals(oFragment)) {
                        transaction.hide(fragment);
                    }
                }
                transaction.show(oFragment);
            } else {
                transaction.add(oFragment, pageParameters.iKey);
            }
        } else {
            // New page: the current fragment is hidden, and a Main_ContentView is added to
            // content_frame under the key. It receives the parameters both as a serialised bundle
            // argument and as a direct object reference.
            if (cFragment != null) {
                //隐藏当前的fragment
                transaction.hide(cFragment);
            }
            Main_ContentView fragment = new Main_ContentView();
            Bundle args = new Bundle();
            args.putString("pageParameters", pageParameters.getContain()); // 传参
            fragment.setArguments(args);
            fragment.pageParameters = pageParameters;
            transaction.add(R.id.content_frame, fragment, pageParameters.iKey); //添加页面到堆栈
            freshMenu = true;
        }
        //添加到返回堆栈
        transaction.addToBackStack(pageParameters.iKey);
        transaction.commit();
        // currentView changes and is persisted only after commit, so the lookups above still see
        // the previous page.
        SQLiteFunction.setMainViewCurrent(currentView = pageParameters.iKey);
        if (freshMenu) {
            closeSleepView();
        }
        refreshMenuData(true);
        // Home and pages flagged 0x4 or 0x8 trigger a login-time check; any other page logs its
        // title as a system log entry.
        if (pageParameters.iKey.equals("home") || (pageParameters.extFlag & 0x4) == 0x4 || (pageParameters.extFlag & 0x8) == 0x8) {
            systemLoger.shareInstance().Sys_CheckLogin(null);  //同时处理Login时间，添加后台核查
        } else {
            systemLoger.shareInstance().Sys_SetBasSysLog(pageParameters.iTitle, 10, 0); //系统日志
        }
    }

    //显示主页
    public void toHome(int iAnim, String strInitFun) {
        // Home is key "home" with iFlag 3, an empty parent, and index.html on the current server;
        // the caption includes the user name.
        toContentView("home", getResources().getString(R.string.app_caption) + "(" + CommonInfo.userInfo.userName + ")", "menu", "icohome2", ServerUrlCls.shareInstance().getServerUrlStr() + "index.html", strInitFun, 3, iAnim, "");
    }

    //关闭所有打开的页面
    private void closeAll() {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        // The count shown is the size of contentViews, which includes home when it is tracked.
        customBuilder.setTitle("关闭所有页").setMessage("要关闭已打开的 " + contentViews.size() + " 页吗?")
                .setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeAllView(0);
                    }
                }).setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dlg = customBuilder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    //关闭所有打开的页面 flag:退出？
    private void closeAllView(int flag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        Fragment fragment = null;
        for (int i = 0; i < fragments.size(); i++) {
            fragment = fragments.get(i);
            transaction.hide(fragment);
            Main_ContentView oFragment = (Main_ContentView) fragment;
            oFragment.clearWebViewCache();
        }
        transaction.commit();
        contentViewsDel("");
        currentView = "";
        if (flag == 0) {
            toHome(1, "");
        }
    }

    //关闭休息的(最早打开的子页面)打开页面
    private void closeSleepView() {
        // Runs only after a new fragment is added. With 20 or fewer pages tracked, nothing is
        // closed.
        if (contentViews.size() <= maxPage) {
            return;
        }
        // TreeMap keys sort ascending, so iterating values visits pages from the oldest timestamp.
        // Home and pages flagged 0x4 are never candidates.
        TreeMap<Long, String> logtimes = new TreeMap<>();
        for (TContentView sContentView : contentViews) {
            if (!sContentView.iKey.equals("home") && (sContentView.extFlag & 0x4) != 0x4) {  //不含0x4标志的页面
                logtimes.put(sContentView.timestamp, sContentView.iKey);
            }
        }
        ArrayList<String> inKeys = new ArrayList<>();
        // Example: 21 tracked pages, 20 of them candidates, gives closeCount 10, so the ten oldest
        // candidates are closed.
        Integer closeCount = logtimes.values().size() - minPage;
        for (String iKey : logtimes.values()) {
            if (closeCount <= 0) {
                break;
            }
            inKeys.add(iKey);
            closeCount--;
        }
        if (inKeys.size() > 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> fragments = fragmentManager.getFragments();
            // Closed pages are hidden, their web cache is cleared, and they are dropped from
            // contentViews; every fragment is assumed to be a Main_ContentView with pageParameters
            // set.
            for (Fragment mFragment : fragments) {
                Main_ContentView oFragment = (Main_ContentView) mFragment;
                String iKey = oFragment.pageParameters.iKey;
                if (inKeys.indexOf(iKey) > -1) {
                    transaction.hide(mFragment);
                    oFragment.clearWebViewCache();
                    contentViewsDel(iKey);
                }
            }
            transaction.commit();
        }
    }

    //重新加载页面
    private void reloadPage() {
        // The login check runs on its own thread. On success it posts MSGRELOADPAGE so the refresh
        // happens on the main thread; errors are ignored and no reload happens.
        CheckLoginThread checkLoginThread = new CheckLoginThread(new CheckLoginThread.OnResultCallback() {
            @Override
            public void onComplete(TOuter outer) {
                Message message = myhandler.obtainMessage(MSGRELOADPAGE, 0, 0);
                myhandler.sendMessage(message);
            }

            @Override
            public void onError(int error, String msg, int msgid) {

            }
        });
        checkLoginThread.start();
    }

    //重新加载页面处理过程
    private void reloadPageDo() {
        Main_ContentView oFragment = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
        if (oFragment != null) {
            // A null URL is passed, so the fragment refreshes with whatever it treats as its
            // current address.
            oFragment.refreshPage(true, null);
        }
    }

    //执行js
    public void execWebJs(String javascript, String args) {
        Main_ContentView oFragment = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
        if (oFragment != null) {
            oFragment.execWebJs(javascript, args);
        }
    }

    //刷新菜单项状态
    public void refreshMenuItemState(String iKey) {
        // Changes only the highlighted menu row; no fragment transaction is made, and the same key
        // is a no-op.
        if (currentView.equals(iKey)) {
            return;
        }
        currentView = iKey;
        refreshMenuData(true);
    }

    //退出并初始化
    public void myExit() {
        // Order: close the views without reopening home, start the asynchronous logout, launch the
        // login screen, then finish with a fade transition.
        closeAllView(1); //关闭所有打开的页面
        doLogOut(); //退出
        startActivity(new Intent(this, Activity_Login.class)); //打开登录页面
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //运行退出命令
    private void doLogOut() {
        // Without a network only a toast is shown and no logout request is sent; myExit still
        // continues to the login screen.
        if (!CommonFunction.checkNetwork(this)) {
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show(); //当前无可用网络
            return;
        }
        myAsyncTask logoutTask = new myAsyncTask();
        logoutTask.execute("M_Logout");
    }

    /**
     * Set when the login-time alert first shows and not cleared in this class, so at most one such
     * alert appears per activity instance.
     */
    boolean showCheckLoginTime = false;

    //显示登录过了时间提示对话框
    private void doLoginTimeCheckAlert(String message) {
        if (showCheckLoginTime) {
            return;
        }
        showCheckLoginTime = true;
        CustomDialog.Builder logincheckBuilder = new CustomDialog.Builder(this);
        logincheckBuilder.setTitle(android.R.string.dialog_alert_title);
        logincheckBuilder.setMessage(message);
        logincheckBuilder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Tapping OK cancels the pending delayed exit, so myExit runs once through
                // MSGEXITCODE.
                myhandler.removeMessages(MSGALERTEXITCODE); //OK已退出, 不再延时退出
                Message msgexit = myhandler.obtainMessage(MSGEXITCODE, 0, 0);
                myhandler.sendMessage(msgexit);
            }
        });
        Dialog logincheckDialog = logincheckBuilder.create();
        logincheckDialog.setCanceledOnTouchOutside(false);
        logincheckDialog.show();
        //延时退出
        Message delayedmessage = new Message();
        delayedmessage.what = MSGALERTEXITCODE;
        delayedmessage.obj = logincheckDialog;
        // After 30 seconds the dialog is dismissed and the app exits even if the user never taps
        // OK; tapping OK removes this message.
        myhandler.sendMessageDelayed(delayedmessage, 30 * 1000);
    }

    //从网络取用户头像
    private void getUserImage(int imagesize) {
        if (!CommonFunction.checkNetwork(this)) {
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show(); //当前无可用网络
            return;
        }
        myAsyncTask userImageTask = new myAsyncTask();
        // The size travels as a string parameter and is parsed back in doInBackground with 70 as
        // the default.
        userImageTask.execute("GetUserImage", String.valueOf(imagesize));
    }

    //显示关于页面
    private void showAbout() {
        // Opened as a modal page rather than a fragment, so it is not tracked in contentViews.
        modalWebViewShow("About", getResources().getString(R.string.about_title), "", ServerUrlCls.shareInstance().getServerUrlStr() + "About.html", "", "");
    }

    //显示帐套信息
    private void showServerInfo() {
        modalWebViewShow("UserInfo", getResources().getString(R.string.serverInfo_title), "", ServerUrlCls.shareInstance().getServerUrlStr() + "UserInfo.html", "", "");
    }

    //显示隐私政策
    private void showprivacy() {
        modalWebViewShow("app_privacy", "隐私政策", "", CommonInfo.PrivacyPath, "", "");
    }

    //以模态对话框显示页面
    private void modalWebViewShow(String iKey, String iTitle, String iRbutton, String iUrl, String initFun, String iImage) {
        Intent intent = new Intent(this, Main_ModalView.class);
        intent.putExtra("iKey", iKey); //key
        intent.putExtra("iTitle", iTitle); //标题
        intent.putExtra("iSubTitle", ""); //子标题
        intent.putExtra("iRbutton", iRbutton); //右边按钮
        intent.putExtra("iImage", ""); //图标代码或图片url
        intent.putExtra("iUrl", iUrl); //url
        intent.putExtra("initFun", initFun);  //初始化函数
        intent.putExtra("iFlag", 0); //对话框内byPage?
        startActivity(intent);
        // Registers this activity with Main_ModalView after launching it.
        Main_ModalView.addFromActivity(this); //(以动画方式)在开Activity
    }

    @Override
    public void logout() {
        // Exits 300 ms later through the handler, so the caller returns before myExit finishes the
        // activity.
        myhandler.sendEmptyMessageDelayed(MSGEXITCODE, 300);
    }

    @Override
    public void mySettingViewDone(int flag) {
    }

    /**
     * A new instance is used per command. cmdStr is set in doInBackground and read again in
     * onPostExecute to choose how the result is applied.
     */
    class myAsyncTask extends AsyncTask<String, Integer, TOuter> {

        String cmdStr = "";
        int userImageSize = 70;

        @Override
        protected TOuter doInBackground(String... params) {
            // On an exception, this freshly constructed TOuter is returned unchanged.
            TOuter outMsg = new TOuter();
            try {
                // The command name comes from params[0].
                cmdStr = params[0];
                if (cmdStr.equals("M_Logout")) {
                    DataFunction.M_SetBasSysLog("退出", 0, 1);
                    outMsg = DataFunction.M_Logout();
                } else if (cmdStr.equals("GetUserImage")) {
                    // The second parameter is parsed with the current 70 as the fallback.
                    userImageSize = CommonFunction.ObjectToIntDef(params[1], userImageSize);
                    outMsg = httpUnits.getBitmap(CommonInfo.userInfo.picture);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return outMsg;
        }

        @Override
        protected void onPostExecute(TOuter result) {
            super.onPostExecute(result);
            if (cmdStr.equals("M_Logout")) {
                // The user info is reset only when the server reports success.
                if (result.r) {
                    CommonInfo.userInfo = new TUserInfo();
                }
            } else if (cmdStr.equals("GetUserImage")) {
                if (result.r) {
                    // result.obj is assumed to be a Bitmap. It is cropped round to userImageSize,
                    // and the adapter is notified so the header row is re-inflated with the
                    // avatar.
                    bitmap_UserImage = CommonFunction.getCroppedRoundBitmap((Bitmap) result.obj, userImageSize);
                    menu_adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void scanQrcode() {
        Main_ContentView oFragment = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
        if (oFragment != null) {
            // The drawer is closed before the current page starts scanning, and nothing happens
            // when no page fragment exists.
            closeMenu();
            oFragment.scanQrCodeAndFind();
        }
    }

    Bitmap bitmap_UserImage = null;

    //显示图片
    private void ShowImage(String imagePath) {
        // An empty path means the user has no picture, so nothing is shown.
        if (imagePath.equals("")) {
            return;
        }
        Main_ContentView oFragment = (Main_ContentView) getSupportFragmentManager().findFragmentByTag(currentView); //取得当前页视图
        if (oFragment != null) {
            String imageTitle = "图片";
            // For path a.jpg this builds {"title":"图片","flag":"1","imagesurl":["a.jpg"]}, which
            // the page opens in a blank target.
            String imagesurl = "{\"title\":\"" + imageTitle + "\",\"flag\":\"" + "1" + "\"," + "\"imagesurl\":[" + "\"" + imagePath + "\"]" + "}";
            oFragment.openShowImage(imagesurl, "blank");
        }
    }

    //设置调试服务器
    private void setDebugUrl() {
        String debugServerUrl = SQLiteFunction.getDebugServerUrl();
        CustomDialogInput.Builder myBuilder = new CustomDialogInput.Builder(this);
        myBuilder.setMessage("输入调试url:");
        myBuilder.setValue(debugServerUrl);
        myBuilder.setPositiveButton(R.string.text_ok, new CustomdialogInputClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, String value) {
                dialog.dismiss();
                // The server URLs are recomputed only when the new debug URL was stored
                // successfully.
                if (SQLiteFunction.setDebugServerUrl(value)) {
                    CommonInfo.RefreshServerFullUrl();
                }
            }
        });
        myBuilder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dlg = myBuilder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    private void myTest() {
        // Opens Test.html as a normal tracked page with iFlag 3 and forward animation 1.
        toContentView("test", "测试", "menu", "icohome2", ServerUrlCls.shareInstance().getServerUrlStr() + "Test.html", "", 3, 1, "");
    }

    public void shareImage(Bitmap qrBitmap, Integer fyFlag) {
        if (qrBitmap == null) {
            return;
        }
        // fyFlag 1 saves the bitmap to the gallery and toasts when the callback key is non-empty;
        // fyFlag 2 shares it; any other value does nothing.
        switch (fyFlag) {
            case 1:     //保存图片到相册
                Common_File.saveImageToGallery(this, qrBitmap, new ICustomDialogCallback() {
                    @Override
                    public void onOk(String iKey) {
                        if (!iKey.equals("")) {
                            String sInfo = Activity_Main.this.getResources().getString(R.string.text_printviewtip4);
                            Toast.makeText(Activity_Main.this, sInfo, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 2:     //分享图片
                // Kept in a field so the REQUEST_CODE_GrantExternalRW branch of
                // onActivityResult_Done can retry the share after the permission prompt.
                shareImageBmp = qrBitmap;
                shareImageDoIt();
                break;
        }
    }

    /**
     * Last bitmap requested for sharing; it stays set after sharing, so a later storage permission
     * result shares it again.
     */
    private Bitmap shareImageBmp = null;

    private void shareImageDoIt() {
        if (shareImageBmp != null) {
            Common_File.saveImageToCache(this, shareImageBmp, "tmpImage", new ICustomDialogCallback() {
                @Override
                public void onOk(String iKey) {
                    // The callback key is treated as the cached file's URI string and passed to
                    // the system share flow.
                    Uri uri = Uri.parse(iKey);
                    CommonFunction.ShareImage(Activity_Main.this, uri);
                }
            });
        }
    }
}
