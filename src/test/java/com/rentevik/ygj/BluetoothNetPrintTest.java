package com.rentevik.ygj;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNetPrintTest {

    /** J30: the print server's printer file goes unchanged to the chosen Bluetooth printer. */
    @Test
    public void printerFileToBluetooth() throws Exception {
        TestSupport.startServer();
        Activity_Main main = TestSupport.startAndLogin();
        BluetoothDevice dev = bluetooth("BT-P1", "00:11:22:33:44:01");
        SQLiteFunction.setBluetoothPrint2("BT-P1");
        byte[] file = "! 0 200 200 100 1\r\nTEXT 4 0 10 10 \u4e2d\u6587\r\nPRINT\r\n".getBytes("GB18030");
        Activity_PrintBluetooth.Print(main, new Delegate(), file);
        Activity_PrintBluetooth screen = TestSupport.next(main, Activity_PrintBluetooth.class);
        TestSupport.click(screen, R.id.btn_print);
        TestSupport.waitFor(() -> MyBluetooth.curSocketKeep != null);
        ByteArrayOutputStream got = drain(MyBluetooth.curSocketKeep);
        TestSupport.waitFor(() -> got.size() >= file.length && screen.isFinishing());
        assertArrayEquals(file, got.toByteArray());
        assertEquals("已打印", ShadowToast.getTextOfLatestToast());
    }

    static class Delegate implements IPrintViewDelegate {
        int done = 0;
        public void myPrintViewPrint(int flag) { }
        public void myPrintBluetoothDone(int flag) { done++; }
        public void myPrintNetPrnDone(int flag) { done++; }
    }

    /** Grants the Bluetooth permissions, switches the adapter on and bonds a printer with the given name. */
    static BluetoothDevice bluetooth(String name, String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(dev);
        shadowOf(adapter).setBondedDevices(bonded);
        return dev;
    }

    /** Reads what the app writes to the socket (the shadow's pipe) on a thread of its own. */
    static ByteArrayOutputStream drain(BluetoothSocket socket) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = shadowOf(socket).getOutputStreamSink();
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = in.read(b)) > 0; ) synchronized (out) { out.write(b, 0, n); }
            } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
        return out;
    }
}
