/*
 * Shows a portrait menu screen whose back button closes it and whose five rows each start another
 * activity. onCreate registers this activity as the click listener for all six views, and onClick
 * picks the action from the clicked view's id.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.zenvoria.gpsy.print.BluetoothActivity;

/**
 * Base-data menu of the More tab: goods, units, discounts, stock and the printer settings.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.base_lr_goods).setOnClickListener(this);
        findViewById(R.id.base_lr_unit).setOnClickListener(this);
        findViewById(R.id.base_lr_dazhe).setOnClickListener(this);
        findViewById(R.id.base_lr_stock).setOnClickListener(this);
        findViewById(R.id.base_lr_print).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids not registered in onCreate fall to the default branch and do nothing. Each started
        // activity goes on top of this one, so pressing back there returns here.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.base_lr_goods:
                startActivity(new Intent(this, GoodsActivity.class));
                break;
            case R.id.base_lr_unit:
                startActivity(new Intent(this, UnitActivity.class));
                break;
            case R.id.base_lr_dazhe:
                startActivity(new Intent(this, DazheActivity.class));
                break;
            case R.id.base_lr_stock:
                startActivity(new Intent(this, StockActivity.class));
                break;
            case R.id.base_lr_print:
                // The printer row opens the Bluetooth screen from the print package rather than a
                // base-data list.
                startActivity(new Intent(this, BluetoothActivity.class));
                break;
            default:
                break;
        }
    }
}
