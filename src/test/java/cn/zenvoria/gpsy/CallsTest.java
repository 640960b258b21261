package cn.zenvoria.gpsy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.intercom.AuthKeyProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Rec;
import stubs.StandIns;

/** The 呼叫 tab: call list, handling a call, playing a voice message, the intercom. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.reset();
        // Every media source gets a 1000 ms clip with no preparation delay; ShadowMediaPlayer
        // needs this info to prepare a source, and without it the player could not reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Waits until the screen's list_cart shows that many rows. */
    static <T extends Activity> T waitForRows(T screen, int rows) {
        ListView list = screen.findViewById(R.id.list_cart);
        // The list fills asynchronously, so right after the tab opens the adapter may still be
        // null or hold an older count.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return screen;
    }

    static FaxianActivity openCalls(int rows) {
        return waitForRows(TestSupport.<FaxianActivity>openTab(TestSupport.startMain(), R.id.id_tab_hujiao), rows);
    }

    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate and bind a fresh row, click listeners
        // included.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String toast() {
        // The app's toasts use a custom layout, so the message is read from its tosat_mesage view.
        return text(ShadowToast.getLatestToast().getView(), R.id.tosat_mesage);
    }

    static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof LoadingDialog && dialog.isShowing();
    }

    @Test
    public void tappingAPlainCallMarksThatCallHandled() {
        Rec.Call water = StandIns.store().addCall("201", "加水");
        Rec.Call bill = StandIns.store().addCall("202", "结账");
        FaxianActivity calls = openCalls(2);

        View row = row(calls.findViewById(R.id.list_cart), 1); // newest first
        assertEquals("201", text(row, R.id.item_hujiao_table));
        assertEquals("加水", text(row, R.id.item_hujiao_msg));
        // The click must show the loading dialog and hide the row's button block at once. The wait
        // then needs both the store flag set and the dialog gone, and the other call must stay at
        // 0.
        row.findViewById(R.id.item_hujiao_btn).performClick();
        assertTrue(loading());
        assertEquals(View.GONE, row.findViewById(R.id.ll_btn_hujiao).getVisibility());
        TestSupport.waitUntil(() -> "1".equals(water.handled) && !loading());
        assertEquals("0", bill.handled);
    }

    @Test
    public void tappingAVoiceCallPlaysThatCallsMessage() throws Exception {
        Rec.Call older = StandIns.store().addVoiceCall("203", "#!AMR\nolder".getBytes(StandardCharsets.US_ASCII));
        Rec.Call newer = StandIns.store().addVoiceCall("204", "#!AMR\nnewer".getBytes(StandardCharsets.US_ASCII));
        FaxianActivity calls = openCalls(2);

        View row = row(calls.findViewById(R.id.list_cart), 1);
        // Position 1 is call 203, the first one added; a voice call shows 顾客留言 as its message.
        assertEquals("顾客留言", text(row, R.id.item_hujiao_msg));
        row.findViewById(R.id.fujiao_ll).performClick();
        assertTrue(loading());
        TestSupport.waitUntil(() -> calls.mediaPlayer != null && shadowOf(calls.mediaPlayer).getState() == STARTED && !loading());
        // The cached clip, found by its kurchina prefix, must hold the older call's bytes exactly,
        // so the clicked row's audio is the one fetched; only that call is marked handled.
        File clip = calls.getCacheDir().listFiles((dir, name) -> name.startsWith("kurchina"))[0];
        assertArrayEquals(older.audio, Files.readAllBytes(clip.toPath()));
        assertEquals("1", older.handled);
        assertEquals("0", newer.handled);
    }

    @Test
    public void holdingTheIntercomButtonRecordsAndSendsAVoiceMessage() throws Exception {
        MainActivity main = TestSupport.startMain();
        FaxianActivity calls = TestSupport.openTab(main, R.id.id_tab_hujiao);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // First use: the microphone, then storage, are asked for through MainActivity.
        calls.findViewById(R.id.faxian_btn_duijiang).performClick();
        // Robolectric shows no prompt, so each permission is granted on the shadow application and
        // its result passed to MainActivity by hand; the storage request comes only after the
        // microphone is granted.
        assertEquals(11006, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(11006, new String[] {Manifest.permission.RECORD_AUDIO}, granted);
        assertEquals(11004, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(11004, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The send button acts on press and release, not on click.
        View talk = dialog.findViewById(R.id.btn_duijiang_fs);
        // The host's recorder writes nothing: with no recording the upload fails, and says so.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.waitUntil(() -> TestSupport.toast().equals("对讲机发送失败"));
        assertTrue(dialog.isShowing());

        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // While the button is held, intercomState must read 1000.
        assertEquals(1000, calls.intercomState);
        // The test speaks into the file the recorder records to.
        byte[] voice = "#!AMR\nhello".getBytes(StandardCharsets.US_ASCII);
        // The bytes are written between press and release, so they are what the release uploads.
        Files.write(Paths.get(AuthKeyProvider.getFilePath()), voice);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));

        TestSupport.waitUntil(() -> toast().equals("对讲机发送成功"));
        // Success closes the dialog; the new store call is flagged as intercom, carries the
        // written bytes, and the list reloads to one 对讲机 row.
        assertFalse(dialog.isShowing());
        Rec.Call sent = StandIns.store().calls.get(0);
        assertEquals("1", sent.intercom);
        assertArrayEquals(voice, sent.audio);
        ListView list = calls.findViewById(R.id.list_cart);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && text(row(list, 0), R.id.item_hujiao_msg).equals("对讲机"));
    }

    @Test
    public void handledCallsAreGreyWithACheckAndOnlyUnhandledOnesShowTheirButton() {
        StandIns.store().addCall("201", "加水").handled = "1";
        StandIns.store().addCall("202", "结账");
        StandIns.store().addVoiceCall("203", null);
        StandIns.store().intercom("0000", new byte[] {1}).handled = "1";
        // The four calls show in reverse order of adding. Handled rows are grey with the check
        // shown and the button block gone; unhandled ones are red with the block shown.
        FaxianActivity calls = openCalls(4);
        ListView list = calls.findViewById(R.id.list_cart);
        int red = calls.getResources().getColor(R.color.red);
        int grey = calls.getResources().getColor(R.color.grey1);
        String[] texts = {"对讲机", "顾客留言", "结账", "加水"};
        boolean[] handled = {true, false, false, true};
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            assertEquals(texts[i], text(row, R.id.item_hujiao_msg));
            assertEquals(handled[i] ? grey : red, ((TextView) row.findViewById(R.id.item_hujiao_msg)).getCurrentTextColor());
            assertEquals(handled[i] ? View.VISIBLE : View.GONE, row.findViewById(R.id.item_hujiao_chk).getVisibility());
            assertEquals(handled[i] ? View.GONE : View.VISIBLE, row.findViewById(R.id.ll_btn_hujiao).getVisibility());
        }
        // A handled plain call does nothing when tapped.
        row(list, 3).findViewById(R.id.fujiao_ll).performClick();
        assertFalse(loading());

        StandIns.store().calls.clear();
        // With no calls the list still shows one row, whose table field holds the no-calls text.
        FaxianActivity empty = openCalls(1);
        assertEquals(" 未发现呼叫信息", text(row(empty.findViewById(R.id.list_cart), 0), R.id.item_hujiao_table));
    }
}
