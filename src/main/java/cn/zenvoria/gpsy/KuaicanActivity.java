package cn.zenvoria.gpsy;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import cn.zenvoria.gpsy.adapter.CartItem;
import cn.zenvoria.gpsy.adapter.CategoryAdapter;
import cn.zenvoria.gpsy.adapter.KuaicanCartAdapter;
import cn.zenvoria.gpsy.adapter.KuaicanChildAdapter;

import java.io.Serializable;
import java.util.List;

/**
 * 快餐点菜: the menu, search, scan and cart of AddConsumActivity; the order goes to BillActivity,
 * as fast food or, with 外送 ticked, as a delivery.
 */
public class KuaicanActivity extends AddConsumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.kuaican_chk_waisong).setVisibility(View.VISIBLE);
    }

    @Override
    BaseAdapter newChildAdapter(List<CartItem> items, CategoryAdapter parentAdapter) {
        return new KuaicanChildAdapter(this, items, parentAdapter);
    }

    @Override
    BaseAdapter newCartAdapter(List<CartItem> items) {
        return new KuaicanCartAdapter(this, items);
    }

    //快餐结帐; each dish's member price is its cost price, for 按会员价打折
    @Override
    void submitOrder(List<CartItem> items) {
        for (CartItem item : items) {
            Cursor cursor = db.rawQuery("select MPrice from TBMenuList where MenuID=? and MPrice is not null",
                    new String[]{item.getGoodsId()});
            if (cursor.moveToFirst()) {
                item.setCostPrice(cursor.getString(0));
            }
            cursor.close();
        }
        MainApplication.getInstance().billType = ((CheckBox) findViewById(R.id.kuaican_chk_waisong)).isChecked() ? 2 : 0;
        Intent intent = new Intent(this, BillActivity.class);
        intent.putExtra("LIST", (Serializable) items);
        startActivity(intent);
    }
}
