/*
 * Prompt dialog with a message, a text box prefilled from setValue, and confirm and cancel
 * buttons. The confirm listener is wrapped so it receives the box's text at tap time; both buttons
 * go through CustomDialog.setButton, so an unset button is hidden and one without a listener only
 * dismisses. No gravity or outside-touch setting is applied here, so those come from the style and
 * Dialog defaults.
 */
package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 输入对话框（提示、输入框、确定/取消按钮）
 */
public class CustomDialogInput extends Dialog {

    public CustomDialogInput(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private String message = "";
        private String value = "";
        private CharSequence positiveText = null;
        private CharSequence negativeText = null;
        private CustomdialogInputClickListener positiveListener = null;
        private DialogInterface.OnClickListener negativeListener = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        // 输入框初值
        public Builder setValue(String value) {
            // Only the starting text; the value handed to the confirm listener is whatever the box
            // holds when it is tapped.
            this.value = value;
            return this;
        }

        public Builder setPositiveButton(int text, CustomdialogInputClickListener listener) {
            this.positiveText = context.getText(text);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getText(text);
            this.negativeListener = listener;
            return this;
        }

        public CustomDialogInput create() {
            final CustomDialogInput dialog = new CustomDialogInput(context, R.style.mydialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_input, null);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            final EditText input = (EditText) layout.findViewById(R.id.dialog_input);
            input.setText(value);
            // 确定：把输入的文本交给回调
            CustomDialog.setButton(dialog, (TextView) layout.findViewById(R.id.dialog_positive), positiveText,
                    positiveListener == null ? null : new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Reads the box at click time, so edits made after create are
                            // included.
                            positiveListener.onClick(d, which, input.getText().toString());
                        }
                    }, DialogInterface.BUTTON_POSITIVE);
            CustomDialog.setButton(dialog, (TextView) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
