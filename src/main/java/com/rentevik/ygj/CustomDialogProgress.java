/*
 * Progress dialog in one of two modes chosen when built: a spinner with a message, or a horizontal
 * bar with percent text. The horizontal flag decides which block is visible and whether the dialog
 * keeps references to the bar and the percent label; setProgress uses those references, so on a
 * spinner dialog it does nothing. An optional cancel button goes through CustomDialog.setButton,
 * and the button bar is hidden when it has no text.
 */
package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度对话框：默认转圈加消息；setHorizontal(true) 时为横向百分比进度条（setProgress 0..100）
 */
public class CustomDialogProgress extends Dialog {
    /**
     * Both stay null unless the dialog was built horizontal; they are set together, so checking
     * progressBar covers percentText too.
     */
    private ProgressBar progressBar;
    private TextView percentText;

    public CustomDialogProgress(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The value is not clamped here: 45 moves the bar to 45 and shows "45%", so callers keep to
     * 0..100.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            percentText.setText(progress + "%");
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title = "";
        private CharSequence message = "";
        private boolean horizontal = false;
        private CharSequence negativeText = null;
        private DialogInterface.OnClickListener negativeListener = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = context.getText(title);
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

        public Builder setHorizontal(boolean horizontal) {
            this.horizontal = horizontal;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getText(text);
            this.negativeListener = listener;
            return this;
        }

        public CustomDialogProgress create() {
            final CustomDialogProgress dialog = new CustomDialogProgress(context, R.style.mydialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_progress, null);
            TextView title_view = (TextView) layout.findViewById(R.id.dialog_title);
            title_view.setText(title);
            title_view.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            layout.findViewById(R.id.dialog_spin).setVisibility(horizontal ? View.GONE : View.VISIBLE);
            layout.findViewById(R.id.dialog_horizontal).setVisibility(horizontal ? View.VISIBLE : View.GONE);
            if (horizontal) {
                // Written straight into the dialog's private fields, which the nested Builder can
                // reach.
                dialog.progressBar = (ProgressBar) layout.findViewById(R.id.dialog_progressbar);
                dialog.percentText = (TextView) layout.findViewById(R.id.dialog_percent);
            }
            CustomDialog.setButton(dialog, (TextView) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            layout.findViewById(R.id.dialog_buttons).setVisibility(negativeText == null ? View.GONE : View.VISIBLE);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
