/*
 * Shows the dishes of one fast-food category with minus and plus controls. Each change updates the
 * list item, writes the new count to the activity keyed by the item's specification, and refreshes
 * the total. It then redraws both this list and the category list. Items whose code is "2" show a
 * link that opens a bottom dialog of their component dishes, read from the local record.db file
 * through a join of TBMenuCompose and TBMenuList.
 */
package cn.zenvoria.gpsy.adapter;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.KuaicanActivity;
import cn.zenvoria.gpsy.R;

import java.util.ArrayList;
import java.util.List;

//快餐子菜品适配器
public class KuaicanChildAdapter extends BaseAdapter {
    private List<CartItem> items = new ArrayList<CartItem>();

    private KuaicanActivity activity;

    /**
     * Scratch values shared by all rows' listeners and overwritten on each tap; they hold only the
     * last tap's key and count.
     */
    private String menuId;
    private double quantity;

    /**
     * Notified after every quantity change so the category list redraws along with this one.
     */
    private CategoryAdapter categoryAdapter;
    private Dialog dialog;

    SQLiteDatabase database;

    public KuaicanChildAdapter(KuaicanActivity activity, List<CartItem> items, CategoryAdapter categoryAdapter) {
        this.activity = activity;
        // Opens, or creates if absent, record.db in the app's files directory. The same handle
        // serves every component query made from this adapter.
        database = SQLiteDatabase.openDatabase(activity.getFilesDir()
                        + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
        this.items = items;
        this.categoryAdapter = categoryAdapter;
    }

    class GoodsViewHolder {
        private TextView goodsName, numText, priceText, subGoodsText;
        private ImageView reduceButton, addButton;
        private LinearLayout reduceLayout, addLayout;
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
        final GoodsViewHolder holder;
        final CartItem item = items.get(position);
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_kuaican_childgoods, null);
            holder = new GoodsViewHolder();
            holder.addButton = (ImageView) convertView.findViewById(R.id.add);
            holder.addLayout = (LinearLayout) convertView.findViewById(R.id.add_l);
            holder.goodsName = (TextView) convertView.findViewById(R.id.goods);
            holder.numText = (TextView) convertView.findViewById(R.id.num);
            holder.priceText = (TextView) convertView.findViewById(R.id.price);
            holder.reduceButton = (ImageView) convertView.findViewById(R.id.reduce);
            holder.reduceLayout = (LinearLayout) convertView.findViewById(R.id.reduce_l);
            holder.subGoodsText = (TextView) convertView.findViewById(R.id.subGoods);

            // Only affects a newly inflated row; the bind below sets this link's visibility again
            // for every item.
            if (item.getCode().equals("2")) {
                holder.subGoodsText.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        } else {
            holder = (GoodsViewHolder) convertView.getTag();
        }
        holder.goodsName.setText(item.getName());
        holder.priceText.setText("￥" + item.getPrice() + "/" + item.getUnit());
        // A count of 0 hides both the number and the minus icon, leaving only plus.
        if (item.getQuantity() == 0) {
            holder.numText.setVisibility(View.GONE);
            holder.reduceButton.setVisibility(View.GONE);
        } else {
            holder.numText.setVisibility(View.VISIBLE);
            holder.reduceButton.setVisibility(View.VISIBLE);
        }
        // Reset to hidden first, so a recycled row from a code "2" item does not keep the link for
        // another item.
        holder.subGoodsText.setVisibility(View.GONE);
        if (item.getCode().equals("2")) {
            holder.subGoodsText.setVisibility(View.VISIBLE);
        }

        holder.numText.setText(item.getQuantity() + "");
        holder.reduceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The specification serves as the menu id, both for the activity's quantity map
                // and for the component query.
                menuId = item.getSpecification();
                quantity = item.getQuantity() - 1;
                // Clamped so a tap at 0 stays at 0: from 1, one tap gives 0; from 0, it stays 0
                // instead of -1.
                if (quantity < 0) {
                    quantity = 0;
                }
                // The list element and the activity's record are both updated with the same value,
                // so the two stay in step.
                items.get(position).setQuantity(quantity);
                activity.setItemQuantity(menuId, quantity);
                activity.updateTotal();
                // Redraws this list for the new count and the category list, whose display may
                // depend on it.
                notifyDataSetChanged();
                categoryAdapter.notifyDataSetChanged();
            }
        });

        holder.addLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menuId = item.getSpecification();
                // No upper limit: each tap adds exactly one, so 2 becomes 3.
                quantity = item.getQuantity() + 1;
                items.get(position).setQuantity(quantity);
                activity.setItemQuantity(menuId, quantity);
                activity.updateTotal();
                notifyDataSetChanged();
                categoryAdapter.notifyDataSetChanged();
            }
        });

        holder.subGoodsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                menuId = item.getSpecification();
                // A new dialog is built on each tap, so component lines from a previous opening
                // are not added again.
                dialog = new Dialog(activity, R.style.BottomDialog);
                LayoutInflater inflater = LayoutInflater.from(activity);
                Cursor cursor = null;
                View dialogView = inflater.inflate(
                        R.layout.dialog_kuaican_sub_caipin, null);
                try {
                    // Each result row gives a component's name, its count and its unit for the
                    // tapped menu id; a dish with no components yields an empty list.
                    cursor = database
                            .rawQuery(
                                    "select B.MenuName,A.Nums,B.UnitName from TBMenuCompose A left join TBMenuList B on A.subMenuID=B.MenuID where A.MenuID=?",
                                    new String[]{String.valueOf(menuId)});
                    LinearLayout componentList = (LinearLayout) dialogView
                            .findViewById(R.id.ll_sub_list);
                    while (cursor.moveToNext()) {
                        // Each component becomes one padded text line reading name ╳ count/unit.
                        TextView componentLine = new TextView(activity);
                        componentLine.setPadding(40, 10, 15, 15);
                        componentLine.setText(cursor.getString(0) + " ╳ "
                                + cursor.getString(1) + "/"
                                + cursor.getString(2));
                        componentList.addView(componentLine);
                    }
                } finally {
                    // Closes the cursor even if the query or the view building fails partway
                    // through.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                dialog.setContentView(dialogView);
                // The existing layout params are set back unchanged; unlike the checkout dialog,
                // the width is not widened.
                ViewGroup.LayoutParams layoutParams = dialogView
                        .getLayoutParams();
                dialogView.setLayoutParams(layoutParams);
                // 设置底部显示
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                // 设置动画
                dialog.getWindow().setWindowAnimations(
                        R.style.BottomDialog_Animation);
                dialog.show();

                TextView cancelView = (TextView) dialogView
                        .findViewById(R.id.sub_cancel);
                // Cancel only hides the dialog; the next tap creates a fresh one.
                cancelView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clicked) {
                        if (dialog != null) {
                            dialog.hide();
                        }
                    }
                });
            }
        });

        return convertView;
    }

}
