/*
 * Lists goods for AddConsumActivity, each row showing name, price per unit and quantity, with add
 * and reduce controls. A quantity change edits the shared CartItem in place, passes the new value
 * to the activity and recomputes its total. It then redraws both this list and the CategoryAdapter
 * passed in. Items whose code is "2" show a link that opens a bottom dialog listing their
 * sub-items, read from a local SQLite file that the constructor opens.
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

import cn.zenvoria.gpsy.AddConsumActivity;
import cn.zenvoria.gpsy.R;

import java.util.ArrayList;
import java.util.List;

public class ChildGoodsAdapter extends BaseAdapter {
	
	private AddConsumActivity activity;
	private List<CartItem> items = new ArrayList<CartItem>();;

	private CategoryAdapter parentAdapter;
	private String goodsId;
	/**
	 * Opened in the constructor from record.db in the app's files directory, read-write and
	 * created if absent; each adapter instance opens its own handle.
	 */
	SQLiteDatabase database;
	
	/**
	 * dialog, goodsId and quantity are fields shared by every row, so they hold only the values
	 * from the last click.
	 */
	private Dialog dialog;
	private double quantity;
	public ChildGoodsAdapter(AddConsumActivity activity, List<CartItem> items, CategoryAdapter parentAdapter) {
		this.activity = activity;
		database = SQLiteDatabase.openDatabase(
				activity.getFilesDir() + "/record.db",
				null,
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
		
		this.items = items;
		this.parentAdapter = parentAdapter;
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
		
		ChildGoodsViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_kuaican_childgoods,
					null);
			holder = new ChildGoodsViewHolder();
			holder.addView = (ImageView) convertView.findViewById(R.id.add);
			holder.addLayout = (LinearLayout) convertView.findViewById(R.id.add_l);
			holder.goodsView = (TextView) convertView.findViewById(R.id.goods);
			holder.numView = (TextView) convertView.findViewById(R.id.num);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.reduceView = (ImageView) convertView.findViewById(R.id.reduce);
			holder.reduceLayout  = (LinearLayout) convertView.findViewById(R.id.reduce_l);
			holder.subGoodsView = (TextView) convertView.findViewById(R.id.subGoods);
    		
			if(item.getCode().equals("2"))
    		{// menus of type 2 have sub items
    			holder.subGoodsView.setVisibility(View.VISIBLE);
    		}	
			convertView.setTag(holder);
		} else {
			holder = (ChildGoodsViewHolder) convertView.getTag();
		}

		holder.goodsView.setText(item.getName());
		holder.priceView.setText("￥" + item.getPrice() +"/"+ item.getUnit());		
		// A zero quantity hides both the count and the reduce button, so only add is offered.
		if(item.getQuantity() == 0)
		{
			holder.numView.setVisibility(View.GONE);
			holder.reduceView.setVisibility(View.GONE);
		}else
		{
			holder.numView.setVisibility(View.VISIBLE);
			holder.reduceView.setVisibility(View.VISIBLE);
		}
		// Reset to hidden first, because a recycled row may still show the link from an earlier
		// item of code "2".
		holder.subGoodsView.setVisibility(View.GONE);
    		if(item.getCode().equals("2"))
    		{// menus of type 2 have sub items
    			holder.subGoodsView.setVisibility(View.VISIBLE);
    		}
		holder.numView.setText(item.getQuantity() + "");
		
		holder.reduceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goodsId  = item.getGoodsId();
				// Clamped at zero: 0 gives -1, which becomes 0.
				quantity = item.getQuantity()-1;
				if (quantity < 0) {
					quantity = 0;
				}
				items.get(position).setQuantity(quantity);
				activity.setItemQuantity(goodsId,quantity);
				activity.updateTotal();
				notifyDataSetChanged();
				// The CategoryAdapter passed to the constructor is redrawn after this list.
				parentAdapter.notifyDataSetChanged();
				};
		});
		
		holder.addLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goodsId  = item.getGoodsId();
				quantity = item.getQuantity()+1;
				items.get(position).setQuantity(quantity);
				activity.setItemQuantity(goodsId,quantity);
				activity.updateTotal();
				notifyDataSetChanged();
				parentAdapter.notifyDataSetChanged();
				};
		});
		
		holder.subGoodsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goodsId  = item.getGoodsId();
					// A new dialog is built on every tap and replaces the one held in the field.
					dialog = new Dialog(activity, R.style.BottomDialog);
					LayoutInflater inflater = LayoutInflater.from(activity);
					View dialogView = inflater.inflate(R.layout.dialog_kuaican_sub_caipin,
							null);
					Cursor cursor = null;
					try 
					{
						// Joins each TBMenuCompose row for the tapped goods ID to TBMenuList by
						// sub-menu ID, giving name, count and unit per sub-item. The bound
						// parameter keeps the ID out of the SQL text.
						cursor = database
								.rawQuery(
										"select B.MenuName,A.Nums,B.UnitName from TBMenuCompose A left join TBMenuList B on A.subMenuID=B.MenuID where A.MenuID=?"  , 
										new String[] { String.valueOf(goodsId) });	
					LinearLayout subList = (LinearLayout) dialogView.findViewById(R.id.ll_sub_list);
					while(cursor.moveToNext())
					{
						TextView text = new TextView(activity);
						text.setPadding(40,10, 15,15);
						// Each sub-item becomes one padded TextView, such as "name ╳ 2/unit",
						// added to the dialog's list in cursor order.
						text.setText(cursor.getString(0) + " ╳ " + cursor.getString(1) + "/" + cursor.getString(2));
						subList.addView(text);
					}
					}
					finally {
						// Closed in finally, so the cursor is released even if reading rows or
						// building views throws.
						if (cursor != null) {
							cursor.close();
						}
					}
					dialog.setContentView(dialogView);
					ViewGroup.LayoutParams layoutParams = dialogView
							.getLayoutParams();
					dialogView.setLayoutParams(layoutParams);
					// Anchors the dialog to the bottom of the screen, using the BottomDialog
					// animation.
					dialog.getWindow().setGravity(Gravity.BOTTOM);
					dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
					dialog.show();
					

					final TextView btnCancel = (TextView) dialogView
							.findViewById(R.id.sub_cancel);

					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (dialog != null) {
								// hide only makes the dialog invisible and does not dismiss it;
								// the next tap builds a new one.
								dialog.hide();
							}
						}
					});
				};
		});
		return convertView;
	}

	private class ChildGoodsViewHolder {
		private TextView goodsView, numView, priceView, subGoodsView;
		private ImageView addView;
		private ImageView reduceView;
		private LinearLayout addLayout,reduceLayout;
	}

}
