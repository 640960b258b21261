package cn.zenvoria.gpsy;

/** Fast-food ordering (completed by the fast-food work) */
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
}
