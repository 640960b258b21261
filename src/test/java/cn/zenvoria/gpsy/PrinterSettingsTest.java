package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.print.BluetoothActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/** Printer settings: 基础资料 → 打印设置: Bluetooth and Wi-Fi printers per receipt and dish class, options. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    @Before
    public void standIns() {
        // Started then reset before each test, so store and printer contents begin empty of
        // earlier jobs.
        StandIns.start();
        StandIns.reset();
    }

    /** What the phone's Bluetooth stack broadcasts. */
    static void broadcast(String action, BluetoothDevice device) {
        // Sent through the application and followed by idling the main looper, so registered
        // receivers have run before the next line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothDevice device(String mac, String name, int bond) {
        // The shadow adapter returns a device for the MAC, and its shadow sets the name and bond
        // state the screen reads.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    /** Taps a row of a list and, in the bottom dialog it opens, the entry with that text. */
    static void choose(ListView list, int row, String text) {
        // Position and id are both the row index. The tap opens a bottom dialog, which is then
        // taken as the latest dialog.
        list.performItemClick(list.getChildAt(row), row, row);
        ViewGroup entries = ShadowDialog.getLatestDialog().findViewById(R.id.print_type_con);
        // Every entry whose text matches is clicked. If none matches, nothing is chosen and a
        // later assertion fails.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(text)) {
                entries.getChildAt(i).performClick();
            }
        }
    }

    static String[] row(String sql) {
        // Flag 0 opens record.db read-write; the query must return a row, because only the first
        // row's first two columns are read as strings.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/record.db", null, 0);
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String[] columns = {cursor.getString(0), cursor.getString(1)};
        cursor.close();
        db.close();
        return columns;
    }

    @Test
    public void pairedAndWifiPrintersAreSavedPerReceiptAndDishClassAndSentToTheServer() {
        // Bluetooth is on and location is granted before the screen is built, which is why the
        // search button starts enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = TestSupport.startMain();
        MainApplication.getInstance().printCount = 1;
        GengduoActivity more = TestSupport.openTab(main, R.id.id_tab_gengduo);
        // Two taps: the base-data row on More, then the print row on the base-data screen.
        BluetoothActivity print = MembersTest.tap(MembersTest.tap(more, R.id.gengduo_lr_base), R.id.base_lr_print);
        assertTrue(print.findViewById(R.id.searchDevices).isEnabled());

        // Search: a paired printer becomes a choice, an unpaired one is offered for pairing.
        print.findViewById(R.id.searchDevices).performClick();
        // The search click starts discovery on the adapter. The broadcasts below play the stack's
        // part, in the order started, found, found, finished.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A bonded device is a ready choice. An unbonded one must appear in the unpaired list,
        // which the next assertion shows holds BT-80.
        BluetoothDevice paired = device("00:11:22:33:44:55", "BT-58", BluetoothDevice.BOND_BONDED);
        BluetoothDevice other = device("66:77:88:99:AA:BB", "BT-80", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        broadcast(BluetoothDevice.ACTION_FOUND, paired);
        broadcast(BluetoothDevice.ACTION_FOUND, other);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        ListView unpaired = print.findViewById(R.id.unbondDevices);
        assertEquals("BT-80", ((TextView) unpaired.getChildAt(0).findViewById(R.id.print_undevice_name)).getText().toString());
        unpaired.performItemClick(unpaired.getChildAt(0), 0, 0);
        // Tapping the unpaired device raises no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Paired: the stack reports the new bond and the screen searches again.
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond change is broadcast, and a second scan reports both devices as found again.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other);
        broadcast(BluetoothDevice.ACTION_FOUND, paired);
        broadcast(BluetoothDevice.ACTION_FOUND, other);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);

        // A Wi-Fi printer.
        print.findViewById(R.id.addWifiDevices).performClick();
        Dialog wifi = ShadowDialog.getLatestDialog();
        ((EditText) wifi.findViewById(R.id.wifi_price_nm)).setText("前台");
        ((EditText) wifi.findViewById(R.id.wifi_price_ip)).setText("127.0.0.1");
        ((EditText) wifi.findViewById(R.id.wifi_price_dk)).setText("9100");
        wifi.findViewById(R.id.btn_print_ok).performClick();

        ListView kinds = print.findViewById(R.id.bondDevices);
        // Row 0 gets the Wi-Fi printer and row 1 gets BT-80. The assertions below find them in the
        // config row and in dish class 4.
        choose(kinds, 0, "前台");
        choose(kinds, 1, "BT-80");
        print.findViewById(R.id.print_ll_zt_cnt).performClick();
        Dialog option = ShadowDialog.getLatestDialog();
        // Picking radio_3 is what the later assertion reads back as a checkout print count of 2.
        option.findViewById(R.id.radio_3).performClick();
        option.findViewById(R.id.btn_print_ok).performClick();
        ((EditText) print.findViewById(R.id.shop_txt_gg)).setText("今日特价");
        print.findViewById(R.id.btn_print_save).performClick();

        assertEquals("小票打印机设定成功", TestSupport.toast());
        assertEquals("前台|127.0.0.1\ufe4f9100", String.join("|", row("select PrintNM,PrintAdd from TBSystemConfig")));
        assertEquals("BT-80|66:77:88:99:AA:BB", String.join("|", row("select PrintNM,PrintAdd from TBMenuClass where ClassID=4")));
        MainApplication app = MainApplication.getInstance();
        assertEquals("前台 127.0.0.1\ufe4f9100 2 今日特价", app.receiptPrinterName + " " + app.receiptPrinterAddress + " " + app.checkoutPrintCount + " " + app.announcement);
        TestSupport.waitUntil(() -> "66:77:88:99:AA:BB".equals(StandIns.store().classes.get(4).printAddr));
        // The saved notice is part of the shop's config on the server.
        assertTrue(StandIns.store().shop("10000000000").config.contains("今日特价"));

        // A receipt printed afterwards (反结账 → reprint) goes to the Wi-Fi printer with the new notice.
        StandIns.store().openTable("201", "2位", "0", "0000", "0");
        // A dine-in table is opened, given dishes and checked out, so the reversal list has one
        // bill to reprint.
        StandIns.store().addDishes("201", "0000", "10011\ufe342\ufe34\ufe341\ufe4f");
        StandIns.store().checkoutDineIn("201|70|70|70|0|0||0|0|0|||1|0|0000|0|0|0");
        FanjiezhangActivity bills = MembersTest.tap(more, R.id.gengduo_lr_fanjiezhang);
        ListView list = bills.findViewById(R.id.list_cart);
        // The bill list and the print job arrive after a delay, so both are polled for.
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.item_btn_RePrint).performClick();
        TestSupport.waitUntil(() -> StandIns.printer().jobs().size() == 1);
        assertTrue(StandIns.printer().jobs().get(0).contains("今日特价"));

        // The receipt count is loaded again by a restarted app.
        app.checkoutPrintCount = 0;
        // The count is cleared in memory and the app restarted; reading 2 again shows it was
        // loaded from storage.
        TestSupport.startMain();
        assertEquals(2, MainApplication.getInstance().checkoutPrintCount);
    }

    @Test
    public void theSwitchWorksAfterTheOpeningPermissionRequestAndTheClosedScreenStopsListening() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BaseActivity base = BaseDataTest.baseData();
        base.findViewById(R.id.base_lr_print).performClick();
        // Built from the started intent through a controller, so the test can later drive pause,
        // stop and destroy.
        ActivityController<BluetoothActivity> screen = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(base).getNextStartedActivity()).setup();
        // Bluetooth on, location not granted yet: the screen asks; granted, the user switches Bluetooth off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // 11005 is the request code the screen's own permission request is answered with; it is
        // granted here before the switch is used.
        screen.get().onRequestPermissionsResult(11005, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.get().findViewById(R.id.print_chk_open).performClick();
        // With Bluetooth on, the switch turns the adapter off.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        screen.pause().stop().destroy();
        // After destroy, no receiver for ACTION_FOUND remains registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void switchingBluetoothOnAsksTheSystemAndEnablesTheSearchWhenItIsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothActivity print = MembersTest.tap(BaseDataTest.baseData(), R.id.base_lr_print);
        // Location is granted but the adapter is off by default, so search starts disabled.
        assertTrue(!print.findViewById(R.id.searchDevices).isEnabled());
        print.findViewById(R.id.print_chk_open).performClick();
        // Turning the switch on asks the system through ACTION_REQUEST_ENABLE for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(print).getNextStartedActivityForResult().intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // That request is never answered; the state broadcast alone, with STATE_ON, must enable
        // the search.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(print.findViewById(R.id.searchDevices).isEnabled());
    }
}
