// The start: runs the app in its host, Robolectric (the phone's stand-in). It starts the business server's
// stand-in (stubs/java/stubs/BusinessServer), points the app's server setting at it, launches the manifest's
// launcher activity, lets the 1 s splash pass into the login screen, prints the texts on the screen and
// writes target/login.png.

package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevik.ygj.CommonCls;
import com.rentevik.ygj.CommonInfo;
import com.rentevik.ygj.SQLiteFunction;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;



import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the business server's stand-in and keeps its address as the app's current server. */
    public static BusinessServer startServer() throws Exception {
        BusinessServer server = BusinessServer.start(0, new File("stubs/server"));
        String base = "http://127.0.0.1:" + server.getPort();
        CommonInfo.EMWEBSITE = base;
        CommonInfo.AgreementPath = base + "/view/useragreement/useragreement_ygj3.html";
        CommonInfo.PrivacyPath = base + "/view/useragreement/useragreement_ygj2.html";
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        SQLiteFunction.ServerScheme_save(ctx, "127.0.0.1", new CommonCls.TSettingItem("127.0.0.1", base + "/ygj/", server.getPort(), "", 0, 0, 0, 0));
        SQLiteFunction.ServerScheme_setDef(ctx, "127.0.0.1");
        CommonInfo.RefreshServerFullUrl();
        return server;
    }

    @Test
    public void start() throws Exception {
        BusinessServer server = startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(CommonInfo.class.getPackage().getName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/login.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        server.stop();
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
