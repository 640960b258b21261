/*
 * Lists past orders for a FanjiezhangActivity. Each row shows order number, table, date and price,
 * a label that expands the order's dishes, and two buttons that start the activity's
 * reverse-checkout or reprint task. Rows are recycled through a holder in the view tag, and the
 * expand label's tag holds the position last bound, so a rebind of the same position keeps its
 * expanded text. Expanding parses the item's menuList and queries TBMenuList in the shared
 * SQLiteDatabase to build the dish text. The buttons hand the chosen order to background work only
 * through MainApplication's selectedId, which is set just before each thread starts.
 */
package cn.zenvoria.gpsy.adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.FanjiezhangActivity;
import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.FanjiezhangItem;
import cn.zenvoria.gpsy.print.ReceiptPrinter;
import cn.zenvoria.gpsy.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class FanjiezhangAdapter extends BaseAdapter {
    private List<FanjiezhangItem> items = new ArrayList<>();
    /**
     * Flipped by the expand listener: it becomes the clicked position, or -1 when the same
     * position is clicked again; -1 means no row.
     */
    private int selectedPosition = -1;
    /**
     * Used on the UI thread for the dish lookups when a row expands; this adapter neither opens
     * nor closes it.
     */
    SQLiteDatabase database;
    public FanjiezhangActivity activity;
    public FanjiezhangAdapter(FanjiezhangActivity context, List<FanjiezhangItem> fanjiezhangItems, SQLiteDatabase database) {
        super();
        this.database = database;
        activity = context;
        items = fanjiezhangItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FanjiezhangViewHolder fanjiezhangViewHolder = null;
        final FanjiezhangItem item = items.get(position);
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_fanjiezhang, null);
            fanjiezhangViewHolder = new FanjiezhangViewHolder();

            fanjiezhangViewHolder.orderNoView = (TextView) convertView.findViewById(R.id.item_fanjiezhang_inputid);
            fanjiezhangViewHolder.tableView = (TextView) convertView.findViewById(R.id.item_fanjiezhang_table);
            fanjiezhangViewHolder.dateView = (TextView) convertView.findViewById(R.id.item_fanjiezhang_date);
            fanjiezhangViewHolder.priceView = (TextView) convertView.findViewById(R.id.item_fanjiezhang_price);
            fanjiezhangViewHolder.menuView = (TextView) convertView.findViewById(R.id.item_fanjiezhang_menu);
            fanjiezhangViewHolder.expandView = (TextView) convertView.findViewById(R.id.item_fanjiezhang_biao);
            fanjiezhangViewHolder.reverseCheckoutButton = (Button) convertView.findViewById(R.id.item_btn_Fanjiezhang);
            fanjiezhangViewHolder.reprintButton = (Button) convertView.findViewById(R.id.item_btn_RePrint);
            convertView.setTag(fanjiezhangViewHolder);
        } else {
            fanjiezhangViewHolder = (FanjiezhangViewHolder) convertView.getTag();
        }
        // A view reused for another position starts collapsed, so it shows no dish list of its
        // old row. A rebind of the same position (after a toggle) keeps its state.
        if (!Integer.valueOf(position).equals(fanjiezhangViewHolder.expandView.getTag())) {
            fanjiezhangViewHolder.menuView.setVisibility(View.GONE);
            fanjiezhangViewHolder.expandView.setText("展开▼");
            fanjiezhangViewHolder.menuView.setText("");
        }
        fanjiezhangViewHolder.expandView.setTag(position);
        // The order number "未发现订单信息" marks a placeholder row. Only the order text shows, padded
        // with six full-width spaces, and the date row, the detail row and both buttons are
        // hidden.
        if(item.orderNo.equals("未发现订单信息")){
            fanjiezhangViewHolder.orderNoView.setText("未发现订单信息\u3000\u3000\u3000\u3000\u3000\u3000");
            LinearLayout dateRow = (LinearLayout) convertView.findViewById(R.id.item_fanjiezhang_riqi);
            dateRow.setVisibility(View.GONE);
            LinearLayout detailRow =(LinearLayout) convertView.findViewById(R.id. item_fanjiezhang_gengduo);
            detailRow.setVisibility(View.GONE);
            fanjiezhangViewHolder.reverseCheckoutButton.setVisibility(View.GONE);
            fanjiezhangViewHolder.reprintButton.setVisibility(View.GONE);
        }else{
            // A recycled placeholder view has these parts hidden, so a real order must make them
            // visible again before filling its fields.
            convertView.findViewById(R.id.item_fanjiezhang_riqi).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_fanjiezhang_gengduo).setVisibility(View.VISIBLE);
            fanjiezhangViewHolder.reverseCheckoutButton.setVisibility(View.VISIBLE);
            fanjiezhangViewHolder.reprintButton.setVisibility(View.VISIBLE);
            fanjiezhangViewHolder.orderNoView.setText(item.orderNo);
            fanjiezhangViewHolder.tableView.setText(item.tableName);
            fanjiezhangViewHolder.dateView.setText(item.date);
            fanjiezhangViewHolder.priceView.setText(item.price + "元");
            // The anonymous listeners below need this final copy of the holder.
            FanjiezhangViewHolder finalFanjiezhangViewHolder = fanjiezhangViewHolder;
            // These listeners are set only for real orders; each bind of a real order replaces the
            // previous ones on the recycled view.
            fanjiezhangViewHolder.expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read from the label's tag, not the captured parameter, so it
                    // matches the row's latest bind.
                    int position = (int) view.getTag();
                    if (position == selectedPosition) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition = position;
                    }
                    String text = "";
                    String sql = "";
                    List<String> sqlArgs = new ArrayList<>();
                    TextView label = (TextView) view;
                    // The label text itself is the expand state: "展开▼" means collapsed, so this
                    // click expands; any other text collapses.
                    if (label.getText().toString().equals("展开▼")) {
                        finalFanjiezhangViewHolder.menuView.setVisibility(View.VISIBLE);
                        label.setText("收起▲");
                        // Each entry is menuId≡count≡state, entries are separated by ⊥
                        String[] entries = item.menuList.split("[\u22a5]");
                        for (int i = 0; i < entries.length; i++) {
                            String[] entryFields = entries[i].split("[\u2261]");
                            // Entries without exactly three fields are skipped. Each kept entry
                            // adds one select, joined by union all, with its count bound to the
                            // first placeholder and its menuId to the second.
                            if (entryFields.length == 3) {
                                if (!sql.equals("")) {
                                    sql += " union all ";
                                }
                                // State "2" or "12" appends "(退)" to the dish name in SQL, state
                                // "3" appends "(赠)", and any other state keeps the plain name. For
                                // example, "101≡2≡1⊥102≡1≡3" builds two selects, the second tagged
                                // "(赠)", with args [2, 101, 1, 102].
                                if (entryFields[2].equals("2") || entryFields[2].equals("12")) {
                                    sql += " select MenuName || '(退)' MenuName,SPrice,? Counts,UnitName from TBMenuList where MenuID=? ";
                                } else if (entryFields[2].equals("3")) {
                                    sql += " select MenuName || '(赠)' MenuName,SPrice,? Counts,UnitName from TBMenuList where MenuID=? ";
                                } else {
                                    sql += " select MenuName,SPrice,? Counts,UnitName from TBMenuList where MenuID=? ";
                                }
                                sqlArgs.add(entryFields[1]);
                                sqlArgs.add(entryFields[0]);
                            }
                        }
                        // When no entry was usable, no query runs and the menu shows "未发现订单信息".
                        if (sql.equals("")) {
                            finalFanjiezhangViewHolder.menuView.setText("未发现订单信息\n");
                        } else {
                            Cursor cursor = database.rawQuery(sql, sqlArgs.toArray(new String[0]));
                            // For each result row, ReceiptPrinter.padWithDots gets 40, the dish
                            // name from column 0, and Counts/UnitName from columns 2 and 3; the
                            // results are joined in query order.
                            while (cursor.moveToNext()) {
                                text += ReceiptPrinter.padWithDots(40, cursor.getString(0),cursor.getString(2) + "/" + cursor.getString(3) + "\n");
                            }
                            cursor.close();
                            finalFanjiezhangViewHolder.menuView.setText(text);
                        }
                    } else {
                        // Collapsing hides the list and clears it, because text is still empty on
                        // this path.
                        finalFanjiezhangViewHolder.menuView.setVisibility(View.GONE);
                        label.setText("展开▼");
                        finalFanjiezhangViewHolder.menuView.setText(text);
                    }
                    // The full rebind reruns getView for every row. The label tag still equals
                    // this position, so the row keeps the state just set instead of being reset.
                    notifyDataSetChanged();
                }
            });
            fanjiezhangViewHolder.reverseCheckoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A negative compareDates result for expireDate against the current date
                    // blocks the action with a toast.
                    if(DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0){
                        MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                    }else {
                        MainApplication.getInstance().showLoading(activity);
                        // selectedId is set before the thread starts so reverseCheckoutTask picks
                        // up this row's order.
                        MainApplication.getInstance().selectedId = item.orderNo;
                        // Each click runs the task on a new thread after the loading indicator is
                        // shown on the UI thread.
                        Thread thread = new Thread(activity.reverseCheckoutTask);
                        thread.start();
                    }
                }
            });
            fanjiezhangViewHolder.reprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0){
                        MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                    }else if(!MainApplication.getInstance().receiptPrinterAddress.equals("") && MainApplication.getInstance().printCount > 0){
                        MainApplication.getInstance().showLoading(activity);
                        // Set before starting the thread so reprintTask reads this row's
                        // order.
                        MainApplication.getInstance().selectedId = item.orderNo;
                        Thread thread = new Thread(activity.reprintTask);
                        thread.start();
                    }
                }
            });
        }
        return convertView;
    }

    class FanjiezhangViewHolder {
        private TextView orderNoView;
        private TextView tableView;
        private TextView dateView;
        private TextView priceView;
        private TextView menuView;
        private TextView expandView;
        private Button reverseCheckoutButton;
        private Button reprintButton;
    }
}
