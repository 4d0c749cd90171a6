/*
 * Builds the app's message and confirm dialog from the custom_dialog layout with the mydialog
 * style. Builder only records settings; create reads them once, inflates the layout and wires
 * title, message, buttons, background, outside-touch cancel and gravity, so later Builder calls do
 * not change a dialog already built. setButton is package-level and shared with the input, items
 * and progress dialogs, so hiding an unset button and dismissing by default behave the same in all
 * of them.
 */
package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * 提示/确认对话框（标题、可滚动的消息、确定/取消按钮）
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    // 按钮：无文字则隐藏；监听为 null 时点按只关闭对话框
    static void setButton(final Dialog dialog, TextView button, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        // Only null hides the button; an empty string still shows an empty button.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        /**
         * The "" default makes create hide the title view; the message view is always shown.
         */
        private CharSequence title = "";
        private CharSequence message = "";
        private CharSequence positiveText = null;
        private CharSequence negativeText = null;
        private DialogInterface.OnClickListener positiveListener = null;
        private DialogInterface.OnClickListener negativeListener = null;
        /**
         * -1 means no gravity was set, so create leaves the window as the theme places it.
         */
        private int gravity = -1;
        private boolean canceledOnTouchOutside = false;
        private int backGroundStyle = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getText(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            // toString drops any styling the resource text carried.
            return setPositiveButton(context.getText(text).toString(), listener);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(text).toString(), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        // 窗口位置，如 Gravity.TOP
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        // 背景样式：0 普通，1 提示条
        public Builder setBackGroundStyle(int style) {
            this.backGroundStyle = style;
            return this;
        }

        public CustomDialog create() {
            // Created before the buttons are wired so their click handlers can pass this dialog to
            // the listeners.
            final CustomDialog dialog = new CustomDialog(context, R.style.mydialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
            // Any other value keeps the layout's own background.
            if (backGroundStyle == 1) {
                layout.setBackgroundColor(0xFFFFF8E1);
            }
            TextView title_view = (TextView) layout.findViewById(R.id.dialog_title);
            title_view.setText(title);
            title_view.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            setButton(dialog, (TextView) layout.findViewById(R.id.dialog_positive), positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (TextView) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // The button bar is hidden only when neither button has text.
            layout.findViewById(R.id.dialog_buttons).setVisibility(positiveText == null && negativeText == null ? View.GONE : View.VISIBLE);
            dialog.setContentView(layout);
            // By default a tap outside the window does not close the dialog.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            if (gravity != -1) {
                // Applied only when setGravity was called.
                dialog.getWindow().setGravity(gravity);
            }
            return dialog;
        }
    }
}
