package cn.zenvoria.gpsy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvoria.gpsy.socket.ConnectService;
import cn.zenvoria.gpsy.util.PrefsUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/** Shared steps of the job tests: start the app as a user does, follow it, wait for its threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The app's record.db, made as a first start makes it if missing, its LAN server then set to
     * this machine (the stand-in) instead of the seed address.
     */
    public static SQLiteDatabase database() {
        File path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "record.db");
        boolean missing = !path.exists();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        if (missing) {
            new DatabaseSchema().createTables(db);
            db.execSQL("update TBSystemConfig set ServerIP=?", new Object[]{"127.0.0.1"});
        }
        return db;
    }

    /** Starts MainActivity on database() with the privacy terms already accepted. */
    public static MainActivity startMain() {
        database().close();
        // A new process: FileProvider's static root cache must not keep an earlier test's folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "zhengce", "OK");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a tab and returns the screen it shows, joined to MainActivity as on a device. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openTab(MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        Activity child = main.getLocalActivityManager().getCurrentActivity();
        shadowOf(child).setParent(main);
        return (T) child;
    }

    /** Starts the screen that `from` asked for last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no screen was started from " + from.getClass().getSimpleName());
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the push service that MainActivity (or LoginActivity) asked for, as the host would, and
     * waits for its channel to the LAN stand-in (orderNo must be 127.0.0.1). Destroy it at the end.
     */
    public static ServiceController<ConnectService> startPush() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(ConnectService.class.getName())) {
            fail("ConnectService was not started");
        }
        int before = StandIns.pushClients();
        ServiceController<ConnectService> service = Robolectric.buildService(ConnectService.class, intent).create();
        waitUntil(() -> StandIns.pushClients() > before);
        return service;
    }

    /** Runs the main looper until the condition holds; the app's worker threads post to it. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Text of the last MainApplication.showToast ("" if none). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.tosat_mesage)).getText().toString();
    }

    /** Calls Android.WebViewResult(value) on the page's bridge, as the page's script does. */
    public static void webViewResult(WebView page, String value) {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        try {
            Method method = bridge.getClass().getMethod("WebViewResult", String.class);
            method.setAccessible(true);
            method.invoke(bridge, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a finished screen back to the screen that opened it for a result. */
    public static void returnResult(Activity opener, Activity finished) {
        shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The printer stand-in's jobs once at least count have come; the app's handlers keep running meanwhile. */
    public static List<String> printed(int count) {
        waitUntil(() -> StandIns.printer().jobs().size() >= count);
        return StandIns.printer().jobs();
    }
}
