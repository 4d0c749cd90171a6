/*
 * Runs the login screen and the editing of saved server schemes as three pages in a ViewPager.
 * Page 0 takes account or mobile-code credentials, page 1 lists stored schemes and picks the
 * default one, and page 2 edits one scheme and draws its values as a QR code. Login, connection
 * test, verification code and book-list work run on plain threads that post results to myhandler,
 * which closes the matching progress dialog and updates the UI on the main thread. The pages share
 * state through fields: page2_data and page2_cur_pos decide which scheme the editor loads,
 * page3_cur_scheme names the scheme being edited, and running or canceled flags gate each kind of
 * thread. SetMyView must inflate all three pages before the three page builders run, and the
 * refresh methods need the adapters and swipe layouts those builders create.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rentevik.ygj.CommonCls.TKeyValue;
import com.rentevik.ygj.CommonCls.TOuter;
import com.rentevik.ygj.CommonCls.TSettingItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//登录-page1;设置-page2;方案-page3
//在page2设置当前方案,在page3维护(编辑)单独方案
public class Activity_Login extends BaseActivity {
    /**
     * Book array parsed from the last MSGBOOKCODE success message. The selection branch later
     * indexes it by the clicked dialog position, so the dialog's item order has to match this
     * array's order.
     */
    JSONArray CurrentBooks = null;

    MyThemeCls myThemeCls;
    /**
     * msg.what codes for myhandler. Each worker thread posts exactly one of these per run, so
     * every UI change that follows a network call happens in handleMessage on the main thread.
     */
    static final int MSGTESTCODE = 1000;// 测试
    static final int MSGLOGINCODE = 1001;// 登陆
    static final int MSGBOOKCODE = 1002;// 帐套
    static final int MSGSHOWINFO = 1003;// 显示信息

    /**
     * Created on the activity's construction thread, which is the main thread, so handleMessage
     * can touch views and dialogs directly while the senders stay on worker threads.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGTESTCODE: {
                    // onDestroy sets TestThreadCanceled, so a test result that arrives after the
                    // activity is gone is dropped instead of opening a dialog on a dead window.
                    if (!TestThreadCanceled) {
                        dialog_test_close();
                        dialog_info(msg.obj.toString());
                    }
                    break;
                }
                case MSGLOGINCODE: {
                    if (LoginThreadCanceled) {
                        break;
                    }
                    // LoginThread sends arg1 0 on success and -1 on failure. On failure obj holds
                    // the text to show. On success obj is the TOuter and is not shown;
                    // page1_ac_enter starts the main screen and finishes this one.
                    if (msg.arg1 != 0) {
                        dialog_login_close();
                        dialog_info(msg.obj.toString());
                        // 登录失败（用户名或密码错误）
                        // 重新输入
                    } else {
                        dialog_login_close();
                        page1_ac_enter();
                    }
                    break;
                }
                case MSGBOOKCODE: {
                    switch (msg.arg1) {
                        // arg1 0 is sent by the book-list thread with the raw JSON text in obj.
                        // arg1 1 is sent by the book dialog itself. Any other value is an error.
                        case 0:// 获取成功
                            dialog_loading_close();
                            try {
                                // If parsing throws, CurrentBooks keeps whatever it held before
                                // this message.
                                CurrentBooks = new JSONArray((String) msg.obj);
                            } catch (Exception e) {
                                System.out.print(e.getMessage());
                            }
                            // An empty array only closes the loading dialog and shows no choice
                            // dialog.
                            if (CurrentBooks != null && CurrentBooks.length() > 0) {
                                CharSequence[] booklist = new CharSequence[CurrentBooks.length()];
                                for (int i = 0; i < CurrentBooks.length(); i++) {
                                    JSONObject jo;
                                    try {
                                        jo = CurrentBooks.getJSONObject(i);
                                        // Each choice is shown as name plus id in brackets, e.g.
                                        // bookName "Main" and bookId "01" give "Main[01]". An
                                        // entry missing either key throws here and leaves its slot
                                        // null.
                                        booklist[i] = jo.getString("bookName") + "[" + jo.getString("bookId") + "]";
                                    } catch (JSONException e) {
                                        System.out.print(e.getMessage());
                                    }
                                }
                                dialog_books(booklist);
                            }
                            break;
                        case 1:// 选中帐套
                            // arg2 is the list position posted by dialog_books. Positions at or
                            // past the array length are ignored, so nothing happens if the array
                            // shrank meanwhile.
                            int itemid = msg.arg2;
                            if (CurrentBooks != null && CurrentBooks.length() > itemid) {
                                try {
                                    JSONObject jo = CurrentBooks.getJSONObject(itemid);
                                    String bookId = jo.getString("bookId");
                                    // Only the book id is written into page 2's book row; the
                                    // display name is dropped.
                                    page3_setBookId(bookId);
                                } catch (Exception e) {
                                    dialog_info(e.getMessage());
                                }
                            }
                            break;
                        // The book-list thread sends -1 on failure, with the error text in obj.
                        default:
                            dialog_loading_close();
                            dialog_info(msg.obj.toString());
                    }
                    break;
                }
                case MSGSHOWINFO: {
                    String info = (String) msg.obj;
                    // arg1 0 shows a modal notice, 1 shows a short toast, and anything else closes
                    // the current notice. page1_getVerifCode uses 1 for a sent code and 0 for a
                    // failure.
                    switch (msg.arg1) {
                        case 0:// 提示框显示
                            dialog_info(info);
                            break;
                        case 1:// 短提示显示
                            Toast.makeText(Activity_Login.this, info, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            dialog_info_close();
                    }
                    break;
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置主题
        myThemeCls = new MyThemeCls(this, 3);
        context = this;
        // Common settings are refreshed and the default scheme is checked before SetMyView,
        // because page 1 and the editor read CommonInfo.curSettingItem while they are being built.
        // The theme helper is created first, since SetMyView and every page builder read its
        // ScreenStyle and status-bar values.
        CommonInfo.RefreshCommonSetting();
        SQLiteFunction.ServerScheme_chkDef(context);
        SetMyView();
    }

    @Override
    protected void onStop() {
        // Saves page 0's inputs so page1_showContent can restore them. The password is written as
        // an empty string when save-password is unchecked, which overwrites any stored one. The
        // mobile number is written either way but is only restored when savemobile is true.
        SharedPreferences settings = getSharedPreferences("settings_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor seted = settings.edit();
        seted.putString("userid", page1_edittext_userid.getText().toString())
                .putString("userpwd",
                        page1_chk_savepwd.isChecked() ? page1_edittext_userpwd.getText().toString() : "")
                .putBoolean("savepwd", page1_chk_savepwd.isChecked())
                .putString("mobile", page1_edittext_mobile.getText().toString())
                .putBoolean("savemobile", page1_checkbox_savemobile.isChecked())
                .putBoolean("agreement", page1_chk_agreement.isChecked())
                .apply();

        // Interrupts both login slots and drops their references, so the next page1_ac_login
        // starts fresh threads. Results already under way are only suppressed through
        // LoginThreadCanceled, which is set in onDestroy.
        try {
            if (page1_FloginthreadA != null) {
                page1_FloginthreadA.interrupt();
                page1_FloginthreadA = null;
            }
            if (page1_FloginthreadB != null) {
                page1_FloginthreadB.interrupt();
                page1_FloginthreadB = null;
            }
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }

        super.onStop();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isgoback = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Held keys repeat onKeyDown with a growing repeat count. Only the first event moves
            // back, so holding back on page 2 steps back one page, not all the way.
            if (event.getRepeatCount() == 0) { // 控制keyDown仅触发一次
                isgoback = true;
            }
        }
        if (isgoback) {
            myGoBack();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode, not requestCode. The scanner path runs when the returned code
        // equals Input_ScanCode (1001), and the privacy path when it equals Privacy_Result (2000).
        if (resultCode == Input_ScanCode) {// 扫描二维码成功后
            Bundle bunde = data.getExtras();
            page3_scancode_end(bunde);
        } else if (resultCode == Privacy_Result) {
            Bundle bunde = data.getExtras();
            // Result starts at -1, so a reply with no extras counts as a refusal. Privacy is
            // stored as false and myExit runs; on page 0 that finishes the activity.
            int result = -1;
            if (bunde != null) {
                result = bunde.getInt("result");
            }
            SharedPreferences settings = getSharedPreferences("settings_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor seted = settings.edit();
            seted.putBoolean("privacy", result == 0).apply();
            if (result != 0) {
                myExit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled so its onTick stops writing to the code button. The two
        // cancel flags make pending login and test results exit without touching the UI.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 登录、测试线程的结果不再显示
        LoginThreadCanceled = true;
        TestThreadCanceled = true;
    }

    private void myGoBack() {
        // Page 0 closes the activity. Any later page steps back one with animation, e.g. from the
        // editor (2) back to the scheme list (1).
        int pagenum = viewpager.getCurrentItem();
        if (pagenum == 0) {
            finish();
        } else {
            if (pagenum > 0) {
                pagenum = pagenum - 1;
            }
            viewpager.setCurrentItem(pagenum, true);
        }

    }

    /**
     * Routes exit through myGoBack, so a refused privacy prompt on page 0 finishes the activity
     * and on a later page only steps back.
     */
    @Override
    protected void myExit() {
        myGoBack();
    }

    /****************
     * -------------------------------------------------------------这里是分页部分
     **************/
    View page1;
    View page2;
    View page3;
    /**
     * Index order 0, 1, 2 of this list is the page number used by every setCurrentItem call in the
     * class.
     */
    ArrayList<View> pagelist;
    ViewPager viewpager;

    /**
     * Chooses xlarge layouts when ScreenStyle is 3 or more. The page builders run only after
     * setContentView, and in order. page3_showContent calls page3_refresh, which reads page2_data;
     * it is still empty at that point, so the editor opens the scheme named by
     * CommonInfo.curSettingItem.
     */
    protected void SetMyView() {
        LayoutInflater mLi = getLayoutInflater();
        // 这里是分页部分
        ViewGroup mainview = (ViewGroup) mLi.inflate(R.layout.activity_login,
                null);
        viewpager = (ViewPager) mainview.findViewById(R.id.myviewpager);
        if (viewpager != null) {
            pagelist = new ArrayList<View>();
            page1 = mLi.inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.login_page1_xlarge : R.layout.login_page1, null);
            page2 = mLi.inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.login_page2_xlarge : R.layout.login_page2, null);
            page3 = mLi.inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.login_page3_xlarge : R.layout.login_page3, null);
            pagelist.add(page1);
            pagelist.add(page2);
            pagelist.add(page3);
            // All three page views are created up front and kept in pagelist. The adapter only
            // attaches and detaches them, so field references such as page1_edittext_userid stay
            // valid when a page leaves the screen.
            viewpager.setAdapter(new myAdapter());
            viewpager.setOnPageChangeListener(new onpagechange());
            viewpager.setCurrentItem(0, true);
        }
        setContentView(mainview);

        // 初始化和刷新
        page1_showContent();
        page2_showContent();
        page3_showContent();
    }

    /**
     * Adds the stored view on instantiate, removes it on destroy, and matches views to keys by
     * identity. saveState returns null, so nothing is kept across configuration changes by the
     * pager.
     */
    class myAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pagelist.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default answer reports every page as unchanged, so the pager does not recreate
            // pages on notifyDataSetChanged.
            return super.getItemPosition(object);

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pagelist.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pagelist.get(position));
            return pagelist.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    class onpagechange implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 1:
                    // The scheme list is rebuilt only when page2_datachanged is set. It starts
                    // true, page2_refresh clears it, and a successful save sets it again, so
                    // returning to the list after a save shows the new data.
                    if (page2_datachanged) {
                        page2_refresh();
                    }
                    break;
                case 2:
                    // Non-forced: the editor reloads only when it holds no scheme or when the
                    // list's selection differs from page3_cur_scheme, so unsaved edits survive a
                    // swipe away and back.
                    page3_refresh(false);
                    break;
                default:
                    break;
            }
        }

    }

    // 显示提示框
    private void dialog_info(String mess) {
        // Each call builds a new dialog and overwrites dialog_info, so dialog_info_close can reach
        // only the most recent notice.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.text_notice);
        builder.setMessage(mess);
        builder.setNegativeButton(R.string.text_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog_info = builder.create();
        dialog_info.setCanceledOnTouchOutside(false);
        dialog_info.show();
    }

    private Dialog dialog_info;

    // 关闭提示框
    private void dialog_info_close() {
        if (dialog_info != null) {
            dialog_info.dismiss();
        }
    }

    // 显示测试进度框
    private void dialog_test() {
        // Closes any earlier test dialog first, so at most one tracked test dialog is ever open.
        // The loading and login dialogs below follow the same rule.
        dialog_test_close();
        CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(this);
        builder.setMessage(R.string.login_testting);
        dialog_test = builder.create();
        dialog_test.setCanceledOnTouchOutside(false);
        dialog_test.show();
    }

    private Dialog dialog_test;

    // 关闭测试进度框
    private void dialog_test_close() {
        if (dialog_test != null) {
            dialog_test.dismiss();
        }
    }

    // 显示加载进度框
    private void dialog_loading(String mess) {
        dialog_loading_close();
        CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(this);
        builder.setMessage(mess);
        dialog_loading = builder.create();
        dialog_loading.setCanceledOnTouchOutside(false);
        dialog_loading.show();
    }

    private Dialog dialog_loading;

    // 关闭加载进度框
    private void dialog_loading_close() {
        if (dialog_loading != null) {
            dialog_loading.dismiss();
        }
    }

    // 显示登录进度框
    private void dialog_login() {
        dialog_login_close();
        CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(this);
        builder.setMessage(R.string.login_logining);
        dialog_login = builder.create();
        dialog_login.setCanceledOnTouchOutside(false);
        dialog_login.show();
    }

    private Dialog dialog_login;

    // 关闭登录进度框
    private void dialog_login_close() {
        if (dialog_login != null) {
            dialog_login.dismiss();
        }
    }

    // 显示帐套选择框
    private void dialog_books(CharSequence[] counts) {
        // The choice is not applied here; a click posts MSGBOOKCODE with arg1 1 and the position
        // as arg2, so the handler that owns CurrentBooks resolves the picked entry.
        CustomDialogItems.Builder builder = new CustomDialogItems.Builder(this);
        builder.setTitle(getString(R.string.login_choicebook));
        builder.setCenter(true);
        builder.setItems(counts, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog_books_close();
                Message msg = myhandler.obtainMessage(MSGBOOKCODE, 1, position);
                myhandler.sendMessage(msg);
            }
        });
        builder.setNegativeButton(R.string.text_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dig_books = builder.create();
        dig_books.setCanceledOnTouchOutside(false);
        dig_books.show();
    }

    private Dialog dig_books;

    // 关闭帐套选择框
    private void dialog_books_close() {
        if (dig_books != null) {
            dig_books.dismiss();
        }
    }

    // 显示删除方案确认框
    private void dialog_schemedel() {
        // Confirmation for deleting page3_cur_scheme. A failed delete leaves both pages as they
        // were. A successful one resets the editor to defaults, rebuilds the list and moves to
        // page 1.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.text_delete);
        builder.setMessage(R.string.text_logintip1);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The name is cleared before page3_loaddefault runs, so the name row gets the
                // default label instead of the deleted scheme's name.
                if (page3_scheme_del(page3_cur_scheme)) {
                    page3_cur_scheme = "";
                    page3_loaddefault();
                    page2_refresh();
                    viewpager.setCurrentItem(1, true);
                }
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Kept local, so no close method exists for this dialog; its own buttons dismiss it.
        Dialog dig_schemedel;
        dig_schemedel = builder.create();
        dig_schemedel.setCanceledOnTouchOutside(false);
        dig_schemedel.show();
    }

    // 以下是page1------------------------------------------------------------------------------------------------------------------
    Context context = null;
    // title
    LinearLayout page1_title = null;
    /**
     * Parent of page 0's content. Its top padding is adjusted in page1_showContent so the content
     * clears the status bar and title.
     */
    ScrollView mid_srollview = null;
    ImageView page1_title_setting = null;
    TextView page1_btn_login = null;
    TextView page1_btn_test = null;
    CheckBox page1_chk_savepwd = null;
    EditText page1_edittext_userid = null;
    EditText page1_edittext_userpwd = null;
    ImageView page1_deltxt_userid = null;
    ImageView page1_deltxt_userpwd = null;

    TextView page1_text_companyname = null;

    EditText page1_edittext_mobile = null;
    ImageView page1_deltxt_mobile = null;
    EditText page1_edittext_code = null;
    Button page1_button_getcode = null;
    CheckBox page1_checkbox_savemobile = null;
    LinearLayout page1_linear_userid = null;
    LinearLayout page1_linear_mobile = null;

    TextView page1_text_register = null;
    TextView page1_text_mlogin = null;

    // 隐私保护&用户协议
    CheckBox page1_chk_agreement = null;
    TextView page1_text_privacy = null;
    TextView page1_text_agreement = null;

    /**
     * Binds page 0's views, wires listeners, and restores saved inputs. It must run after
     * SetMyView has inflated page1.
     */
    private void page1_showContent() {
        page1_title = (LinearLayout) page1.findViewById(R.id.top_title);
        mid_srollview = (ScrollView) page1.findViewById(R.id.mid_srollview);
        // With setstatusneed 1 the title moves down by the status bar height and the scroll
        // content by twice that plus the title height; e.g. statusHeight 24 and titleHeight 48
        // give content padding 96.
        if (myThemeCls.setstatusneed == 1) {
            page1_title.setPadding(0, myThemeCls.statusHeight, 0, 0);
            mid_srollview.setPadding(0, myThemeCls.statusHeight * 2 + myThemeCls.titleHeight, 0, 0);
        }
        page1_title_setting = (ImageView) page1.findViewById(R.id.title_setting);
        page1_title_setting.setOnClickListener(new page1_btn_onclick());

        page1_edittext_userid = (EditText) page1.findViewById(R.id.edittext_userid);
        page1_edittext_userpwd = (EditText) page1.findViewById(R.id.edittext_userpwd);
        page1_deltxt_userid = (ImageView) page1.findViewById(R.id.deltxt_userid);
        page1_deltxt_userpwd = (ImageView) page1.findViewById(R.id.deltxt_userpwd);
        page1_btn_login = (TextView) page1.findViewById(R.id.button_login);
        page1_btn_test = (TextView) page1.findViewById(R.id.button_test);
        page1_chk_savepwd = (CheckBox) page1.findViewById(R.id.checkbox_savepwd);

        page1_edittext_userid.setOnFocusChangeListener(new page1_edit_onfocuschange());
        page1_edittext_userpwd.setOnFocusChangeListener(new page1_edit_onfocuschange());
        page1_deltxt_userid.setOnClickListener(new page1_btn_onclick());
        page1_deltxt_userpwd.setOnClickListener(new page1_btn_onclick());
        page1_btn_login.setOnClickListener(new page1_btn_onclick());
        page1_btn_test.setOnClickListener(new page1_btn_onclick());

        SharedPreferences settings = getSharedPreferences("settings_info", Context.MODE_PRIVATE);
        page1_edittext_userid.setText(settings.getString("userid", ""));
        page1_chk_savepwd.setChecked(settings.getBoolean("savepwd", false));
        // The password is restored only when save-password was stored as checked, which matches
        // what onStop writes.
        if (page1_chk_savepwd.isChecked()) {
            page1_edittext_userpwd.setText(settings.getString("userpwd", ""));
        }

        page1_text_register = (TextView) page1.findViewById(R.id.text_register);
        page1_text_register.setOnClickListener(new page1_btn_onclick());
        page1_text_mlogin = (TextView) page1.findViewById(R.id.text_mlogin);
        page1_text_mlogin.setOnClickListener(new page1_btn_onclick());
        page1_text_companyname = (TextView) page1.findViewById(R.id.foot_companyname);
        page1_text_companyname.setOnClickListener(new page1_btn_onclick());

        // 手机号登录
        ImageView image_mblogin = (ImageView) page1.findViewById(R.id.image_mblogin);
        page1_linear_userid = (LinearLayout) page1.findViewById(R.id.linear_userid);
        page1_linear_mobile = (LinearLayout) page1.findViewById(R.id.linear_mobile);
        page1_edittext_mobile = (EditText) page1.findViewById(R.id.edittext_mobile);
        page1_deltxt_mobile = (ImageView) page1.findViewById(R.id.deltxt_mobile);
        page1_edittext_code = (EditText) page1.findViewById(R.id.edittext_code);
        page1_button_getcode = (Button) page1.findViewById(R.id.button_getcode);
        page1_checkbox_savemobile = (CheckBox) page1.findViewById(R.id.checkbox_savemobile);
        TextView button_test2 = (TextView) page1.findViewById(R.id.button_test2);

        image_mblogin.setOnClickListener(new page1_btn_onclick());
        page1_edittext_mobile.setOnFocusChangeListener(new page1_edit_onfocuschange());
        page1_deltxt_mobile.setOnClickListener(new page1_btn_onclick());
        page1_button_getcode.setOnClickListener(new page1_btn_onclick());
        page1_checkbox_savemobile.setOnClickListener(new page1_btn_onclick());
        button_test2.setOnClickListener(new page1_btn_onclick());

        page1_checkbox_savemobile.setChecked(settings.getBoolean("savemobile", false));
        if (page1_checkbox_savemobile.isChecked()) {
            page1_edittext_mobile.setText(settings.getString("mobile", ""));
        }

        // 隐私保护&用户协议
        page1_chk_agreement = (CheckBox) page1.findViewById(R.id.checkbox_agreement);
        page1_chk_agreement.setChecked(settings.getBoolean("agreement", false));
        page1_text_privacy = (TextView) page1.findViewById(R.id.text_privacy);
        page1_text_agreement = (TextView) page1.findViewById(R.id.text_agreement);
        page1_text_privacy.setOnClickListener(new page1_btn_onclick());
        page1_text_agreement.setOnClickListener(new page1_btn_onclick());
        // INVISIBLE keeps the row's space when hidden. Without the checkbox mode, a user who has
        // never accepted the policy is sent to App_Privacy at once with request code 1000.
        page1.findViewById(R.id.linear_privacy).setVisibility(CommonInfo.chkPrivacyBox ? View.VISIBLE : View.INVISIBLE);
        if (!CommonInfo.chkPrivacyBox && !settings.getBoolean("privacy", false)) {
            showPrivacy(0);
        }
    }

    /**
     * Shows a field's clear icon only while that field has focus, so at most one clear icon of the
     * three is visible at a time.
     */
    class page1_edit_onfocuschange implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int vi;
            if (hasFocus) {
                vi = View.VISIBLE;
            } else {
                vi = View.INVISIBLE;
            }
            switch (v.getId()) {
                case R.id.edittext_userid:
                    page1_deltxt_userid.setVisibility(vi);
                    break;
                case R.id.edittext_userpwd:
                    page1_deltxt_userpwd.setVisibility(vi);
                    break;
                case R.id.edittext_mobile:
                    page1_deltxt_mobile.setVisibility(vi);
                    break;
                default:
            }
        }
    }

    /**
     * One listener class serves every clickable view on page 0 and dispatches on view id. Both
     * test buttons run the same connection test.
     */
    class page1_btn_onclick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_setting:
                    viewpager.setCurrentItem(1, true);
                    break;
                case R.id.button_login:
                    page1_login();
                    break;
                case R.id.button_test:
                    page1_test();
                    break;
                // In checkbox mode the footer opens PrivacyPath in an external viewer; otherwise
                // it reopens the privacy acceptance screen.
                case R.id.foot_companyname:
                    if (CommonInfo.chkPrivacyBox) {
                        showEmWebSite();
                    } else {
                        showPrivacy(0);
                    }
                    break;
                case R.id.button_test2:
                    page1_test();
                    break;
                case R.id.text_mlogin:
                // The text link and the icon share one case; mode 0 asks switchMbLogin to toggle
                // whichever form is showing.
                case R.id.image_mblogin: {
                    Integer mbLoginMode = 0;
                    switchMbLogin(mbLoginMode);
                    break;
                }
                case R.id.text_register:
                    registerShow();
                    break;
                case R.id.deltxt_userid:
                    page1_edittext_userid.setText("");
                    break;
                case R.id.deltxt_userpwd:
                    page1_edittext_userpwd.setText("");
                    break;
                case R.id.deltxt_mobile:
                    page1_edittext_mobile.setText("");
                    break;
                case R.id.button_getcode:
                    page1_getVerifCode();
                    break;
                case R.id.text_privacy: {
                    showPrivacy(1);
                    break;
                }
                case R.id.text_agreement: {
                    showAgreement();
                    break;
                }
            }
        }
    }

    // 切换账号登录/手机号登录, mbLoginMode<1 时在两者间切换
    private void switchMbLogin(Integer mbLoginMode) {
        // Values below 1 toggle based on the account row: if it is visible, the mode becomes 2.
        // Mode 2 shows the mobile form; any other value shows the account form. page1_login reads
        // the same visibility to decide which credentials to send.
        if (mbLoginMode < 1) {
            if (page1_linear_userid.getVisibility() == View.VISIBLE) {
                mbLoginMode = 2;
            } else {
                mbLoginMode = 1;
            }
        }
        if (mbLoginMode == 2) {
            page1_linear_userid.setVisibility(View.GONE);
            page1_linear_mobile.setVisibility(View.VISIBLE);
            page1_text_mlogin.setText(getResources().getString(R.string.txt_acclogin));
        } else {
            page1_linear_userid.setVisibility(View.VISIBLE);
            page1_linear_mobile.setVisibility(View.GONE);
            page1_text_mlogin.setText(getResources().getString(R.string.txt_moblogin));
        }
    }

    /**
     * Opens the registration dialog and takes its result through registerDone.
     */
    private void registerShow() {
        // 注册、并改绑手机号
        Dialog_Register.Builder builder = new Dialog_Register.Builder(this, myThemeCls.ScreenStyle);
        Dialog_Register dialog = builder.create();
        dialog.setOnRegisterListener(this::registerDone);
        dialog.show();
    }

    public void registerDone(String mobileStr, String codeStr) {
        // Only a non-empty number that passes verifyPhoneNum switches to mobile login, fills the
        // number and code, and ticks save-mobile; anything else leaves page 0 untouched.
        if (!mobileStr.isEmpty()) {
            if (CommonFunction.verifyPhoneNum(mobileStr)) {
                switchMbLogin(2);
        page1_edittext_mobile.setText(mobileStr);
        page1_edittext_code.setText(codeStr);
        page1_checkbox_savemobile.setChecked(true);
            }
        }
    }

    // 计时器
    private CountDownTimer countDownTimer;   //计时器
    /**
     * 60 000 ms at 1 000 ms steps gives one button update per second for a minute.
     */
    private static final long TOTAL_TIME = 60 * 1000; // 60秒，总时长
    private static final long INTERVAL = 1000; // 1秒，倒计时的步长,间隔为一秒

    // 处理计时器结束后的逻辑
    private void handleTimerFinish() {
        // Shared by the timer's natural end and stopTimerAndFinish, so the button returns to its
        // enabled label on both paths.
        page1_button_getcode.setEnabled(true);
        page1_button_getcode.setText(R.string.login_getcode);
    }

    // 手动结束计时器并处理相关逻辑
    private void stopTimerAndFinish() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handleTimerFinish();
    }

    // 获取手机验证码
    private void page1_getVerifCode() {
        // Checks run in order: network, then a non-empty trimmed number, then the format check.
        // The first failure shows a toast, and no timer or request starts.
        if (!CommonFunction.checkNetwork(this)) {// 没网络提示
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        String mobileStr = page1_edittext_mobile.getText().toString().trim();
        if (mobileStr.length() <= 0) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonFunction.verifyPhoneNum(mobileStr)) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled and the countdown starts before the request is sent, so further
        // taps are blocked for the whole 60 seconds even while the request is still pending.
        page1_button_getcode.setEnabled(false);
        countDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 计时器每一步的处理，如更新UI等
                long secondsRemaining = millisUntilFinished / 1000;
                // Whole seconds left, truncated; e.g. 45300 ms left gives 45 followed by the
                // resend suffix.
                String msgStr = secondsRemaining + "秒后重发";
                page1_button_getcode.setText(msgStr);
            }

            @Override
            public void onFinish() {
                // 计时器结束后的处理
                handleTimerFinish();
            }
        };
        // 开始计时器
        countDownTimer.start();

        // The request runs off the main thread. Its outcome goes through myhandler: a toast on
        // success, a modal notice on failure.
        new Thread() {
            @Override
            public void run() {
                try {
                    TOuter tout = DataFunction.M_Login_mbcode(mobileStr);
                    if (tout.r) {
                        Message msg = myhandler.obtainMessage(MSGSHOWINFO, 1, 0);
                        msg.obj = "验证码已发送到您的手机，请注意查收";
                        myhandler.sendMessage(msg);
                    } else {
                        // A blank server error falls back to a generic failure text.
                        Message msg = myhandler.obtainMessage(MSGSHOWINFO, 0, 0);
                        msg.obj = tout.ErrorInfo.isEmpty() ? "验证码发送失败" : tout.ErrorInfo;
                        myhandler.sendMessage(msg);
                        // CountDownTimer and the button belong to the main thread, so stopping the
                        // timer is posted back with runOnUiThread. This reopens the button at once
                        // after a failed send.
                        runOnUiThread(()->{
                            stopTimerAndFinish();
                        });
                    }
                } catch (Exception e) {
                    // An exception here is only printed; no message is posted and the countdown
                    // runs to its normal end.
                    System.out.println(e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Flag 0 starts the acceptance screen for a result with request code 1000, and
     * onActivityResult handles it by result code. Any other flag only displays the policy page.
     */
    private void showPrivacy(int flag) {
        if (flag == 0) {
            Intent intent = new Intent(this, App_Privacy.class);
            startActivityForResult(intent, 1000);
        } else {
            modalWebViewShow("app_Privacy","隐私政策","",CommonInfo.PrivacyPath, "", "");
        }
    }

    private void showAgreement() {
        modalWebViewShow("app_Agreement","用户协议","", CommonInfo.AgreementPath, "", "");
    }

    private void showEmWebSite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonInfo.PrivacyPath));
        startActivity(intent);
    }
    /**
     * Packs the arguments into the extras Main_ModalView receives. Subtitle and image are sent
     * empty, iFlag is 0, and script travels as "initFun".
     */
    private void modalWebViewShow(String key, String titlename, String rightbutton, String url, String script, String reserved) {
        Intent intent = new Intent(this, Main_ModalView.class);//跳转界面
        intent.putExtra("iKey", key);
        intent.putExtra("iTitle", titlename);
        intent.putExtra("iSubTitle", "");
        intent.putExtra("iRbutton", rightbutton);
        intent.putExtra("iImage", "");
        intent.putExtra("iUrl", url);
        intent.putExtra("initFun", script);
        intent.putExtra("iFlag", 0);
        startActivity(intent);
    }

    // 登陆操作--------------------
    final int Input_ScanCode = 1001;
    /**
     * Result codes compared in onActivityResult. Input_ScanCode is also the scanner's request code
     * and is passed to it as the "ResultCode" extra.
     */
    final int Privacy_Result = 2000;

    /**
     * Finishing after the start removes the login screen from the back stack.
     */
    private void page1_ac_enter() {
        Intent intent = new Intent(this, Activity_Main.class);//跳转界面
        startActivity(intent);
        this.finish();
    }

    /**
     * Two thread slots alternate. Starting in a slot first interrupts and drops any older thread
     * held there, and the cancel flag is reset so this attempt's result will be shown.
     */
    private void page1_ac_login(int threadSlot) {
        dialog_login();
        LoginThreadCanceled = false;
        if (threadSlot == 0) {
            if (page1_FloginthreadA != null) {
                page1_FloginthreadA.interrupt();
                page1_FloginthreadA = null;
            }
            page1_FloginthreadA = new LoginThread();
            page1_FloginthreadA.start();
        } else if (threadSlot == 1) {
            if (page1_FloginthreadB != null) {
                page1_FloginthreadB.interrupt();
                page1_FloginthreadB = null;
            }
            page1_FloginthreadB = new LoginThread();
            page1_FloginthreadB.start();
        }
    }

    /**
     * Credentials are copied from the views into these fields before a thread starts, so the
     * thread reads fixed strings instead of views. Per attempt, either the account pair or the
     * mobile pair is filled and the other stays empty.
     */
    LoginThread page1_FloginthreadA = null;
    LoginThread page1_FloginthreadB = null;
    String page1_FUserID = "";
    String page1_FUserPwd = "";
    String page1_FMobile = "";
    String page1_FVerifCode = "";
    int LoginThreadFlag = 0;
    /**
     * Set inside LoginThread.run and cleared in its finally block; page1_login refuses a new
     * attempt while it is true.
     */
    boolean LoginThreadRunning = false;
    boolean LoginThreadCanceled = false;

    private void page1_login() {
        // Validation order: no running attempt, network, agreement tick when the checkbox mode is
        // on, then the fields of whichever form is visible. Each failure shows a toast and returns
        // before any thread or dialog starts.
        if (LoginThreadRunning) {
            Toast.makeText(this, "上个登录线程尚未结束,稍后再试！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonFunction.checkNetwork(this)) {//没网络提示
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        if (CommonInfo.chkPrivacyBox) {
            if (!page1_chk_agreement.isChecked()) {
                Toast.makeText(this, "请先勾选\"我已阅读并同意隐私协议和用户协议\"", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // All four fields are cleared first, so values from a previous attempt in the other mode
        // are not sent along.
        page1_FUserID = "";
        page1_FUserPwd = "";
        page1_FMobile = "";
        page1_FVerifCode = "";
        if (page1_linear_mobile.getVisibility() == View.VISIBLE) {
            String mobileStr = page1_edittext_mobile.getText().toString().trim();
            if (mobileStr.isEmpty() || !CommonFunction.verifyPhoneNum(mobileStr)) {
                Toast.makeText(this, R.string.login_invalidmobile, Toast.LENGTH_SHORT).show();
                return;
            }
            page1_FMobile = mobileStr;
            String codeStr = page1_edittext_code.getText().toString().trim();
            if (codeStr.isEmpty()) {
                Toast.makeText(this, R.string.login_invalidcode, Toast.LENGTH_SHORT).show();
                return;
            }
            page1_FVerifCode = codeStr;
        } else {
            String userIdStr = page1_edittext_userid.getText().toString().trim();
            if (userIdStr.isEmpty()) {
                Toast.makeText(this, R.string.login_invaliduserid, Toast.LENGTH_SHORT).show();
                return;
            }
            page1_FUserID = userIdStr;
            // The password is not trimmed, unlike the user id, so leading or trailing spaces reach
            // the server.
            String userPwdStr = page1_edittext_userpwd.getText().toString();
            if (userPwdStr.isEmpty()) {
                Toast.makeText(this, R.string.login_invalidpwd, Toast.LENGTH_SHORT).show();
                return;
            }
            page1_FUserPwd = userPwdStr;
        }
        // Client info is taken fresh for each attempt before the thread starts.
        CommonInfo.ClientInfo = CommonFunction.GetClientInfo();
        // Flips between 0 and 1 each attempt; e.g. the first login uses slot 1 (B), the second
        // slot 0 (A).
        LoginThreadFlag = LoginThreadFlag == 1 ? 0 : 1;


        page1_ac_login(LoginThreadFlag);
    }

    /**
     * Performs the login on a worker thread, fills CommonInfo.userInfo from the reply, and reports
     * to myhandler with MSGLOGINCODE.
     */
    class LoginThread extends Thread {
        public void run() {
            try {
                LoginThreadRunning = true;
                // The client token is reset before every login call.
                CommonFunction.ReSetClientToken(Activity_Login.this);
                TOuter tout = DataFunction.M_Login(page1_FUserID, page1_FUserPwd, page1_FMobile, page1_FVerifCode, 0);
                if (LoginThreadCanceled) {
                    return;
                }
                // Success needs tout.r true and a non-empty tout.s. A true r with an empty s is
                // reported as a failure with ErrorInfo.
                if (tout.r && !tout.s.isEmpty()) {
                    JSONObject jo = new JSONObject(tout.s);
                    // Missing numeric fields default to -1 and missing text fields to an empty
                    // string. The typed password and mobile code are stored as entered, not taken
                    // from the reply.
                    CommonInfo.userInfo.userId = CommonFunction.jsonGetFieldAsIntDef(jo, "userId", -1);
                    CommonInfo.userInfo.userCode = CommonFunction.jsonGetFieldDef(jo, "userCode", "");
                    CommonInfo.userInfo.userName = CommonFunction.jsonGetFieldDef(jo, "name", "");
                    CommonInfo.userInfo.userPwd = page1_FUserPwd;
                    CommonInfo.userInfo.mobile = page1_FMobile;
                    CommonInfo.userInfo.verifCode = page1_FVerifCode;
                    CommonInfo.userInfo.picture = CommonFunction.jsonGetFieldDef(jo, "picturePath", "");
                    CommonInfo.userInfo.bookId = CommonFunction.jsonGetFieldDef(jo, "bookId", "");
                    CommonInfo.userInfo.bookName = CommonFunction.jsonGetFieldDef(jo, "bookName", "");
                    CommonInfo.userInfo.shopId = CommonFunction.jsonGetFieldAsIntDef(jo, "shopId", -1);
                    CommonInfo.userInfo.logined = 1;
                    // The success message is posted before the system-log call, so the handler may
                    // already be starting the main screen while that call is still running here.
                    Message msg = myhandler.obtainMessage(MSGLOGINCODE, 0, 0);
                    msg.obj = tout;
                    myhandler.sendMessage(msg);
                    DataFunction.M_SetBasSysLog("登录系统", 0, 1);
                } else {
                    // Failure text is the login_faild string, a space, then the server's error
                    // text.
                    Message msg = myhandler.obtainMessage(MSGLOGINCODE, -1, 0);
                    msg.obj = context.getResources().getString(R.string.login_faild) + " " + tout.ErrorInfo;
                    myhandler.sendMessage(msg);
                }
            } catch (Exception em) {
                // Exceptions, JSON parse errors included, are reported like failures unless the
                // activity has been destroyed.
                if (LoginThreadCanceled) {
                    return;
                }
                Message msg = myhandler.obtainMessage(MSGLOGINCODE, -1, 0);
                msg.obj = context.getResources().getString(R.string.login_faild) + " " + em.getMessage();
                myhandler.sendMessage(msg);
            } finally {
                LoginThreadRunning = false;
            }

        }
    }

    // 测试--------------------
    boolean TestThreadRunning = false;
    /**
     * Set by onDestroy; the test thread checks it after the network call and posts nothing when it
     * is set.
     */
    boolean TestThreadCanceled = false;

    /**
     * The dialog opens before the thread starts; the handler closes it when MSGTESTCODE arrives.
     */
    private void page1_test() {
        if (TestThreadRunning) {
            Toast.makeText(this, "上个测试线程尚未结束,稍后再试！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonFunction.checkNetwork(this)) {//没网络提示
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        dialog_test();
        new Thread() {
            public void run() {
                // Both flags are set inside the thread, so the canceled flag is cleared only once
                // the test actually begins.
                TestThreadRunning = true;
                TestThreadCanceled = false;
                try {
                    TOuter tout = DataFunction.ConnectionTest(context);
                    if (TestThreadCanceled) {
                        return;
                    }
                    String strinfo = "";
                    if (tout.r) {
                        strinfo = tout.s;
                    } else {
                        strinfo = tout.ErrorInfo;
                    }
                    // The handler ignores arg1 for this code, so success text and error text are
                    // both shown in the same notice.
                    Message msg = myhandler.obtainMessage(MSGTESTCODE, 0, 0, strinfo);
                    myhandler.sendMessage(msg);
                } catch (Exception e) {
                    if (TestThreadCanceled) {
                        return;
                    }
                    Message msg = myhandler.obtainMessage(MSGTESTCODE, -1, 0, e.getMessage());
                    myhandler.sendMessage(msg);
                } finally {
                    TestThreadRunning = false;
                }
            }
        }.start();
    }


    // 以下是page2------------------------------------------------------------------------------------------------------------------
    // title
    LinearLayout page2_title = null;
    ImageView page2_title_backbtn = null;
    ImageView page2_title_addbtn = null;
    SwipeRefreshLayout page2_mSwipeLayout;
    ListView page2_mid_listView;
    /**
     * Index into page2_data of the row treated as selected. page2_refresh points it at the default
     * scheme's row, or 0 when none matches.
     */
    int page2_cur_pos = 0;
    List<TSettingItem> page2_data;
    page2_ListAdapter page2_adapter;
    /**
     * True means the list must be rebuilt the next time page 1 is selected. page2_refresh clears
     * it; a successful save sets it.
     */
    boolean page2_datachanged = true;
    class page2_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_backbtn:
                    viewpager.setCurrentItem(0, true);
                    break;
                // Opens the editor with an empty scheme name, which makes page3_refresh load
                // default values.
                case R.id.title_addbtn:
                    viewpager.setCurrentItem(2, true);
                    page3_refresh("");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The arrow's tag is its row position, set in getView. Selecting a row and forcing
     * page3_refresh loads that row's scheme through page2_getcurscheme even when the editor
     * already holds another scheme.
     */
    class page2_itembtn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            page2_cur_pos = (int) v.getTag();
            page2_adapter.notifyDataSetChanged();
            viewpager.setCurrentItem(2, true);
            page3_refresh(true);
        }
    }

    class page2_RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            page2_refresh();
        }
    }

    /**
     * Binds page 1's views. The list view and data list are reused when they already exist.
     */
    private void page2_showContent() {
        page2_title = (LinearLayout) page2.findViewById(R.id.top_title);
        if (myThemeCls.setstatusneed == 1) {
            page2_title.setPadding(0, myThemeCls.statusHeight, 0, 0);
        }
        page2_title_backbtn = (ImageView) page2.findViewById(R.id.title_backbtn);
        page2_title_addbtn = (ImageView) page2.findViewById(R.id.title_addbtn);

        page2_title_backbtn.setOnClickListener(new page2_btn_onclick());
        page2_title_addbtn.setOnClickListener(new page2_btn_onclick());

        if (page2_mid_listView == null) {
            page2_mid_listView = (ListView) page2.findViewById(R.id.mid_listview);
        }
        if (page2_data == null) {
            page2_data = new ArrayList<TSettingItem>();
        }
        // The adapter wraps the same page2_data object that page2_refresh clears and refills, so
        // that list must be changed in place and never replaced.
        page2_adapter = new page2_ListAdapter(this, page2_data);
        page2_mid_listView.setAdapter(page2_adapter);
        page2_mid_listView.setOnItemClickListener(page2_onItemClickListener);
        page2_mid_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        page2_mSwipeLayout = (SwipeRefreshLayout) page2.findViewById(R.id.swipe_refresh);
        page2_mSwipeLayout.setOnRefreshListener(new page2_RefreshListener());
        page2_mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Rebuilds the list rows from storage. For stored schemes A (section 1), B and C it produces:
     * header style 1, A, header style 2, B, C, then the bottom spacer. With default B,
     * page2_cur_pos becomes 3.
     */
    private void page2_refresh() {
        String def_scheme = CommonInfo.curSettingItem.server_scheme;
        page2_cur_pos = 0;
        if (page2_data == null) {
            page2_data = new ArrayList<TSettingItem>();
        }
        page2_data.clear();
        List<TSettingItem> list = SQLiteFunction.ServerScheme_getList(this);
        // With no stored schemes the list gets one placeholder row (style -1) that opens the
        // editor, plus the bottom spacer.
        if (list.size() > 0) {
            TSettingItem currentHeader = new TSettingItem();
            currentHeader.server_scheme = "";
            currentHeader.style = 1;
            currentHeader.flag = 1;
            page2_data.add(currentHeader);
            // 添加配置
            for (int i = 0; i < list.size(); i++) {
                // Only the first scheme with section 1 is listed under the current-server header;
                // later section-1 entries appear in neither group.
                TSettingItem myitem = list.get(i);
                if (myitem.section == 1) {
                    myitem.style = 1;
                    myitem.flag = 0;
                    page2_data.add(myitem);
                    break;
                }
            }
            // 分割线
            TSettingItem otherHeader = new TSettingItem();
            otherHeader.server_scheme = "";
            otherHeader.style = 2;
            otherHeader.flag = 1;
            page2_data.add(otherHeader);
            for (int i = 0; i < list.size(); i++) {
                TSettingItem myitem = list.get(i);
                if (myitem.section != 1) {
                    myitem.style = 0;
                    myitem.flag = 0;
                    page2_data.add(myitem);
                }
            }
        } else {
            TSettingItem listitem = new TSettingItem();
            listitem.server_scheme = "";
            listitem.style = -1;
            listitem.flag = 0;
            page2_data.add(listitem);
        }
        // Header rows have an empty scheme name, so a blank default scheme matches the header at
        // index 0. If nothing matches, page2_cur_pos stays 0.
        for (int i = 0; i < page2_data.size(); i++) {
            TSettingItem myitem = page2_data.get(i);
            if (myitem.server_scheme.equals(def_scheme)) {
                page2_cur_pos = i;
                break;
            }
        }

        TSettingItem bottomItem = new TSettingItem();
        bottomItem.server_scheme = "";
        bottomItem.style = 0;
        bottomItem.flag = 2;
        page2_data.add(bottomItem);
        page2_adapter.notifyDataSetChanged();
        // The flag is cleared and the spinner stopped only after the adapter is notified, so a
        // pull-to-refresh ends with fresh rows.
        page2_datachanged = false;
        page2_mSwipeLayout.setRefreshing(false);
    }

    private AdapterView.OnItemClickListener page2_onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item from the row's tag, set in getView. Headers (flag 1) and the bottom
            // spacer (flag 2) ignore clicks.
            TSettingItem myitem = (TSettingItem) view.getTag();
            if (myitem != null && myitem.flag == 0) {
                // A scheme row becomes the default. The placeholder (style -1) opens an empty
                // editor instead.
                if (myitem.style >= 0) {
                    page2_cur_pos = position;
                    page2_setcurscheme();
                } else if (myitem.style == -1) {
                    viewpager.setCurrentItem(2, true);
                    page3_refresh("");
                }
            }
        }
    };

    // 调用该方法设置方案
    private void page2_setcurscheme() {
        // Takes the selected row's name and stores it as default. The following page2_refresh
        // reselects the row from CommonInfo.curSettingItem.
        page2_setcurscheme(page2_getcurscheme());
    }

    private void page2_setcurscheme(String cur_scheme) {
        SQLiteFunction.ServerScheme_setDef(this.context, cur_scheme);
        page2_refresh();
    }

    private String page2_getcurscheme() {
        String cur_scheme = "";
        // Returns the name at page2_cur_pos only when that row is a real entry (flag 0). Headers,
        // the spacer and empty names fall back to the current setting's scheme, e.g. with an empty
        // list the placeholder's empty name yields the current scheme.
        if (page2_data != null && page2_data.size() > 0 && page2_cur_pos >= 0) {
            TSettingItem curitem = page2_data.get(page2_cur_pos);
            if (curitem != null && curitem.flag == 0) {
                cur_scheme = curitem.server_scheme;
            }
        }
        if (cur_scheme.equals("")) {
            cur_scheme = CommonInfo.curSettingItem.server_scheme;
        }
        return cur_scheme;
    }

    // 服务器方案列表
    class page2_ListAdapter extends BaseAdapter {
        /**
         * Adapter over page2_data. getView inflates a fresh row on each call and picks the layout
         * by flag: 1 section header, 0 scheme row, 2 bottom spacer.
         */
        private Activity context;
        private List<TSettingItem> list;

        public page2_ListAdapter(Activity context, List<TSettingItem> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are discarded, so every row is inflated anew and carries its current
            // item as its tag.
            convertView = null;
            TSettingItem myitem = list.get(position);

            try {
                switch (myitem.flag) {
                    case 1: {
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.common_list_subtitle_xlarge : R.layout.common_list_subtitle, null);
                        View viewsepar = convertView.findViewById(R.id.list_text_subsepar);
                        TextView textview = (TextView) convertView.findViewById(R.id.list_text_subtitle);
                        switch (myitem.style) {
                            case 1:
                                viewsepar.setVisibility(View.GONE);
                                textview.setText(getResources().getString(R.string.text_currentserver));
                                break;
                            case 2:
                                viewsepar.setVisibility(View.VISIBLE);
                                textview.setText(getResources().getString(R.string.text_otherserver));
                                break;
                            default:
                        }
                        convertView.setTag(myitem);
                        break;
                    }
                    case 0: {// 正常显示
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.login_page2_item_xlarge : R.layout.login_page2_item, null);
                        TextView list_title = (TextView) convertView.findViewById(R.id.list_text_title);
                        TextView list_detail = (TextView) convertView.findViewById(R.id.list_text_detail);
                        ImageView list_image = (ImageView) convertView.findViewById(R.id.list_button);

                        // The row position travels on the arrow icon so page2_itembtn_onclick
                        // knows which scheme to edit.
                        list_image.setTag(position);
                        list_image.setOnClickListener(new page2_itembtn_onclick());

                        if (myitem.style != -1) // 已有方案
                        {
                            list_title.setText(myitem.server_scheme);
                            String strurl = "";
                            String strbook = "";
                            // The book id is appended as a query; e.g. bookId "01" adds
                            // "?bookId=01" after the URL that ServerUrlCls builds.
                            if (!myitem.server_bookId.equals("")) {
                                strbook = "?bookId=" + myitem.server_bookId;
                            }
                            strurl = ServerUrlCls.shareInstance().getServerUrlStrB(myitem, false);
                            list_detail.setText(strurl + strbook);
                        } else {
                            // Placeholder row, shown only when no scheme is stored.
                            list_title.setText(getResources().getString(R.string.text_newservertip1));
                            String strurl = "(" + getResources().getString(R.string.text_newservertip2) + ")";
                            list_detail.setText(strurl);
                        }
                        // Rows in the current-server group are drawn in orange (RGB 255, 165, 0).
                        if (myitem.style == 1) {
                            list_title.setTextColor(Color.rgb(0xff, 0xa5, 0x0));
                        }
                        convertView.setTag(myitem);
                    }
                    break;
                    case 2:// 底部空白
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.common_list_bottom2_xlarge : R.layout.common_list_bottom2, null);
                        convertView.setTag(myitem);
                        break;
                }
            } catch (Exception e) {
                // Any exception is printed, and whatever view was built so far is returned.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    // 以下是page3------------------------------------------------------------------------------------------------------------------
    // title
    LinearLayout page3_title = null;
    ImageView page3_title_backbtn = null;
    ImageView page3_title_scanbtn = null;
    ImageView page3_title_menubtn = null;
    //body
    SwipeRefreshLayout page3_mSwipeLayout;
    ListView page3_mid_listView;
    List<TKeyValue> page3_data;
    page3_ListAdapter page3_adapter;
    /**
     * Position of the last editor row whose icon was tapped; it is only written.
     */
    int page3_cur_pos = 0;
    /**
     * Name of the scheme being edited. Empty means nothing is loaded or a new scheme is being set
     * up; the title row shows scheme_blank in that case.
     */
    String page3_cur_scheme = "";
    //bottom
    ImageView page3_button_add = null;
    ImageView page3_button_del = null;
    TextView page3_button_default = null;
    TextView page3_button_save = null;
    //二维码内容
    String page3_myContentStr = "";

    /**
     * Row taps do nothing; editor rows act only through their own icons and text fields.
     */
    private AdapterView.OnItemClickListener page3_onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };


    class page3_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_backbtn:
                    viewpager.setCurrentItem(1, true);
                    break;
                case R.id.title_menubtn:
                    page3_showMenu();
                    break;
                case R.id.title_scanbtn:
                    page3_scancode_begin();
                    break;
                case R.id.button_add:
                    page3_saveas();
                    break;
                case R.id.button_del:
                    // Delete is offered only for a named scheme; an empty name or scheme_blank
                    // does nothing.
                    String schemename = page3_cur_scheme.equals(SQLiteFunction.scheme_blank) ? "" : page3_cur_scheme;
                    if (!schemename.equals("")) {
                        dialog_schemedel();
                    }
                    break;
                case R.id.button_default:
                    page3_loaddefault();
                    break;
                case R.id.button_save:
                    page3_scheme_save();
                    break;
                default:
                    break;
            }
        }
    }

    class page3_itemedit_onfocuschange implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The two icons were stored on the text field as tags keyed by view ids in getView.
            // Both are shown while the field has focus and hidden when it loses it.
            View viewdel = (View) v.getTag(R.id.deltxt_button);
            View viewbtn = (View) v.getTag(R.id.list_button);
            int vi;
            if (hasFocus) {
                vi = View.VISIBLE;
            } else {
                vi = View.INVISIBLE;
            }
            viewdel.setVisibility(vi);
            viewbtn.setVisibility(vi);
        }
    }

    class page3_itembtn_onclick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Typed text is copied into page3_data first, because notifyDataSetChanged below
            // rebuilds every row from that list and would otherwise discard on-screen edits.
            page3_scheme_savetodata();
            int mypos = (int) v.getTag();
            TKeyValue myitem = page3_data.get(mypos);
            // Only editable rows (flag 0) and the QR row (flag 3) respond; the title and spacer
            // rows do not.
            if (myitem != null && (myitem.flag == 0 || myitem.flag == 3)) {
                switch (v.getId()) {
                    case R.id.deltxt_button:
                        myitem.keyValue = "";
                        break;
                    case R.id.list_button:
                        switch (myitem.style) {
                            case 0:
                                // The name row's fill icon puts in the current scheme name, or a
                                // fixed default label when there is none or it is scheme_blank.
                                myitem.keyValue = !page3_cur_scheme.equals("") && !page3_cur_scheme.equals(SQLiteFunction.scheme_blank) ? page3_cur_scheme : "默认";
                                break;
                            case 1:
                                myitem.keyValue = "http://";
                                break;
                            case 2:
                                // Fills the port from the default settings, converted to text by
                                // ObjectToStrDef.
                                myitem.keyValue = CommonFunction.ObjectToStrDef(CommonInfo.defSettingItem.server_port);
                                break;
                            case 3:// 帐套编号
                                // The book id is not set here; the fetch runs in the background
                                // and page3_setBookId writes the value once the user picks an
                                // entry.
                                page3_GetBookList();
                                break;
                            default:
                                break;
                        }
                        break;
                    case R.id.list_textshare: {
                        // The bitmap was stored in the item's obj by getView when the QR row was
                        // drawn.
                        Bitmap bitmap = (Bitmap) myitem.obj;
                        page3_shareImage(bitmap);
                        break;
                    }
                    default:
                        break;
                }
            }
            page3_cur_pos = mypos;
            page3_adapter.notifyDataSetChanged();
        }
    }

    // 分享二维码
    private void page3_shareImage(Bitmap bitmap) {
        Activity activity = this;
        // Saves the bitmap to the cache under "qrCode"; the callback gets a string that is parsed
        // as a Uri and shared.
        Common_File.saveImageToCache(this,bitmap, "qrCode", new ICustomDialogCallback() {
            @Override
            public void onOk(String info) {
                Uri imageUri = Uri.parse(info);
                CommonFunction.ShareImage(activity, imageUri);
            }
        });
    }

    class page3_RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Pull-to-refresh reloads the scheme from storage and drops unsaved edits; a blank
            // name reloads defaults.
            String cur_scheme = page3_cur_scheme.equals(SQLiteFunction.scheme_blank) ? "" : page3_cur_scheme;
            page3_refresh(cur_scheme);
        }
    }

    /**
     * Binds the editor page's views and loads its first content. It must run after
     * page2_showContent, because page3_refresh reads page2_data.
     */
    private void page3_showContent() {
        page3_title = (LinearLayout) page3.findViewById(R.id.top_title);
        if (myThemeCls.setstatusneed == 1) {
            page3_title.setPadding(0, myThemeCls.statusHeight, 0, 0);
        }
        page3_title_backbtn = (ImageView) page3.findViewById(R.id.title_backbtn);
        page3_title_scanbtn = (ImageView) page3.findViewById(R.id.title_scanbtn);
        page3_title_menubtn = (ImageView) page3.findViewById(R.id.title_menubtn);

        page3_title_backbtn.setOnClickListener(new page3_btn_onclick());
        page3_title_scanbtn.setOnClickListener(new page3_btn_onclick());
        page3_title_menubtn.setOnClickListener(new page3_btn_onclick());

        if (page3_mid_listView == null) {
            page3_mid_listView = (ListView) page3.findViewById(R.id.mid_listview);
        }
        if (page3_data == null) {
            page3_data = new ArrayList<TKeyValue>();
        }
        page3_adapter = new page3_ListAdapter(this, page3_data);
        page3_mid_listView.setAdapter(page3_adapter);
        page3_mid_listView.setOnItemClickListener(page3_onItemClickListener);

        page3_button_add = (ImageView) page3.findViewById(R.id.button_add);
        page3_button_del = (ImageView) page3.findViewById(R.id.button_del);
        page3_button_default = (TextView) page3.findViewById(R.id.button_default);
        page3_button_save = (TextView) page3.findViewById(R.id.button_save);

        page3_button_add.setOnClickListener(new page3_btn_onclick());
        page3_button_del.setOnClickListener(new page3_btn_onclick());
        page3_button_default.setOnClickListener(new page3_btn_onclick());
        page3_button_save.setOnClickListener(new page3_btn_onclick());


        page3_mSwipeLayout = (SwipeRefreshLayout) page3.findViewById(R.id.swipe_refresh);
        page3_mSwipeLayout.setOnRefreshListener(new page3_RefreshListener());
        page3_mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        page3_refresh(false);

        // 长按标题栏显示/隐藏菜单按钮
        page3_title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the title toggles the menu button between visible and GONE.
                int chk = page3_title_menubtn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                page3_title_menubtn.setVisibility(chk);
                return true;
            }
        });
    }

    private void page3_refresh(boolean forcerefresh) {
        String scheme_name = page2_getcurscheme();
        // Reloads when forced, when nothing is loaded, or when the list's selection differs; e.g.
        // editor on "A" and selection "B" reloads B, while "A" with no force keeps the edits.
        boolean refresh = forcerefresh || page3_cur_scheme.equals("") || !scheme_name.equals(page3_cur_scheme) ? true : false;
        if (refresh) {
            page3_refresh(scheme_name);
        }
    }

    private void page3_refresh(String scheme_name) {
        // Set before page3_loaddefault can run, because the defaults' name row and the title row
        // read page3_cur_scheme.
        page3_cur_scheme = scheme_name;
        if (page3_cur_scheme.equals("") || page3_cur_scheme.equals(SQLiteFunction.scheme_blank)) {
            page3_loaddefault();
            return;
        }
        TSettingItem scheme_item = SQLiteFunction.ServerScheme_getContent(this, scheme_name);
        // An unknown scheme, or a stored one with an empty URL, is shown as defaults under this
        // name.
        if (scheme_item == null || scheme_item.server_url.equals("")) {
            page3_loaddefault();
            return;
        }
        if (page3_data == null) {
            page3_data = new ArrayList<TKeyValue>();
        }
        // Seven rows result: title, name (style 0), URL (1), port (2), book id (3), QR (flag 3),
        // bottom spacer (flag 2). The editable rows sit at positions 1 to 4.
        page3_data.clear();
        TKeyValue mytitle = new TKeyValue();
        mytitle.style = 0;
        mytitle.flag = 1;
        page3_data.add(mytitle);
        TKeyValue myitem = new TKeyValue();
        myitem.keyName = getResources().getString(R.string.text_schemename);
        myitem.keyValue = page3_cur_scheme;
        myitem.style = 0;
        myitem.flag = 0;
        page3_data.add(myitem);

        // Loop index 1..3 doubles as the row style that page3_scheme_save and page3_getFullUrl use
        // to find each field.
        for (int i = 1; i < 4; i++) {
            TKeyValue myitem2 = new TKeyValue();
            switch (i) {
                case 1:
                    myitem2.keyName = getResources().getString(R.string.setting_part1_url);
                    myitem2.keyValue = scheme_item.server_url;
                    break;
                case 2:
                    myitem2.keyName = getResources().getString(R.string.setting_part1_port);
                    myitem2.keyValue = String.valueOf(scheme_item.server_port);
                    break;
                case 3:
                    myitem2.keyName = getResources().getString(R.string.setting_part1_bookId);
                    myitem2.keyValue = scheme_item.server_bookId;
                    break;
                default:
                    break;
            }
            myitem2.style = i;
            myitem2.flag = 0;
            page3_data.add(myitem2);
        }
        TKeyValue qrcodeItem = new TKeyValue();
        qrcodeItem.style = 0;
        qrcodeItem.flag = 3;
        page3_data.add(qrcodeItem);
        TKeyValue bottomItem = new TKeyValue();
        bottomItem.style = 0;
        bottomItem.flag = 2;
        page3_data.add(bottomItem);
        // The QR text is built before notifyDataSetChanged, because the QR row's getView reads
        // page3_myContentStr.
        page3_myContentStr = page3_getcontentstr(page3_data);
        page3_adapter.notifyDataSetChanged();
        page3_mSwipeLayout.setRefreshing(false);
    }

    //获取二维码内容字符串
    public String page3_getcontentstr(List<TKeyValue> page3_data) {
        StringBuilder sb = new StringBuilder();
        if (page3_data != null && !page3_data.isEmpty()) {
            for (int i = 0; i < page3_data.size(); i++) {
                TKeyValue myitem = page3_data.get(i);
                if (myitem != null && myitem.flag == 0) {
                    sb.append(myitem.keyValue).append(",");
                }
            }
        }
        return sb.toString();
    }

    // 加载默认的
    private void page3_loaddefault() {
        // A null array makes every field fall back to its default.
        page3_loaddata(null);
    }

    private void page3_loaddata(String[] data) {
        if (page3_data == null) {
            page3_data = new ArrayList<TKeyValue>();
        }
        page3_data.clear();
        TKeyValue mytitle = new TKeyValue();
        mytitle.style = 0;
        mytitle.flag = 1;
        page3_data.add(mytitle);
        for (int i = 0; i < 4; i++) {
            TKeyValue myitem = new TKeyValue();
            switch (i) {
                case 0:
                    myitem.keyName = getResources().getString(R.string.text_schemename);
                    // Name row: the scanned value if given, else the default label when no named
                    // scheme is loaded, else the current scheme name.
                    myitem.keyValue = data != null && data.length >= 1 ? data[0] : page3_cur_scheme.isEmpty() || page3_cur_scheme.equals(SQLiteFunction.scheme_blank) ? getResources().getString(R.string.text_default) : page3_cur_scheme;
                    break;
                case 1:
                    myitem.keyName = getResources().getString(R.string.setting_part1_url);
                    myitem.keyValue = data != null && data.length >= 2 ? data[1] : "http://";
                    break;
                case 2:
                    myitem.keyName = getResources().getString(R.string.setting_part1_port);
                    // Default port and book id come from CommonInfo.defSettingItem.
                    myitem.keyValue = data != null && data.length >= 3 ? data[2] : CommonFunction.ObjectToStrDef(CommonInfo.defSettingItem.server_port);
                    break;
                case 3:
                    myitem.keyName = getResources().getString(R.string.setting_part1_bookId);
                    myitem.keyValue = data != null && data.length >= 4 ? data[3] : CommonInfo.defSettingItem.server_bookId;
                    break;
                default:
                    break;
            }

            myitem.style = i;
            myitem.flag = 0;
            page3_data.add(myitem);
        }
        TKeyValue qrcodeItem = new TKeyValue();
        qrcodeItem.style = 0;
        qrcodeItem.flag = 3;
        page3_data.add(qrcodeItem);
        TKeyValue bottomItem = new TKeyValue();
        bottomItem.style = 0;
        bottomItem.flag = 2;
        page3_data.add(bottomItem);
        page3_myContentStr = page3_getcontentstr(page3_data);
        page3_adapter.notifyDataSetChanged();
        page3_mSwipeLayout.setRefreshing(false);
    }

    /**
     * Keeps the on-screen values but clears page3_cur_scheme, so the title shows scheme_blank and
     * the next page3_scheme_save passes an empty name as its first argument.
     */
    private void page3_saveas() {
        page3_scheme_savetodata();
        page3_cur_scheme = "";
        page3_myContentStr = page3_getcontentstr(page3_data);
        page3_adapter.notifyDataSetChanged();
        page3_mSwipeLayout.setRefreshing(false);
    }

    private boolean page3_scheme_del(String scheme_name) {
        // scheme_blank and empty names return false without touching storage.
        scheme_name = scheme_name.equals(SQLiteFunction.scheme_blank) ? "" : scheme_name;
        if (scheme_name.equals("")) {
            return false;
        }
        return SQLiteFunction.ServerScheme_Del(this.context, scheme_name);
    }

    // 把列表中可见的输入内容写回数据
    private void page3_scheme_savetodata() {
        // Copies typed text back into page3_data before any rebuild or save.
        if (page3_data != null && page3_data.size() > 0) {
            // Only rows currently attached to the ListView are read; rows scrolled out of view
            // keep the value already in page3_data.
            for (int i = 0; i < page3_mid_listView.getChildCount(); i++) {
                View view = page3_mid_listView.getChildAt(i);
                if (view != null) {
                    TKeyValue myitem = (TKeyValue) view.getTag();
                    // The row's item comes from its tag; only editable rows (flag 0) are copied.
                    if (myitem != null && myitem.flag == 0) {
                        TextView edittext = (TextView) view.findViewById(R.id.list_text_detail);
                        if (edittext != null) {
                            String etxt = edittext.getText().toString();
                            if (!myitem.keyValue.equals(etxt)) {
                                myitem.keyValue = etxt;
                            }
                        }
                    }
                }
            }
        }
    }

    // 调用该方法新增和保存
    private void page3_scheme_save() {
        // Builds a TSettingItem from the editable rows by their style, stores it under
        // page3_cur_scheme, and reports the outcome in a toast.
        if (page3_data != null && page3_data.size() > 0) {
            page3_scheme_savetodata();
            TSettingItem scheme_item = new TSettingItem();
            for (int i = 0; i < page3_data.size(); i++) {
                TKeyValue myitem = page3_data.get(i);
                if (myitem != null && myitem.flag == 0) {
                    switch (myitem.style) {
                        case 0:
                            scheme_item.server_scheme = myitem.keyValue;
                        case 1:
                            scheme_item.server_url = myitem.keyValue.replace(" ", "");
                            break;
                        case 2:
                            // A port that is not a number is stored as 0.
                            scheme_item.server_port = CommonFunction.ObjectToIntDef(myitem.keyValue, 0);
                            break;
                        case 3:
                            scheme_item.server_bookId = myitem.keyValue;
                            break;
                    }
                }
            }

            TOuter tout = SQLiteFunction.ServerScheme_save(this.context, page3_cur_scheme, scheme_item);
            String strinfo = "";
            if (tout.r) {
                strinfo = getResources().getString(R.string.text_saved);
            } else {
                strinfo = tout.ErrorInfo;
            }
            Toast.makeText(this, strinfo, Toast.LENGTH_SHORT).show();
            // After a successful save the editor reloads the saved name from storage. The scheme
            // becomes the default only when no default is set. The list is marked for rebuild, and
            // the cached ServerUrlCls lookups are cleared so later URLs use the new values.
            if (tout.r) {
                page3_refresh(scheme_item.server_scheme);
                if (CommonInfo.curSettingItem.server_scheme.equals("") || CommonInfo.curSettingItem.server_scheme.equals(SQLiteFunction.scheme_blank)) {
                    page2_setcurscheme(scheme_item.server_scheme);
                }
                page2_datachanged = true;
                // 修改了
                ServerUrlCls.shareInstance().ddnsCacheClear();
            }
        }
    }

    // 调用该方法显示菜单
    private void page3_showMenu() {
        // Opens the same four actions as the bottom buttons as a list dialog.
        dialog_menus();
    }

    /**
     * Adapter over page3_data. Like the list adapter, it inflates a fresh row on each getView call
     * and tags it with its item so page3_scheme_savetodata can match views to items.
     */
    class page3_ListAdapter extends BaseAdapter {
        private Activity context;
        private List<TKeyValue> list;

        public page3_ListAdapter(Activity context, List<TKeyValue> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = null;
            TKeyValue myitem = list.get(position);
            try {
                // flag 1 is the title, 0 an editable field, 3 the QR code and 2 the bottom spacer.
                switch (myitem.flag) {
                    case 1: {
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.common_list_subtitle_xlarge : R.layout.common_list_subtitle, null);
                        TextView tv = (TextView) convertView.findViewById(R.id.list_text_subtitle);
                        // An empty scheme name is shown as scheme_blank.
                        String titlename = page3_cur_scheme.equals("") ? SQLiteFunction.scheme_blank : page3_cur_scheme;
                        tv.setText(titlename);
                        convertView.setTag(myitem);
                    }
                    break;
                    case 0: {// 正常显示
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.login_page3_item_xlarge : R.layout.login_page3_item, null);
                        TextView list_title = (TextView) convertView.findViewById(R.id.list_text_title);
                        TextView list_detail = (TextView) convertView.findViewById(R.id.list_text_detail);
                        ImageView list_image_del = (ImageView) convertView.findViewById(R.id.deltxt_button);
                        ImageView list_image = (ImageView) convertView.findViewById(R.id.list_button);

                        // In the seven-row layout position 4 is the book-id row, so it gets a down
                        // arrow for its list fetch; other fields get a left arrow.
                        int resimage = position == 4 ? R.drawable.todown : R.drawable.toleft;
                        list_image.setImageResource(resimage);

                        list_detail.setTag(R.id.list_button, list_image_del);
                        list_detail.setTag(R.id.deltxt_button, list_image);
                        list_detail.setOnFocusChangeListener(new page3_itemedit_onfocuschange());

                        list_image_del.setTag(position);
                        list_image.setTag(position);
                        list_image_del.setOnClickListener(new page3_itembtn_onclick());
                        list_image.setOnClickListener(new page3_itembtn_onclick());

                        // The clear icon starts hidden and appears only while the field has focus.
                        list_image_del.setVisibility(View.INVISIBLE);

                        list_title.setText(myitem.keyName);
                        list_detail.setText(myitem.keyValue);

                        convertView.setTag(myitem);
                    }
                    break;
                    case 3: {// 显示二维码内容
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.login_page3_item2_xlarge : R.layout.login_page3_item2, null);
                        ImageView bodyImage = (ImageView) convertView.findViewById(R.id.list_image);
                        TextView shareImage = convertView.findViewById(R.id.list_textshare);
                        shareImage.setOnClickListener(new page3_itembtn_onclick());
                        shareImage.setTag(position);
                        // The QR side is 400 dp on large screens and 200 dp otherwise, converted
                        // to pixels; it is regenerated on each getView call.
                        int bigLen = myThemeCls.ScreenStyle >= 3 ? 400 : 200;
                        Bitmap bitmap = Common_File.createQRCode(page3_myContentStr, CommonFunction.dip2px(Activity_Login.this, bigLen));
                        // Kept on the item so the share link can send exactly the image on screen.
                        myitem.obj = bitmap;
                        bodyImage.setImageBitmap(bitmap);
                        convertView.setTag(myitem);
                    }
                    break;
                    case 2:// 底部空白
                        convertView = context.getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.common_list_bottom2_xlarge : R.layout.common_list_bottom2, null);
                        convertView.setTag(myitem);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    // 弹出菜单
    private void dialog_menus() {
        // Positions 0 to 3 map to new, delete, default values and save, in that order.
        String[] menuItems = new String[]{"新建", "删除", "默认值", "保存"};
        CustomDialogItems.Builder builder = new CustomDialogItems.Builder(Activity_Login.this);
        builder.setCenter(true);
        builder.setItems(menuItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                dialog_menus_close();
                switch (position) {
                    case 0:
                        page3_saveas();
                        break;
                    case 1:
                        // As with the delete button, an empty or scheme_blank name shows no
                        // confirmation.
                        String schemename = page3_cur_scheme.equals(SQLiteFunction.scheme_blank) ? "" : page3_cur_scheme;
                        if (!schemename.isEmpty()) {
                            dialog_schemedel();
                        }
                        break;
                    case 2:
                        page3_loaddefault();
                        break;
                    case 3:
                        page3_scheme_save();
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        page3_dig_menu = builder.create();
        page3_dig_menu.setCanceledOnTouchOutside(false);
        page3_dig_menu.show();
    }

    private Dialog page3_dig_menu;

    private void dialog_menus_close() {
        if (page3_dig_menu != null) {
            page3_dig_menu.dismiss();
        }
    }

    private void page3_scancode_begin() {
        // Opens the scanner when the camera check passes, or once scancodeTimes reaches 3. It
        // starts at 1 and each failed check adds 1, so the third tap after two failed checks opens
        // the scanner regardless.
        if (PermissionUtils.isGrantCAMERA(this, 0, 1) || scancodeTimes >= 3) {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("ResultCode", Input_ScanCode);
            intent.putExtra("row", 0);
            intent.putExtra("col", 0);
            startActivityForResult(intent, Input_ScanCode);
        } else {
            scancodeTimes += 1;
        }
    }

    /**
     * Static, so the count lasts as long as the process, not just one activity instance.
     */
    private static int scancodeTimes = 1;
    private static int shareTimes = 1;

    private void page3_scancode_end(Bundle bunde) {
        String strcodes = bunde.getString("result");
        // An empty or whitespace-only scan result is ignored without a message.
        if (strcodes.trim().equals("")) {
            return;
        }
        String[] codes = strcodes.split(",");
        if (codes == null || codes.length < 2) {
            String strerr1 = getResources().getString(R.string.text_saveerrtip1);
            strcodes = strerr1 + "\n" + strcodes;
            Toast.makeText(getApplicationContext(), strcodes, Toast.LENGTH_SHORT).show();
            return;
        }
        page3_loaddata(codes);
    }

    //获取帐套列表
    boolean BookThreadRunning = false;

    /**
     * Fetches the book list for the URL and port typed in the editor, on a worker thread, and
     * reports through MSGBOOKCODE.
     */
    private void page3_GetBookList() {
        if (BookThreadRunning) {
            Toast.makeText(this, "上个线程尚未结束,稍后再试！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonFunction.checkNetwork(this)) {//没网络提示
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        final String url = page3_getFullUrl();
        // An empty URL ends the call silently, with no dialog or thread.
        if (url.equals("")) {
            return;
        }
        dialog_loading("获取帐套,请稍候...");
        new Thread() {
            public void run() {
                // Set inside the thread and cleared in finally; a second request while it is true
                // only shows a toast.
                BookThreadRunning = true;
                try {
                    TOuter tout = DataFunction.M_GetBookList(context, url);
                    Message msg = null;
                    if (tout.r) {
                        msg = myhandler.obtainMessage(MSGBOOKCODE, 0, 0, tout.s);
                    } else {
                        msg = myhandler.obtainMessage(MSGBOOKCODE, -1, 0, tout.ErrorInfo);
                    }
                    myhandler.sendMessage(msg);
                } catch (Exception e) {
                    String strErr = e.getMessage();
                    Message msg = myhandler.obtainMessage(MSGBOOKCODE, -1, 0, strErr);
                    myhandler.sendMessage(msg);
                } finally {
                    BookThreadRunning = false;
                }
            }
        }.start();
    }

    // 获取指定地址
    private String page3_getFullUrl() {
        // Builds the server address from the editor rows with style 1 (URL) and style 2 (port),
        // leaving the other rows alone. With three or fewer rows the result stays empty.
        String url = "";
        String port = "";
        if (page3_data != null && page3_data.size() > 3) {
            for (int i = 0; i < page3_data.size(); i++) {
                TKeyValue myitem = page3_data.get(i);
                switch (myitem.style) {
                    case 1:
                        url = myitem.keyValue;
                        break;
                    case 2:
                        port = myitem.keyValue;
                        break;
                }
                // Stops at the first point where both values are non-empty; the name row, title,
                // QR and spacer rows match neither case.
                if (!url.equals("") && !port.equals("")) {
                    break;
                }
            }
            TSettingItem settingItem = new TSettingItem();
            settingItem.server_url = url;
            // A non-numeric port becomes 0 before the URL is built.
            settingItem.server_port = CommonFunction.ObjectToIntDef(port, 0);
            url = ServerUrlCls.shareInstance().getServerUrlStrB(settingItem, true);
        }

        return url;
    }

    //设置指定账套
    private void page3_setBookId(String id) {
        // Writes the chosen id into the first style-3 row, the book-id field. Typed edits were
        // already copied into page3_data by page3_itembtn_onclick before the fetch started.
        if (page3_data != null && page3_data.size() > 3) {
            for (int i = 0; i < page3_data.size(); i++) {
                TKeyValue myitem = page3_data.get(i);
                if (myitem.style == 3) {
                    myitem.keyValue = id;
                    break;
                }
            }
            // The rebuild redraws every row from page3_data, so the new id appears at once and the
            // QR text from before stays until the next reload.
            page3_adapter.notifyDataSetChanged();
        }
    }
}
