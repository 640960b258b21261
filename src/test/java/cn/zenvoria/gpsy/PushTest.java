package cn.zenvoria.gpsy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import cn.zenvoria.gpsy.socket.ConnectService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.Rec;
import stubs.StandIns;

/** Push notices: ConnectService's channel to the LAN server, MainActivity's alerts, PAY_OK, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ServiceController<ConnectService> push;

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.reset();
        // The speaker: every sound the app plays is a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Only the first test starts the service, so the controller can be null here.
        if (push != null) {
            push.destroy();
        }
    }

    private static MainActivity startLan() {
        MainActivity main = TestSupport.startMain();
        // Set after startMain returns, so it applies to the screens and service started
        // afterwards.
        MainApplication.getInstance().printCount = 0;
        return main;
    }

    private static int color(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private static boolean playing(MainActivity main) {
        // Playing means a player exists and its shadow is in STARTED.
        return main.mediaPlayer != null && shadowOf(main.mediaPlayer).getState() == STARTED;
    }

    @Test
    public void linesPushedByTheLanServerRingAlertPlayTheClipAndReachThePayScreen() throws Exception {
        MainActivity main = startLan();
        push = TestSupport.startPush();

        StandIns.store().addCall("201", "加水");
        // A pushed call turns the call icon red and starts a sound; both are polled for because
        // the push arrives later.
        TestSupport.waitUntil(() -> color(main, R.id.id_icon_hujiao) == Color.RED && playing(main));

        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // Players are recorded in creation order from here on, so index 0 is the first sound
        // created for the voice call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Rec.Call voice = StandIns.store().addVoiceCall("202", null);
        File cache = main.getCacheDir();
        // The voice call's audio is written to one cache file with this prefix before it plays.
        TestSupport.waitUntil(() -> cache.listFiles((dir, name) -> name.startsWith("kurchina")).length == 1 && playing(main));
        File clip = cache.listFiles((dir, name) -> name.startsWith("kurchina"))[0];
        // The cached file must hold exactly the bytes the store gave the voice call.
        assertArrayEquals(voice.audio, Files.readAllBytes(clip.toPath()));
        // The beep before the clip plays out and lets its player go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(END, shadowOf(players.get(0)).getState());

        Rec.Waimai order = StandIns.store().addWaimai(new Rec.Waimai());
        // A new takeaway order turns its icon red, and the store marks the order with status "1".
        TestSupport.waitUntil(() -> color(main, R.id.id_icon_waimai) == Color.RED && "1".equals(order.status));

        List<Message> payScreen = Collections.synchronizedList(new ArrayList<>());
        // Replaces the handler PAY_OK is forwarded to, so the test can record what arrives.
        MainApplication.getInstance().mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the Looper recycles the message once handleMessage returns.
                payScreen.add(Message.obtain(msg));
            }
        };
        StandIns.push("PAY_OK");
        TestSupport.waitUntil(() -> !payScreen.isEmpty());
        // PAY_OK arrives as what 5, with the pushed text as obj.
        assertEquals(5, payScreen.get(0).what);
        assertEquals("PAY_OK", payScreen.get(0).obj);
    }

    @Test
    public void anAlertIconStaysRedUntilItsOwnTabIsOpened() {
        MainActivity main = TestSupport.startMain();
        // Pushed lines reach MainActivity through this handler as what 1, with the line as obj.
        Handler pushed = MainApplication.getInstance().uiHandler;

        // "0" only plays a sound; both icons stay black.
        pushed.obtainMessage(1, "0").sendToTarget();
        TestSupport.waitUntil(() -> playing(main));
        assertEquals(Color.BLACK, color(main, R.id.id_icon_hujiao));
        assertEquals(Color.BLACK, color(main, R.id.id_icon_waimai));

        pushed.obtainMessage(1, "D7↑201").sendToTarget();
        pushed.obtainMessage(1, "F↑99").sendToTarget();
        // After these two lines both icons turn red.
        TestSupport.waitUntil(() -> color(main, R.id.id_icon_waimai) == Color.RED);
        assertEquals(Color.RED, color(main, R.id.id_icon_hujiao));
        // A beep stops the ring before it and lets its player go.
        MediaPlayer ring = main.mediaPlayer;
        // The new sound releases the player that was still ringing; its shadow reaches END.
        pushed.obtainMessage(1, "0").sendToTarget();
        TestSupport.waitUntil(() -> playing(main));
        assertEquals(END, shadowOf(ring).getState());

        // Opening an unrelated tab leaves both icons red.
        TestSupport.openTab(main, R.id.id_tab_paidui);
        assertEquals(Color.RED, color(main, R.id.id_icon_hujiao));
        assertEquals(Color.RED, color(main, R.id.id_icon_waimai));

        // Opening the call tab turns its icon dark green and stops the sound (mediaPlayer is
        // null), while the takeaway icon stays red.
        TestSupport.openTab(main, R.id.id_tab_hujiao);
        assertEquals(Color.parseColor("#006400"), color(main, R.id.id_icon_hujiao));
        assertEquals(Color.RED, color(main, R.id.id_icon_waimai));
        assertNull(main.mediaPlayer);

        // Leaving the call tab turns its icon black. Opening the takeaway tab turns that icon dark
        // green.
        TestSupport.openTab(main, R.id.id_tab_gengduo);
        assertEquals(Color.BLACK, color(main, R.id.id_icon_hujiao));
        TestSupport.openTab(main, R.id.id_tab_waimai);
        assertEquals(Color.parseColor("#006400"), color(main, R.id.id_icon_waimai));
    }
}
