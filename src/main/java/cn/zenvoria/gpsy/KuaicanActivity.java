package cn.zenvoria.gpsy;

import android.content.Intent;
import android.widget.BaseAdapter;

import cn.zenvoria.gpsy.adapter.CartItem;
import cn.zenvoria.gpsy.adapter.CategoryAdapter;
import cn.zenvoria.gpsy.adapter.KuaicanCartAdapter;
import cn.zenvoria.gpsy.adapter.KuaicanChildAdapter;

import java.io.Serializable;
import java.util.List;

/** 快餐点菜: the menu, search, scan and cart of AddConsumActivity; the order goes to BillActivity */
public class KuaicanActivity extends AddConsumActivity {

    public void updateMenuQuantity(String gid, double quantity) {
        setItemQuantity(gid, quantity);
    }

    public void updateTotals() {
        updateTotal();
    }

    public void notifyAdapters(Boolean... flags) {
        refreshAdapters(flags);
    }

    @Override
    BaseAdapter newChildAdapter(List<CartItem> items, CategoryAdapter parentAdapter) {
        return new KuaicanChildAdapter(this, items, parentAdapter);
    }

    @Override
    BaseAdapter newCartAdapter(List<CartItem> items) {
        return new KuaicanCartAdapter(this, items);
    }

    //快餐结帐
    @Override
    void submitOrder(List<CartItem> items) {
        MainApplication.getInstance().shiftNo = 0;
        Intent intent = new Intent(this, BillActivity.class);
        intent.putExtra("LIST", (Serializable) items);
        startActivity(intent);
    }
}
