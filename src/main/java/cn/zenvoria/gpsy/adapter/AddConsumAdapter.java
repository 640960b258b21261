/*
 * Binds cart items to rows for AddConsumActivity, showing name, remark, price and quantity with
 * plus and minus buttons. The adapter holds the caller's list and edits item quantities in place.
 * It then hands each change back to the activity, which stores it, recomputes the total and
 * refreshes its other adapters.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenvoria.gpsy.AddConsumActivity;
import cn.zenvoria.gpsy.R;

import java.util.List;

public class AddConsumAdapter extends BaseAdapter{
	
	private AddConsumActivity activity;
	private List<CartItem> items;

	public AddConsumAdapter(AddConsumActivity activity, List<CartItem> items) {
		this.activity = activity;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final CartItem item = items.get(position);
		
		// Each inflated row keeps its view holder in the tag, so findViewById runs once per row,
		// not on every bind.
		CartViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_kuaican_cart,
					null);
			holder = new CartViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_name_cart);
			holder.numView = (TextView) convertView
					.findViewById(R.id.tv_num_cart);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.price_cart);
			holder.remarkView = (TextView) convertView
					.findViewById(R.id.tv_remark_cart);
			holder.addView = (ImageView) convertView.findViewById(R.id.add_cart);
			holder.reduceView = (ImageView) convertView
					.findViewById(R.id.reduce_cart);
			convertView.setTag(holder);
		} else {
			holder = (CartViewHolder) convertView.getTag();
		}

		// Items with a multiple of 0 are shown as free, with the "(赠)" suffix.
		if (item.getMultiple() == 0) {
			holder.nameView.setText(item.getName() + "(赠)");
		} else {
			holder.nameView.setText(item.getName());
		}
		holder.remarkView.setText(item.getRemark());
		holder.priceView.setText("￥" + item.getPrice());
		// Quantity is a double, so a quantity of 2 shows as "2.0".
		holder.numView.setText(item.getQuantity() + "");
		
		// Listeners are set again on every bind, so the captured item and position match the row's
		// current item after recycling.
		holder.addView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The steps run in this order: change the local item, persist through
				// setItemQuantity, recompute the total, then redraw the list and views.
				double quantity = item.getQuantity()+1;
				items.get(position).setQuantity(quantity);
				activity.setItemQuantity(item.getGoodsId(),quantity);
				activity.updateTotal();
				notifyDataSetChanged();
				activity.refreshAdapters(true, true, false);
				};
		});
		holder.reduceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clamped at zero: a quantity of 0 gives -1, which becomes 0, and that 0 is still
				// passed on to the activity.
				double quantity = item.getQuantity() - 1;
				if (quantity < 0) {
					quantity = 0;
				}

				items.get(position).setQuantity(quantity);
				activity.setItemQuantity(item.getGoodsId(),quantity);
				activity.updateTotal();
				notifyDataSetChanged();
				activity.refreshAdapters(true, true, false);
				};
		});

		return convertView;
	}

	private class CartViewHolder {
		private TextView nameView, numView, priceView, remarkView;
		private ImageView addView;
		private ImageView reduceView;
	}

}
