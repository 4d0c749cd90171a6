package com.rentevik.ygj;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.AppHost;
import stubs.BusinessServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the business server's stand-in, waiting on the app's threads, the app's own start and login. */
public class TestSupport {

    /** Starts the business server's stand-in and points the app's server setting at it, as the start does. */
    public static BusinessServer startServer() throws Exception {
        // Each test is a fresh install: MySQLiteHelper's static instance would keep the last test's
        // Context and database file (and the old server port in it), FileProvider's cached roots the
        // last test's folders, and the user would stay logged in.
        java.lang.reflect.Field db = MySQLiteHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        CommonInfo.userInfo = new CommonCls.TUserInfo();
        // The main screen's own update check would pop its prompt up in whichever test comes first;
        // the update tests turn it back on.
        UpdateManager.FCheckedUpdate = 1;
        return AppHost.startServer();
    }

    /** Runs the main looper until cond holds (the app's worker threads post their results there). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The app's start: the launcher's splash, then after 1 s the login screen. */
    public static Activity_Login startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rentevik.ygj");
        Activity splash = Robolectric.buildActivity(Activity_Splash.class, launch).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return next(splash, Activity_Login.class);
    }

    /** Logs in on the login screen with user code and password, and returns the main screen it opens. */
    public static Activity_Main login(Activity_Login login, String user, String pwd) {
        ((EditText) login.findViewById(R.id.edittext_userid)).setText(user);
        ((EditText) login.findViewById(R.id.edittext_userpwd)).setText(pwd);
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, Activity_Main.class);
    }

    public static Activity_Main startAndLogin() {
        return login(startApp(), "admin", "123456");
    }

    public static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
    }
}
