/*
 * Drives a printer settings screen: a checkbox turns Bluetooth on and off, a button searches for
 * devices, and rows let the user pick receipt print options stored as int fields on the
 * MainApplication singleton. onCreate fills the option labels from those fields, wires the click
 * listeners and then calls initBluetooth, which builds the PrinterSettings helper that the other
 * handlers share. Bluetooth actions that need the coarse location permission first ask
 * MainApplication.checkPermission. When a request is made, onRequestPermissionsResult sends a
 * granted answer to handlePermissionGranted by request code 11005, 11007 or 11008. Each option row
 * opens a bottom dialog whose OK button writes the chosen value back and updates the row's label.
 */
package cn.zenvoria.gpsy.print;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;

/**
 * Acts as the click listener for the buttons and option rows and as the checked-change listener
 * for the Bluetooth checkbox; onClick tells the clicked views apart by id.
 */
public class BluetoothActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Stays null until initBluetooth runs from onCreate. The click handler, the checkbox handler,
     * the permission handler and onDestroy all dereference it, so they rely on onCreate having
     * reached that call.
     */
    PrinterSettings deviceManager = null;
    /**
     * Set to this activity in onCreate and used for the helper, the settings dialog and the
     * display metrics.
     */
    private Context context=null;

    /**
     * 处理权限后的回调
     */
    private void handlePermissionGranted(int requestCode) {
        // checkPermission: 2 = 需到系统设置中开启, 1 = 需要申请
        Integer permissionState = MainApplication.getInstance().checkPermission(BluetoothActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only state 2 is turned away here. Any other state, including 1, goes on to the requested
        // action, since a grant has just been reported.
        if (permissionState == 2) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开附近设备权限");
        } else {

            // Code 11005 comes from initBluetooth. Checking the box here fires onCheckedChanged,
            // whose checked branch asks the helper to enable Bluetooth.
            if (requestCode == 11005) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.print_chk_open);
                ((Button) findViewById(R.id.searchDevices)).setEnabled(true);
                // The checkbox listener is already attached here, so changing the checked state
                // also runs onCheckedChanged.
                checkBox.setChecked(true);
                ((LinearLayout) findViewById(R.id.print_ll_shebei)).setVisibility(View.VISIBLE);

            } else if (requestCode == 11007) {
                ((LinearLayout) findViewById(R.id.print_ll_shebei)).setVisibility(View.GONE);
                // Code 11007 comes from unchecking the box while permission was missing, so the
                // switch-off that onCheckedChanged put off is done now.
                deviceManager.disableBluetooth();
            } else if (requestCode == 11008) {
                // Code 11008 comes from startSearch and runs the discovery it put off.
                deviceManager.startDiscovery();
            }

        }
    }


    /**
     * Builds the shared helper around the two device lists, the checkbox and the search button. It
     * then sets the checkbox, the search button and the device panel to match the current
     * Bluetooth state.
     */
    private void initBluetooth() {
        ListView unBondView = (ListView) findViewById(R.id.unbondDevices);
        ListView bondView = (ListView) findViewById(R.id.bondDevices);
        CheckBox checkBox = (CheckBox) findViewById(R.id.print_chk_open);
        Button searchButton = (Button) findViewById(R.id.searchDevices);
        this.deviceManager = new PrinterSettings(this.context, unBondView, bondView, checkBox, searchButton);

        this.deviceManager.loadTypeList();

        if (this.deviceManager.isBluetoothEnabled()) {
            // With Bluetooth on, the UI is switched to its on state only once location permission
            // is in place. With state 1 the checkbox stays unchecked until the 11005 grant checks
            // it.
            Integer permissionState = MainApplication.getInstance().checkPermission(BluetoothActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both early returns skip the listener registration at the end of this method, so
            // each attaches the listener itself.
            if (permissionState == 2) {
                MainApplication.getInstance().showToast("请至系统权限管理,打开附近设备权限");
                checkBox.setOnCheckedChangeListener(this);
                return;
            } else if (permissionState == 1) {
                // The grant for this request later finishes, in handlePermissionGranted, what the
                // rest of this branch would have done.
                ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 11005);
                checkBox.setOnCheckedChangeListener(this);
                return;
            }
            System.out.println("蓝牙有开!");

            ((Button) findViewById(R.id.searchDevices)).setEnabled(true);
            // The listener is not attached yet at this point. This setChecked(true), like the
            // setChecked(false) below, therefore does not call onCheckedChanged and does not ask
            // again for Bluetooth to be enabled.
            checkBox.setChecked(true);
            ((LinearLayout) findViewById(R.id.print_ll_shebei)).setVisibility(View.VISIBLE);
        }
        // Bluetooth is queried a second time instead of using an else. When it is off, the box is
        // unchecked, search is disabled and the device panel is hidden.
        if (!this.deviceManager.isBluetoothEnabled()) {
            System.out.println("蓝牙没开!");
            checkBox.setChecked(false);
            ((Button) findViewById(R.id.searchDevices)).setEnabled(false);
            ((LinearLayout) findViewById(R.id.print_ll_shebei)).setVisibility(View.GONE);
        }

        // Attached last so the setChecked calls above only set the display.
        checkBox.setOnCheckedChangeListener(this);

    }

    /**
     * Starts device discovery only when location permission is held. State 2 shows a toast and
     * stops. State 1 requests the permission under 11008, and handlePermissionGranted starts
     * discovery after a grant.
     */
    private void startSearch() {

        Integer permissionState = MainApplication.getInstance().checkPermission(BluetoothActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionState == 2) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开附近设备权限");
            return;
        } else if (permissionState == 1) {
            ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 11008);
            return;
        }

        this.deviceManager.startDiscovery();
    }


    /**
     * settingType chooses the setting: 1 checkout copies, 2 checkout width, 3 kitchen copies, 4 kitchen
     * width, 5 kitchen mode, 6 merge same items, 7 show returned items. A new dialog and view are
     * inflated on each call, so the labels and visibility below are set every time.
     */
    private void showSettingDialog(final int settingType) {
        // dialog参数设置
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);  //设置自定义Dialog的style

        //这里利用自定义layout给dialog定义内容
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_print_setting, null);  //获取自定义布局的View
        ((TextView) dialogView.findViewById(R.id.btn_print_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Maps the checked radio back to the field and the label. For the two count
                // settings, radio_1, radio_2 and the final else give 0, 1 and 2, so with no radio
                // checked the stored value is 2. For the two-choice settings radio_1 gives 0 and
                // anything else gives 1; for example, settingType 4 with radio_2 checked stores
                // kitchenPrintWidth 1 and shows 80mm.
                if (settingType == 1) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().checkoutPrintCount = 0;
                        ((TextView) findViewById(R.id.print_val_zt_cnt)).setText("不打印");
                    } else if (((RadioButton) dialogView.findViewById(R.id.radio_2)).isChecked()) {
                        MainApplication.getInstance().checkoutPrintCount = 1;
                        ((TextView) findViewById(R.id.print_val_zt_cnt)).setText("1次");
                    } else {
                        MainApplication.getInstance().checkoutPrintCount = 2;
                        ((TextView) findViewById(R.id.print_val_zt_cnt)).setText("2次");
                    }
                } else if (settingType == 2) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().checkoutPrintWidth = 0;
                        ((TextView) findViewById(R.id.print_val_zt_width)).setText("60mm");
                    } else {
                        MainApplication.getInstance().checkoutPrintWidth = 1;
                        ((TextView) findViewById(R.id.print_val_zt_width)).setText("80mm");
                    }
                } else if (settingType == 3) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().kitchenPrintCount = 0;
                        ((TextView) findViewById(R.id.print_val_cf_cnt)).setText("不打印");
                    } else if (((RadioButton) dialogView.findViewById(R.id.radio_2)).isChecked()) {
                        MainApplication.getInstance().kitchenPrintCount = 1;
                        ((TextView) findViewById(R.id.print_val_cf_cnt)).setText("1次");
                    } else {
                        MainApplication.getInstance().kitchenPrintCount = 2;
                        ((TextView) findViewById(R.id.print_val_cf_cnt)).setText("2次");
                    }
                } else if (settingType == 4) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().kitchenPrintWidth = 0;
                        ((TextView) findViewById(R.id.print_val_cf_width)).setText("60mm");
                    } else {
                        MainApplication.getInstance().kitchenPrintWidth = 1;
                        ((TextView) findViewById(R.id.print_val_cf_width)).setText("80mm");
                    }
                } else if (settingType == 5) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().kitchenPrintMode = 0;
                        ((TextView) findViewById(R.id.print_val_cf_type)).setText("整单打印");
                    } else {
                        MainApplication.getInstance().kitchenPrintMode = 1;
                        ((TextView) findViewById(R.id.print_val_cf_type)).setText("每菜一单");
                    }
                } else if (settingType == 6) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().mergeSameItems = 0;
                        ((TextView) findViewById(R.id.print_val_hgbing)).setText("合并");
                    } else {
                        MainApplication.getInstance().mergeSameItems = 1;
                        ((TextView) findViewById(R.id.print_val_hgbing)).setText("不合并");
                    }
                } else if (settingType == 7) {
                    if (((RadioButton) dialogView.findViewById(R.id.radio_1)).isChecked()) {
                        MainApplication.getInstance().showReturnedItems = 0;
                        ((TextView) findViewById(R.id.print_val_tuicai)).setText("显示");
                    } else {
                        MainApplication.getInstance().showReturnedItems = 1;
                        ((TextView) findViewById(R.id.print_val_tuicai)).setText("不显示");
                    }
                }
                // Closes the sheet once the stored value and the activity's label have been
                // updated.
                dialog.hide();
            }
        });

        dialog.setContentView(dialogView );  //将自定义的布局文件设置给dialog
        // Titles the sheet, labels the radios and pre-checks the one that matches the stored
        // value. radio_3 is shown only for the two count settings and hidden for the others.
        if (settingType == 1) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("设定结账单打印次数");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("不打印");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("1次");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setText("2次");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.VISIBLE);

            // A stored count outside 0 to 2 leaves every radio unchecked.
            if (MainApplication.getInstance().checkoutPrintCount==0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else if (MainApplication.getInstance().checkoutPrintCount==1) {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            } else if (MainApplication.getInstance().checkoutPrintCount==2) {
                ((RadioButton) dialogView.findViewById(R.id.radio_3)).setChecked(true);
            }
        }else if (settingType == 2) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("设定结账单打印机宽度");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("60mm");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("80mm");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.GONE);
            // Any width other than 0 pre-checks the 80mm radio, the same way onCreate labels it.
            if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            }
        }else if (settingType == 3) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("厨房单打印次数");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("不打印");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("1次");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setText("2次");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.VISIBLE);
            if (MainApplication.getInstance().kitchenPrintCount==0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else if (MainApplication.getInstance().kitchenPrintCount==1) {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            } else if (MainApplication.getInstance().kitchenPrintCount==2) {
                ((RadioButton) dialogView.findViewById(R.id.radio_3)).setChecked(true);
            }
        }else if (settingType == 4) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("厨房单打印机宽度");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("60mm");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("80mm");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.GONE);
            if (MainApplication.getInstance().kitchenPrintWidth == 0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            }
        }else if (settingType == 5) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("厨房单打印方式");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("整单打印");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("每菜一单");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.GONE);
            if (MainApplication.getInstance().kitchenPrintMode == 0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            }
        }else if (settingType == 6) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("结账单是否合并同名菜单");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("合并");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("不合并");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.GONE);
            if (MainApplication.getInstance().mergeSameItems == 0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            }
        }else if (settingType == 7) {
            ((TextView) dialogView.findViewById(R.id.print_setting_titles)).setText("结账单是否打印退菜信息");
            ((RadioButton) dialogView.findViewById(R.id.radio_1)).setText("显示");
            ((RadioButton) dialogView.findViewById(R.id.radio_2)).setText("不显示");
            ((RadioButton) dialogView.findViewById(R.id.radio_3)).setVisibility(View.GONE);
            if (MainApplication.getInstance().showReturnedItems == 0) {
                ((RadioButton) dialogView.findViewById(R.id.radio_1)).setChecked(true);
            } else {
                ((RadioButton) dialogView.findViewById(R.id.radio_2)).setChecked(true);
            }
        }
        // The inflated view gets layout params only after setContentView has attached it, so this
        // must follow that call. The width is then set to the full screen width in pixels.
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        dialogView.setLayoutParams(params);
        // Pins the sheet to the bottom edge of the screen before it is shown.
        dialog.getWindow().setGravity( Gravity.BOTTOM); //可以用"BOTTOM"控制位置
        dialog.getWindow().setWindowAnimations( R.style.BottomDialog_Animation);
        dialog.show();
    }



    /**
     * Reads the checkbox itself instead of the isChecked argument; this listener is only attached
     * to that checkbox, so both agree. Checking shows the device panel and asks the helper to
     * enable Bluetooth. Unchecking first needs location permission: state 2 leaves Bluetooth as it
     * is, and state 1 puts the switch-off off until the 11007 grant.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            CheckBox checkBox = (CheckBox) findViewById(R.id.print_chk_open);
            if (checkBox.isChecked()) {
                System.out.println("蓝牙关闭的情况");
                ((LinearLayout) findViewById(R.id.print_ll_shebei)).setVisibility(View.VISIBLE);
                this.deviceManager.requestEnableBluetooth(this);
            } else {
                Integer permissionState = MainApplication.getInstance().checkPermission(BluetoothActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionState == 2) {
                    MainApplication.getInstance().showToast("请至系统权限管理,打开附近设备权限");
                    return;
                } else if (permissionState == 1) {
                    ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 11007);
                } else {
                    System.out.println("蓝牙打开的情况");
                    ((LinearLayout) findViewById(R.id.print_ll_shebei)).setVisibility(View.GONE);
                    this.deviceManager.disableBluetooth();
                }

            }
        } catch (Exception e) {
            // Any exception from the helper is shown as a toast of its message instead of reaching
            // the framework.
            MainApplication.getInstance().showToast(e.getMessage());
        }
    }

    /**
     * Handles each view id in its own case, and every case returns. Ids not listed are ignored,
     * and the seven option rows open the settings sheet for the setting number listed on
     * showSettingDialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                this.finish();
                return;
            // The search result panel is shown before startSearch, so it appears even when the
            // search waits for permission.
            case R.id.searchDevices:
                ((LinearLayout) findViewById(R.id.print_ll_shebeis1)).setVisibility(View.VISIBLE);
                this.startSearch();
                return;
            case R.id.btn_print_save:
                this.deviceManager.saveSettings();
                return;
            case R.id.addWifiDevices:
                this.deviceManager.showWifiDialog();
                return;
            case R.id.print_ll_zt_cnt:
                showSettingDialog(1);
                return;
            case R.id.print_txt_ll_width:
                showSettingDialog(2);
                return;
            case R.id.print_ll_cf_cnt:
                showSettingDialog(3);
                return;
            case R.id.print_ll_cf_width:
                showSettingDialog(4);
                return;
            case R.id.print_ll_cf_type:
                showSettingDialog(5);
                return;
            case R.id.print_ll_hgbing:
                showSettingDialog(6);
                return;
            case R.id.print_ll_tuicai:
                showSettingDialog(7);
                return;
        }
    }

    /**
     * Order matters here. The layout is set before any findViewById, and the labels and click
     * listeners are in place before initBluetooth. initBluetooth creates deviceManager, which the
     * later handlers use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context=this;
        setContentView(R.layout.activity_bluetooth);


        // Loads the icon font from assets and applies it only to the open-state icon text.
        Typeface iconFont = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");
        TextView iconView = (TextView) findViewById(R.id.print_icon_open);
        iconView.setTypeface(iconFont);

        ((ImageView) this.findViewById(R.id.img_back)).setOnClickListener(this);

        ((Button) this.findViewById(R.id.searchDevices)).setOnClickListener(this);

        ((Button) this.findViewById(R.id.btn_print_save)).setOnClickListener(this);
        ((Button) this.findViewById(R.id.addWifiDevices)).setOnClickListener(this);

        // A nonzero count is shown as the number followed by 次, so 2 becomes 2次, while 0 gets the
        // do-not-print label. The width, mode, merge and returned-item fields below use 0 for the
        // first option and any other value for the second.
        if (MainApplication.getInstance().checkoutPrintCount==0) {
            ((TextView) findViewById(R.id.print_val_zt_cnt)).setText("不打印");
        } else {
            ((TextView) findViewById(R.id.print_val_zt_cnt)).setText(MainApplication.getInstance().checkoutPrintCount+"次");
        }

        if (MainApplication.getInstance().checkoutPrintWidth == 0) {
            ((TextView) findViewById(R.id.print_val_zt_width)).setText("60mm");
        } else {
            ((TextView) findViewById(R.id.print_val_zt_width)).setText("80mm");
        }

        if (MainApplication.getInstance().kitchenPrintCount == 0) {
            ((TextView) findViewById(R.id.print_val_cf_cnt)).setText("不打印");
        } else {
            ((TextView) findViewById(R.id.print_val_cf_cnt)).setText(MainApplication.getInstance().kitchenPrintCount+"次");
        }

        if (MainApplication.getInstance().kitchenPrintWidth == 0) {
            ((TextView) findViewById(R.id.print_val_cf_width)).setText("60mm");
        } else {
            ((TextView) findViewById(R.id.print_val_cf_width)).setText("80mm");
        }

        if (MainApplication.getInstance().kitchenPrintMode == 0) {
            ((TextView) findViewById(R.id.print_val_cf_type)).setText("整单打印");
        } else {
            ((TextView) findViewById(R.id.print_val_cf_type)).setText("每菜一单");
        }

        if (MainApplication.getInstance().mergeSameItems == 0) {
            ((TextView) findViewById(R.id.print_val_hgbing)).setText("合并");
        } else {
            ((TextView) findViewById(R.id.print_val_hgbing)).setText("不合并");
        }
        if (MainApplication.getInstance().showReturnedItems == 0) {
            ((TextView) findViewById(R.id.print_val_tuicai)).setText("显示");
        } else {
            ((TextView) findViewById(R.id.print_val_tuicai)).setText("不显示");
        }



        ((EditText) findViewById(R.id.shop_txt_gg)).setText(MainApplication.getInstance().announcement);


        ((RelativeLayout) this.findViewById(R.id.print_ll_zt_cnt)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.print_txt_ll_width)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.print_ll_cf_cnt)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.print_ll_cf_width)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.print_ll_cf_type)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.print_ll_hgbing)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.print_ll_tuicai)).setOnClickListener(this);

        // Runs after the click listeners are set; the checkbox listener is attached inside it.
        this.initBluetooth();

        // Locks the screen to portrait, and the next call keeps the screen on while this window is
        // visible.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Asks the helper to unregister its receiver. deviceManager is non-null here only if onCreate
     * reached initBluetooth.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.deviceManager.unregisterReceiver();
    }

    /**
     * Only passes the key event to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards a request code to handlePermissionGranted only when at least one result came back
     * and the first one is granted. A denial or an empty result array does nothing, leaving the
     * screen as it was. Codes other than 11005, 11007 and 11008 are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11005) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.handlePermissionGranted(11005);
            }
        } else if (requestCode == 11007) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.handlePermissionGranted(11007);
            }
        } else if (requestCode == 11008) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.handlePermissionGranted(11008);
            }
        }
    }
}
