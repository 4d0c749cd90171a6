package com.rentevik.ygj;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BusinessServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    BusinessServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J2: user code and password, on to the main screen with the user in the menu header. */
    @Test
    public void j2_login() {
        Activity_Main main = TestSupport.startAndLogin();
        TestSupport.waitFor(() -> main.bitmap_UserImage != null);
        ListView menu = main.findViewById(R.id.left_drawer);
        View header = menu.getAdapter().getView(0, null, menu);
        assertEquals("admin", text(header, R.id.textview_usercode));
        assertEquals("管理员", text(header, R.id.textview_username));
        System.out.println(text(header, R.id.textview_url));
    }

    @Test
    public void j11_logout() {
        Activity_Main main = TestSupport.startAndLogin();
        main.myExit();
        TestSupport.waitFor(() -> CommonInfo.userInfo.logined == 0);
        TestSupport.next(main, Activity_Login.class);
    }
}
