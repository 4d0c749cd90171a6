/*
 * Shows a modal sign-up dialog that collects a mobile number and a verification code, and reports
 * the result through OnRegisterListener. Builder.create inflates one of two layouts, attaches
 * every click and focus handler, and copies the views it found into the dialog's own fields, so
 * the dialog's methods work only after create has run. Requesting a code validates the number,
 * starts a 60-second countdown on the button and calls the server on a background thread.
 * Confirming validates consent, number and code, then registers on another thread. Both results
 * come back through runOnUiThread, and dismissing the dialog cancels the countdown.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Dialog_Register extends Dialog {

    /**
     * Typed as Activity rather than Context because runOnUiThread and startActivity are called on
     * it.
     */
    Activity context;
    /**
     * These views stay null until Builder.create assigns them, so every method that reads them
     * requires create to have run first.
     */
    EditText edittext_mobile = null;
    EditText edittext_code = null;
    Button button_getcode = null;
    TextView positiveButton = null;
    CheckBox chk_agreement = null;
    /**
     * Holds the countdown started by the latest code request; it stays null until the first
     * request.
     */
    CountDownTimer countDownTimer;
    private OnRegisterListener onRegisterListener;

    public Dialog_Register(Activity contex, int resLayout)
    {
        // The int is handed to Dialog as its theme; create passes a style resource here.
        super(contex,resLayout);
        this.context = contex;
    }

    public void setOnRegisterListener(OnRegisterListener l){
        this.onRegisterListener = l;
    }

    /**
     * A registerTyp of 0 means a completed registration and sends the typed code; any other value,
     * such as the 1 used by the cancel button, sends an empty code instead.
     */
    public void performRegister(int registerTyp) {
        // With no listener nothing is reported, but both callers still go on to dismiss the
        // dialog.
        if(onRegisterListener != null){
            String mobile = edittext_mobile.getText().toString().trim();
            String code = (registerTyp==0)? edittext_code.getText().toString().trim() : "";
            onRegisterListener.onRegisterDone(mobile, code);
        }
    }

    public interface OnRegisterListener{
        public void onRegisterDone(String mobile, String verifycode);
    }

    /**
     * Keeps the views it finds so its listeners and focus handler can reach them; each create call
     * builds a new dialog and overwrites these fields.
     */
    public static class Builder {
        private final Activity context;
        private final int screenStyle;
        Dialog_Register dialog = null;
        TextView positiveButton = null;
        TextView negativeButton = null;
        EditText edittext_mobile = null;
        ImageView deltxt_mobile = null;
        EditText edittext_code = null;
        Button button_getcode = null;
        CheckBox chk_agreement = null;
        TextView text_privacy = null;
        TextView text_agreement = null;

        public Builder(Activity context, int style)
        {
            this.context = context;
            this.screenStyle = style;
        }

        public Dialog_Register create() {
            dialog = new Dialog_Register(context, R.style.mydialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = null;
            // A screenStyle of 3 or more picks the xlarge layout; any lower value, including a
            // negative one, picks the standard layout.
            if (screenStyle >= 3) {
                layout = inflater.inflate(R.layout.dialog_register_layout_xlarge, null);
            } else {
                layout = inflater.inflate(R.layout.dialog_register_layout, null);
            }
            //根据环境判断隐私协议和说明哪个显示
            View linear_privacy = layout.findViewById(R.id.linear_privacy);
            // The same flag shows either the consent row or the info text, never both, and
            // registerDo later uses it to decide whether the checkbox must be ticked.
            linear_privacy.setVisibility(CommonInfo.chkPrivacyBox ? View.VISIBLE : View.GONE);
            View text_info = layout.findViewById(R.id.text_info);
            text_info.setVisibility(CommonInfo.chkPrivacyBox ? View.GONE : View.VISIBLE);

            positiveButton = (TextView)layout.findViewById(R.id.positiveButton);
            negativeButton = (TextView)layout.findViewById(R.id.negativeButton);
            edittext_mobile = (EditText)layout.findViewById(R.id.edittext_mobile);
            deltxt_mobile = (ImageView)layout.findViewById(R.id.deltxt_mobile);
            edittext_code = (EditText)layout.findViewById(R.id.edittext_code);
            button_getcode = layout.findViewById(R.id.button_getcode);
            dialog.setContentView(layout);
            // Touches outside the window are ignored, so an accidental tap cannot close the dialog
            // partway through entry.
            dialog.setCanceledOnTouchOutside(false);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.registerDo();
                }
            });
            // Cancel reports with type 1, so the listener receives the typed number and an empty
            // code before the dialog closes.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.performRegister(1);
                    dialog.dismiss();
                }
            });
            edittext_mobile.setOnFocusChangeListener(new edit_onfocuschange());
            deltxt_mobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {edittext_mobile.setText("");}
            });
            button_getcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.getVerifCode();
                }
            });
            // Routes every dismissal through the dialog's onDismiss, so a running countdown is
            // stopped and cannot update the button afterwards.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog.onDismiss();
                }
            });
            //反传
            dialog.edittext_mobile = edittext_mobile;
            dialog.edittext_code = edittext_code;
            dialog.button_getcode = button_getcode;
            dialog.positiveButton = positiveButton;

            //加入协议
            chk_agreement = (CheckBox) layout.findViewById(R.id.checkbox_agreement);
            text_privacy = (TextView) layout.findViewById(R.id.text_privacy);
            text_agreement = (TextView) layout.findViewById(R.id.text_agreement);
            text_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.showPrivacy();
                }
            });
            text_agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.showAgreement();
                }
            });
            // The checkbox is handed over last; registerDo reads it only when chkPrivacyBox is
            // set.
            dialog.chk_agreement = chk_agreement;

            return dialog;
        }

        /**
         * The clear icon shows only while the mobile field has focus; INVISIBLE rather than GONE
         * keeps its space, so the row does not shift on focus changes.
         */
        class edit_onfocuschange implements View.OnFocusChangeListener{
            public void onFocusChange(View v, boolean hasfocus){
                int id = v.getId();
                int mark = (hasfocus)?View.VISIBLE : View.INVISIBLE;
                if(id==R.id.edittext_mobile) deltxt_mobile.setVisibility(mark);
            }
        }
    }

    /**
     * Called from the dismiss listener set in create; cancelling stops onTick and onFinish from
     * running after the dialog is gone, and it does nothing if no code was ever requested.
     */
    public void onDismiss(){if(countDownTimer!=null)countDownTimer.cancel();}

    /**
     * With a 1000 ms interval this gives roughly 60 ticks before onFinish re-enables the button.
     */
    static final long TOTAL_TIME = 60*1000;  // 倒计时的时间
    static final long INTERVAL = 1000;  // 间隔时间，每隔1000ms回调一次onTick()
    /**
     * Shows a message in a separate dialog with only an OK button; outside taps are ignored, so
     * the message must be acknowledged.
     */
    private void dialog_info(String info) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(R.string.text_notice);
        builder.setMessage(info);
        builder.setNegativeButton(R.string.text_ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog infoDialog = builder.create();
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.show();
    }
    /**
     * Shared by the timer's natural end and by stopTimerAndFinish, so both paths restore the same
     * enabled button and label.
     */
    private void handleTimerFinish() {
        // 在这里做下处理，如：启用按钮，改变按钮上的文字内容，让用户可以重新发送
        button_getcode.setEnabled(true);
        button_getcode.setText(R.string.login_getcode);
    }
    /**
     * Used when the server rejects the code request, so the user can retry at once instead of
     * waiting out the countdown.
     */
    private void stopTimerAndFinish() {
        // 取消timer
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 强制执行一次timer结束后要处理的内容
        handleTimerFinish();
    }
    /**
     * The network check, the empty-number check and verifyPhoneNum all run before any state
     * changes; each failure shows a toast and leaves the button enabled.
     */
    private void getVerifCode() {
        if(CommonFunction.checkNetwork(context)){
            String mobile = edittext_mobile.getText().toString().trim();
            if(mobile.length() <= 0) {
                Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            //检查号码合法性
            if(!CommonFunction.verifyPhoneNum(mobile)){
                Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabling before the timer and request start stops repeated taps from sending
            // several requests; only handleTimerFinish enables the button again.
            button_getcode.setEnabled(false);
            countDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the fraction, so 59400 ms left shows 59 on the
                    // button.
                    long seconds = millisUntilFinished / 1000;  // 转换成整数
                    button_getcode.setText(seconds + "秒后重发");
                }
                @Override
                public void onFinish() {
                    handleTimerFinish();
                }
            }.start();

            // The request runs off the UI thread, and the result is posted back because toasts,
            // dialogs and the button must be touched on the UI thread.
            new Thread(){
                public void run(){
                    try{
                        final CommonCls.TOuter out = DataFunction.M_verifCode(mobile, 1);
                        context.runOnUiThread(() -> {
                            if(out.r) {
                                Toast.makeText(context, "验证码已发送到您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                            }else{
                                stopTimerAndFinish();
                                // An empty ErrorInfo falls back to a generic failure text.
                                dialog_info(out.ErrorInfo.isEmpty()?"验证码发送失败":out.ErrorInfo);
                            }
                        });
                    }catch(Exception ex){
                        // An exception is only printed; the countdown re-enables the button.
                        System.out.println(ex.getMessage());
                    }
                }
            }.start();
        }else
        {
            Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order: network, consent (only when chkPrivacyBox is set), a non-empty valid
     * number, then a non-empty code; the first failure shows a toast and returns before anything
     * is sent, and the code's length or format is not checked.
     */
    private void registerDo() {
        if(!CommonFunction.checkNetwork(context)) {
            Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        if(CommonInfo.chkPrivacyBox && !chk_agreement.isChecked()){
            Toast.makeText(context, "请先勾选\"我已阅读并同意隐私协议和用户协议\"", Toast.LENGTH_SHORT).show();
            return;
        }
        String mobile = edittext_mobile.getText().toString().trim();
        if(mobile.length() <= 0) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        //检查号码合法性
        if(!CommonFunction.verifyPhoneNum(mobile)){
            Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        String verifCode = edittext_code.getText().toString().trim();
        if(verifCode.isEmpty()) {
            Toast.makeText(context, R.string.login_invalidcode, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling confirm blocks a second registration while one is in flight; the finally block
        // re-enables it after success, failure or an exception.
        positiveButton.setEnabled(false);
        new Thread(){
            public void run(){
                try{
                    final CommonCls.TOuter out = DataFunction.M_register(mobile, verifCode);
                    context.runOnUiThread(() -> {
                        if(out.r) {
                            Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
                            // Type 0 passes the typed number and code to the listener before
                            // dismiss triggers onDismiss.
                            performRegister(0);
                            dismiss();
                        }else{
                            dialog_info(out.ErrorInfo.isEmpty()?"注册失败":out.ErrorInfo);
                        }
                    });
                }catch(Exception ex){
                    System.out.println(ex.getMessage());
                }finally {
                    // Posted after the result runnable, so on success this runs on a dialog that
                    // has already been dismissed.
                    context.runOnUiThread(() -> {
                        positiveButton.setEnabled(true);
                    });
                }
            }
        }.start();
    }

    /**
     * Both links open the same modal screen with an empty init function and right button; only the
     * key, title and CommonInfo URL differ.
     */
    private void showPrivacy(){
        String initFun = "";  //不准备执行
        String url = CommonInfo.PrivacyPath;
        modalWebViewShow("app_Privacy", "隐私政策", "", url, initFun, "");
    }
    private void showAgreement(){
        String initFun = "";  //不准备执行
        String url = CommonInfo.AgreementPath;
        modalWebViewShow("app_Agreement","用户协议", "", url, initFun, "");
    }

    /**
     * The subtitle and image extras are always empty and iFlag is always 0, whatever the arguments
     * are.
     */
    private void modalWebViewShow(String key, String title, String rbutton, String url, String initFun, String strImage) {
        Intent intent = new Intent(context, Main_ModalView.class);
        intent.putExtra("iKey", key);
        intent.putExtra("iTitle", title);
        intent.putExtra("iSubTitle","");
        intent.putExtra("iRbutton", rbutton);
        intent.putExtra("iImage", "");
        intent.putExtra("iUrl", url);
        intent.putExtra("initFun", initFun);
        intent.putExtra("iFlag", 0);
        context.startActivity(intent);
    }
}
