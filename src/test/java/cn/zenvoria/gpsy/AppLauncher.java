package cn.zenvoria.gpsy;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, under Robolectric (the host), with the stand-ins running;
 * prints what the screen shows and saves a picture of it to target/screenshots/main.png.
 * Run: mvn -q test -Dtest=AppLauncher  (its name matches none of Surefire's default includes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandIns.start();
        // The LAN server is the stand-in on this machine, never the seed address.
        TestSupport.database().close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab's screen reaches MainActivity as its parent, as on a device.
        shadowOf(main.getLocalActivityManager().getCurrentActivity()).setParent(main);
        View decor = main.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        collectText(decor, shown);
        System.out.println("APP STARTED: " + main.getClass().getName() + "\nSCREEN:" + shown);
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREENSHOT: " + out.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

}
