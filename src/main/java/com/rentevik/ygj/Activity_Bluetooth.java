/*
 * Lists the phone's bonded Bluetooth devices and hands the tapped one to a caller-supplied
 * delegate, then closes. showMe stores the delegate in a static field before starting the
 * activity, so the item click uses whichever delegate the latest showMe call set. The list is
 * rebuilt by refresh from MyBluetooth's bonded set at creation, on a title tap, on a bond-state
 * change and when the enable-Bluetooth request returns. onDestroy closes the MyBluetooth helper.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

/**
 * 蓝牙设备选择：列出已配对的设备，选中的交给 delegate 后关闭
 */
public class Activity_Bluetooth extends Activity {

    public interface IGetBluetoothDelegate {
        void OnGetBluetoothDevice(BluetoothDevice btDev);
    }

    /**
     * Static, so it outlives any one instance of this activity and is replaced on each showMe
     * call; the item click checks it for null.
     */
    static IGetBluetoothDelegate FDelegate = null;

    public static void showMe(Context myContext, IGetBluetoothDelegate delegate) {
        FDelegate = delegate;
        Intent intent = new Intent(myContext, Activity_Bluetooth.class);
        // REORDER_TO_FRONT brings an instance already in the task to the front instead of stacking
        // a second list.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        myContext.startActivity(intent);
    }

    MyBluetooth myBluetooth = null;
    ArrayAdapter<BluetoothDevice> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        findViewById(R.id.title_backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 点标题刷新
        findViewById(R.id.title_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // Rows inflate activity_bluetooth_item themselves and reuse convertView. The first line
        // falls back to the address when getName returns null, so both lines then show the
        // address.
        adapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.activity_bluetooth_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_bluetooth_item, parent, false);
                }
                BluetoothDevice dev = getItem(position);
                String name = dev.getName();
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(name == null ? dev.getAddress() : name);
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(dev.getAddress());
                return convertView;
            }
        };
        ListView mid_listview = (ListView) findViewById(R.id.mid_listview);
        mid_listview.setEmptyView(findViewById(R.id.text_empty));
        mid_listview.setAdapter(adapter);
        mid_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (FDelegate != null) {
                    // The clicked position indexes the same adapter that refresh fills, so the
                    // device handed over is the row's device.
                    FDelegate.OnGetBluetoothDevice(adapter.getItem(position));
                }
                // Closes whether or not a delegate was set, so a tap with no delegate just
                // dismisses the list.
                finish();
            }
        });

        // Only error messages, shown as toasts, and bond-state changes are used; the search
        // callbacks are left empty because this screen lists bonded devices and does not scan.
        myBluetooth = new MyBluetooth(this, null, new MyBluetooth.IMyBluetoothCallback() {
            @Override
            public void OnLastErrorChanged(String msg) {
                Toast.makeText(Activity_Bluetooth.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnSearchBegin() {
            }

            @Override
            public void OnReceiverFound(int mode, BluetoothDevice device) {
            }

            @Override
            public void OnSearchEnd() {
            }

            @Override
            public void OnBondStateChanged(BluetoothDevice device) {
                refresh();
            }
        });
        // Runs after myBluetooth is assigned, because refresh reads it.
        refresh();
    }

    // 重新列出已配对的设备
    private void refresh() {
        // Clears first so repeated refreshes never duplicate rows; a null set leaves the list
        // empty and the empty view shows instead.
        adapter.clear();
        Set<BluetoothDevice> devices = myBluetooth.getBondedDevices();
        if (devices != null) {
            adapter.addAll(devices);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 请求开启蓝牙返回后重新列出
        if (requestCode == MyBluetooth.REQUEST_ENBLE_BT) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper created in onCreate before the activity is torn down.
        if (myBluetooth != null) myBluetooth.close();
        super.onDestroy();
    }
}
