/*
 * Shows the KuaicanActivity cart as a list with plus and minus buttons on each line. A tap changes
 * that line's quantity in the list, passes the new value to the activity by goods id, has the
 * activity recompute the total, redraws this list and asks the activity to refresh its adapters.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenvoria.gpsy.KuaicanActivity;
import cn.zenvoria.gpsy.R;

import java.util.List;

public class KuaicanCartAdapter extends BaseAdapter {

    private KuaicanActivity activity;
    private List<CartItem> cartItems;

    public KuaicanCartAdapter(KuaicanActivity activity, List<CartItem> cartItems) {
        this.activity = activity;
        this.cartItems = cartItems;
    }

    @Override
    public int getCount() {
        return cartItems.size();
    }

    @Override
    public Object getItem(int position) {
        return cartItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CartItem item = cartItems.get(position);
        CartViewHolder holder = null;
        View row;
        if (convertView == null) {
            row = View.inflate(activity, R.layout.item_kuaican_cart, null);
            holder = new CartViewHolder();
            holder.nameView = row.findViewById(R.id.tv_name_cart);
            holder.countView = row.findViewById(R.id.tv_num_cart);
            holder.priceView = row.findViewById(R.id.price_cart);
            holder.remarkView = row.findViewById(R.id.tv_remark_cart);
            holder.addButton = row.findViewById(R.id.add_cart);
            holder.reduceButton = row.findViewById(R.id.reduce_cart);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (CartViewHolder) row.getTag();
        }
        // A multiple of 0 marks a free line, which also makes its total and profit 0.
        if (item.getMultiple() == 0) {
            holder.nameView.setText(item.getName() + "(赠)");
        } else {
            holder.nameView.setText(item.getName());
        }
        holder.remarkView.setText(item.getRemark());
        holder.priceView.setText("\uffe5" + item.getPrice());
        // The quantity is a double, so 2 shows as "2.0".
        holder.countView.setText(item.getQuantity() + "");
        // Listeners are set on every bind, replacing those of a recycled row, and capture this
        // row's position and item.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double quantity = item.getQuantity() + 1;

                // The list entry is updated before notifyDataSetChanged so that the redraw shows
                // the new count.
                cartItems.get(position).setQuantity(quantity);
                activity.setItemQuantity(item.getGoodsId(), quantity);
                activity.updateTotal();
                notifyDataSetChanged();
                // Runs after this adapter's own redraw and after the activity has updated its
                // total.
                activity.refreshAdapters(new Boolean[]{true, true, false});
            }
        });
        holder.reduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double quantity = item.getQuantity() - 1;

                // Clamped at 0, so 0.5 - 1 = -0.5 becomes 0. The line stays in the cart with
                // quantity 0 and is not removed here.
                quantity = quantity < 0 ? 0 : quantity;

                cartItems.get(position).setQuantity(quantity);
                activity.setItemQuantity(item.getGoodsId(), quantity);
                activity.updateTotal();
                notifyDataSetChanged();
                activity.refreshAdapters(new Boolean[]{true, true, false});
            }
        });
        return row;
    }

    class CartViewHolder {
        private TextView nameView;
        private TextView countView;
        private TextView priceView;
        private TextView remarkView;
        private ImageView addButton;
        private ImageView reduceButton;
    }
}
