/*
 * List-choice dialog with an optional title, a list of items and an optional cancel button. Item
 * taps go straight to the caller's OnItemClickListener, which gets the list position and so the
 * index into the items array. Rows come from an ArrayAdapter over custom_dialog_item, with text
 * alignment set from the center flag on each bind.
 */
package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 列表选择对话框（标题、选项列表、取消按钮）；点选项不自动关闭，由调用者关闭
 */
public class CustomDialogItems extends Dialog {

    public CustomDialogItems(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private String title = "";
        private boolean center = false;
        /**
         * The empty array default gives an empty list when setItems is never called.
         */
        private CharSequence[] items = new CharSequence[0];
        private AdapterView.OnItemClickListener itemListener = null;
        private CharSequence negativeText = null;
        private DialogInterface.OnClickListener negativeListener = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        // 选项文字居中
        public Builder setCenter(boolean center) {
            this.center = center;
            return this;
        }

        /**
         * A null listener leaves item taps with no effect.
         */
        public Builder setItems(CharSequence[] items, AdapterView.OnItemClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getText(text);
            this.negativeListener = listener;
            return this;
        }

        public CustomDialogItems create() {
            final CustomDialogItems dialog = new CustomDialogItems(context, R.style.mydialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_items, null);
            TextView title_view = (TextView) layout.findViewById(R.id.dialog_title);
            title_view.setText(title);
            title_view.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
            ListView list = (ListView) layout.findViewById(R.id.dialog_list);
            list.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.custom_dialog_item, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The cast relies on custom_dialog_item's root being a TextView, which this
                    // ArrayAdapter constructor also requires.
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    // Gravity is set on every bind because rows are recycled and may carry an
                    // earlier setting.
                    tv.setGravity(center ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
                    return tv;
                }
            });
            list.setOnItemClickListener(itemListener);
            // Only a cancel button is wired; with no text set it is hidden.
            CustomDialog.setButton(dialog, (TextView) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
