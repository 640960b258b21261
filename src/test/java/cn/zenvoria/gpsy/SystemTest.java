package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.UserListAdapter;
import cn.zenvoria.gpsy.model.UserItem;
import cn.zenvoria.gpsy.socket.ConnectService;
import cn.zenvoria.gpsy.util.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;

/** System: 更多 → 系统设置 → sign in and out, password, accounts, web pages, update. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @Before
    public void standIns() {
        StandIns.start();
        StandIns.reset();
    }

    /** The system screen in cloud (1) or LAN (0) mode, with `user` signed in ("" = nobody). */
    static SystemActivity system(int mode, String user) {
        // startMain comes first because it creates record.db and the running app; printCount and
        // userId are set after it and before the tab opens, so the system screen is built with
        // them.
        MainActivity main = TestSupport.startMain();
        MainApplication.getInstance().printCount = mode;
        MainApplication.getInstance().userId = user;
        Activity more = TestSupport.openTab(main, R.id.id_tab_gengduo);
        return MembersTest.tap(more, R.id.gengduo_lr_system);
    }

    /**
     * Reads a TextView's current text from the whole screen, so the id must be unique within it.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Opens record.db read-write (flags 0) and reads the first row of TBSystemConfig. The column
     * text is pasted into the query, so a caller can pass a concatenation such as
     * UserID||'|'||UserPW||'|'||UserName and check three fields in one string. The cursor and the
     * database are closed before the value is returned.
     */
    static String config(String column) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/record.db", null, 0);
        Cursor c = db.rawQuery("select " + column + " from TBSystemConfig", null);
        c.moveToFirst();
        String v = c.getString(0);
        c.close();
        db.close();
        return v;
    }

    /**
     * Fills the id and password boxes and taps sign in; the outcome arrives later as a toast.
     */
    static void signIn(LoginActivity login, String id, String pw) {
        ((EditText) login.findViewById(R.id.login_txt_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_txt_pw)).setText(pw);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void signInInCloudModeKeepsTheUserAndStartsThePushConnection() {
        // Cloud mode with nobody signed in, so the exit row shows the sign-in label instead of
        // sign-out.
        SystemActivity system = system(1, "");
        assertEquals("系统登录", text(system, R.id.system_txt_exit));
        LoginActivity login = MembersTest.tap(system, R.id.system_lr_exit);
        // Clears the started-service record so that the later getNextStartedService sees only what
        // sign-in starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // A wrong password gives the failure toast and leaves userId empty.
        signIn(login, "0000", "9999");
        TestSupport.waitUntil(() -> "系统登录失败".equals(TestSupport.toast()));
        assertEquals("", MainApplication.getInstance().userId);

        signIn(login, "0000", "0000");
        TestSupport.waitUntil(() -> "系统登录成功".equals(TestSupport.toast()));
        assertTrue(login.isFinishing());
        assertEquals("管理员", MainApplication.getInstance().userDisplayName);
        // A successful sign-in stores id, password and name in the config row, so the joined value
        // reads 0000|0000|管理员.
        assertEquals("0000|0000|管理员", config("UserID||'|'||UserPW||'|'||UserName"));
        assertEquals(ConnectService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The password reaches the server as typed, URL characters and spaces too.
        StandIns.store().addUser("0008", "收银员八", "8&8 #%", "收银员");
        // The password contains &, a space, # and %, which would change its meaning in a URL
        // unless it is encoded. The display name appearing shows the server accepted the password
        // exactly as typed.
        signIn(MembersTest.tap(system(1, ""), R.id.system_lr_exit), "0008", "8&8 #%");
        TestSupport.waitUntil(() -> "收银员八".equals(MainApplication.getInstance().userDisplayName));
    }

    @Test
    public void signInInLanModeAsksTheCashRegisterAndFallsBackToTheCloud() {
        LoginActivity login = MembersTest.tap(system(0, ""), R.id.system_lr_exit);
        StandIns.store().addUser("0007", "收银员七", "77", "收银员");
        signIn(login, "0007", "77");
        TestSupport.waitUntil(() -> "系统登录成功".equals(TestSupport.toast()));
        assertEquals("收银员七", MainApplication.getInstance().userDisplayName);

        // The cash register cannot be reached: the cloud answers, given the password as typed.
        StandIns.store().addUser("0008", "收银员八", "8&8 #%", "收银员");
        login = MembersTest.tap(system(0, ""), R.id.system_lr_exit);
        // With port 1 the cash register cannot be reached, so success here can only come from the
        // cloud fallback, which again receives the encoded password.
        MainApplication.getInstance().port = 1;
        signIn(login, "0008", "8&8 #%");
        TestSupport.waitUntil(() -> "收银员八".equals(MainApplication.getInstance().userDisplayName));
    }

    @Test
    public void signOutClearsTheSignedInUserAndStopsThePushServiceWhichClosesItsChannel() {
        // LAN mode with 0000 signed in, so the exit row shows the sign-out label.
        SystemActivity system = system(0, "0000");
        assertEquals("安全退出", text(system, R.id.system_txt_exit));
        ServiceController<ConnectService> push = TestSupport.startPush();
        // The number of open push channels, taken so the test can later see one of them close.
        int open = StandIns.pushClients();
        // The host lists the service it runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(system, ConnectService.class);
        shadowOf((ActivityManager) MainApplication.getInstance().appContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        system.findViewById(R.id.system_lr_exit).performClick();
        TestSupport.waitUntil(() -> "安全退出成功".equals(TestSupport.toast()));
        assertEquals("系统登录", text(system, R.id.system_txt_exit));
        // userId and userDisplayName are joined, so the empty result means both were cleared.
        assertEquals("", MainApplication.getInstance().userId + MainApplication.getInstance().userDisplayName);
        // All three config fields are cleared, so only the two separators remain.
        assertEquals("||", config("UserID||'|'||UserPW||'|'||UserName"));
        assertEquals(ConnectService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request; destroying the controller plays the host's
        // part, and the channel count must then drop.
        push.destroy(); // as the host does with a service it is told to stop
        TestSupport.waitUntil(() -> StandIns.pushClients() < open);
    }

    static void changePassword(PasswordActivity screen, String old, String pw) {
        ((EditText) screen.findViewById(R.id.password_txt_pw1)).setText(old);
        ((EditText) screen.findViewById(R.id.password_txt_pw2)).setText(pw);
        screen.findViewById(R.id.password_btn).performClick();
    }

    @Test
    public void passwordChangeChecksTheOldPasswordAndGoesToTheCloudOrTheCashRegister() {
        // Cloud mode with 0000 signed in; the screen shows the current user's id.
        PasswordActivity screen = MembersTest.tap(system(1, "0000"), R.id.system_lr_password);
        assertEquals("当前用户编号：0000", text(screen, R.id.txt_user_id));
        // These three checks need no wait: a wrong old password, an empty old password and an
        // empty new password are each rejected on the spot with their own toast.
        changePassword(screen, "1111", "2222");
        assertEquals("原密码不正确", TestSupport.toast());
        changePassword(screen, "", "2222");
        assertEquals("请输入原密码", TestSupport.toast());
        changePassword(screen, "0000", "");
        assertEquals("请输入新密码", TestSupport.toast());

        changePassword(screen, "0000", "2222");
        TestSupport.waitUntil(() -> "密码修改成功".equals(TestSupport.toast()));
        assertEquals("2222", StandIns.store().users.get("0000").pw);
        assertEquals("2222", config("UserPW"));

        screen = MembersTest.tap(system(0, "0000"), R.id.system_lr_password);
        // Sets the password the screen compares the old one against to the value changed above; in
        // LAN mode the new password must reach the cash register's user record.
        MainApplication.getInstance().userPassword = "2222";
        changePassword(screen, "2222", "3333");
        TestSupport.waitUntil(() -> "3333".equals(StandIns.store().users.get("0000").pw));

        // The server refuses (it does not know the user): nothing changes here.
        screen = MembersTest.tap(system(1, "0009"), R.id.system_lr_password);
        MainApplication.getInstance().userPassword = "3333";
        changePassword(screen, "3333", "5555");
        TestSupport.waitUntil(() -> "密码修改失败".equals(TestSupport.toast()));
        assertEquals("3333", MainApplication.getInstance().userPassword);
        assertEquals("3333", config("UserPW"));

        // With nobody signed in, the screen refuses at once with the no-permission toast.
        screen = MembersTest.tap(system(1, ""), R.id.system_lr_password);
        changePassword(screen, "0000", "4444");
        assertEquals("无权限使用此功能", TestSupport.toast());
    }

    @Test
    public void accountListOpensTheUserFormsAndReloadsAfterASave() {
        // Cloud mode as 0000: the account list starts with one row, the seeded administrator.
        UserActivity users = MembersTest.tap(system(1, "0000"), R.id.system_lr_Permission);
        ListView list = users.findViewById(R.id.list_cart);
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("管理员", text(users, R.id.item_user_nm));
        // Tapping that row opens the user form for pid=0000.
        list.getChildAt(0).findViewById(R.id.item_user_ll).performClick();
        MemViewActivity form = TestSupport.next(users);
        assertEquals("https://www.shop.example/Shops/APP/UserInfo/0?shopId=10000000000&pid=0000", BaseDataTest.url(form));

        // A user added to the store while the form is open appears only after the form returns
        // "OK" and the list reloads, which takes the row count to two.
        StandIns.store().addUser("0008", "服务员", "8", "服务员");
        TestSupport.webViewResult(form.findViewById(R.id.webView), "OK");
        TestSupport.returnResult(users, form);
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        // The new-user icon opens the same form with pid=0.
        users.findViewById(R.id.img_new_user).performClick();
        assertTrue(BaseDataTest.url(TestSupport.next(users)).endsWith("/UserInfo/0?shopId=10000000000&pid=0"));

        // A row recycled for the "0" placeholder opens nothing.
        UserListAdapter adapter = new UserListAdapter(users, Arrays.asList(new UserItem("0008", "服务员", "8", "服务员"),
                new UserItem("0", "未发现员工信息", "", "")));
        // The first getView builds a real user's row. Passing it back as convertView for the "0"
        // placeholder at position 1 tests that the recycled row's tap no longer opens a form.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        row.findViewById(R.id.item_user_ll).performClick();
        assertNull(shadowOf(users).getNextStartedActivity());
    }

    @Test
    public void helpFeedbackAndAgreementsOpenTheirPages() {
        SystemActivity system = system(1, "0000");
        // The first agreement row loads a web page, and the second shows a page whose title the
        // test checks.
        SystemViewActivity page = MembersTest.tap(system, R.id.system_lr_xieyi);
        assertEquals("https://www.shop.example/Shops/APP/Xieyi/0", BaseDataTest.url(page));
        page = MembersTest.tap(system, R.id.system_lr_xieyi1);
        assertEquals("示例应用用户协议", text(page, R.id.count_view_title));
        page = MembersTest.tap(system, R.id.system_lr_help);
        assertEquals("https://m.shop.example/Android/AppHelp/0?shopId=10000000000&pg=101", BaseDataTest.url(page));

        page = MembersTest.tap(system, R.id.system_lr_fankui);
        // On the feedback page, the add button switches the WebView to the writing page.
        page.findViewById(R.id.shop_btn_add).performClick();
        assertEquals("https://m.shop.example/Android/BBSWrit/0?shopId=10000000000", BaseDataTest.url(page));
        TestSupport.webViewResult(page.findViewById(R.id.webView), "OK");
        assertTrue(page.isFinishing());
        // After the bridge reports "OK", the page finishes with msg set to 1 in its result intent.
        assertEquals(1, shadowOf(page).getResultIntent().getIntExtra("msg", 0));
    }

    @Test
    public void aNewVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        SystemActivity system = system(1, "0000");
        system.findViewById(R.id.system_lr_verson).performClick();
        TestSupport.waitUntil(() -> "当前版本是最新版本".equals(TestSupport.toast()));

        // A higher version makes the check show a confirm dialog. Started services are cleared
        // before confirming so that getNextStartedService returns the download.
        StandIns.store().version = "1.0.4.0";
        system.findViewById(R.id.system_lr_verson).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted, so the download service request is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("https://www.shop.example/CanyinXitong/gpsy.apk", download.getStringExtra("url"));
        // Runs DownloadService by hand with the recorded intent (flags 0, start id 1), since
        // Robolectric only records service starts.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // A one-element array lets the lambda keep the intent it found while still being
        // effectively final.
        Intent[] install = new Intent[1];
        TestSupport.waitUntil(() -> (install[0] = shadowOf(system).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is kept in the app's own folder and installed from there.
        assertEquals("content://cn.zenvoria.gpsy.fileprovider/files/gpsy_new.apk", install[0].getData().toString());
        File apk = new File(system.getFilesDir(), "gpsy_new.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "US-ASCII").startsWith("stand-in update package gpsy"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "gpsy_new.apk").exists());
    }
}
