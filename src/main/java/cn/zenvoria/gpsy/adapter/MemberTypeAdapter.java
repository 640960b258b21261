/*
 * Pages a list of member types in a RecyclerView and adds one footer row for the loading status.
 * Each type row's layout gets a view id of ten times the type id. The adapter itself handles
 * clicks on that layout and turns the id back into a list position for the registered listener.
 * addData appends a page and sets whether more pages follow. The footer reflects that flag, and
 * isNoMoreData turns true shortly after the end text appears.
 */
package cn.zenvoria.gpsy.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.MemTypeItem;

import java.util.ArrayList;

public class MemberTypeAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener {

	private OnItemClickListener itemClickListener;
	private ArrayList<MemTypeItem> items;
	private Context context;
	/**
	 * Set true by the delayed footer task once the end is reached; reset to false when the footer
	 * binds with more expected.
	 */
	private boolean noMoreData = false;
	/**
	 * Only these two view type values are used, one for the footer and one for type rows.
	 */
	private int footerViewType = 1;
	private boolean hasMore = true;
	private Handler handler = new Handler(Looper.getMainLooper());
	private int itemViewType = 0;

	public MemberTypeAdapter(ArrayList<MemTypeItem> data, Context context, boolean hasMoreData) {
		this.items = data;
		this.context = context;
		hasMore = hasMoreData;
	}

	class FooterViewHolder extends RecyclerView.ViewHolder {

		private TextView tipsText;

		public FooterViewHolder(View v) {
			super(v);
			tipsText = v.findViewById(R.id.tips);
		}

	}

	class MemberTypeViewHolder extends RecyclerView.ViewHolder {

		private TextView typeNameText;
		private LinearLayout typeIdLayout;

		public MemberTypeViewHolder(View itemView) {
			super(itemView);
			typeNameText = itemView.findViewById(R.id.item_mem_type_name);
			typeIdLayout = itemView.findViewById(R.id.item_mem_type_id);
		}
	}

	@Override
	public int getItemCount() {
		// One more than the data count for the footer, so an empty list still shows one row.
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Always the footer at the last position; with no types, position 0 is the footer.
		if (position == getItemCount() - 1) {
			// 最后一个位置，FooterViewHolder
			return footerViewType;
		}
		return itemViewType;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof MemberTypeViewHolder) {
			final MemTypeItem memType = items.get(position);
			MemberTypeViewHolder memTypeHolder = (MemberTypeViewHolder) holder;
			memTypeHolder.typeNameText.setText(memType.name);
			// The view id carries the type id: id 12 gives 120, which onClick divides back to 12.
			memTypeHolder.typeIdLayout.setId(memType.id * 10);
			// Types with status "0" get no click listener here, and lose one left by a recycled
			// row.
			if (!memType.status.equals("0")) {
				((MemberTypeViewHolder) holder).typeIdLayout.setOnClickListener(this);
			} else {
				((MemberTypeViewHolder) holder).typeIdLayout.setOnClickListener(null);
			}
		} else {
			FooterViewHolder footHolder = (FooterViewHolder) holder;
			footHolder.tipsText.setVisibility(View.GONE);
			if (hasMore) {
				noMoreData = false;
				// Footer text is set only when types exist; an empty list leaves it as it was.
				if (items.size() > 0) {
					footHolder.tipsText.setText("正在加载更多...");
				}
			} else {
				if (items.size() > 0) {
					footHolder.tipsText.setText("没有更多数据了");
					// After 500 ms the footer text hides and noMoreData becomes true. hasMore
					// stays false, so a later footer bind keeps the end.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((FooterViewHolder) holder).tipsText.setVisibility(View.GONE);
							noMoreData = true;
						}
					}, 500);
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view type alone chooses the layout: value 0 gives a type row, and any other value a
		// footer.
		if (viewType == itemViewType) {
			return new MemberTypeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mem_type, null));
		}
		return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
	}

	@Override
	public void onClick(View view) {
		if (itemClickListener != null) {
			int position = 0;
			// Finds the first type whose id equals the view id divided by 10. If none matches,
			// position 0 is reported.
			for (int i=0;i<items.size();i++) {
				if (items.get(i).id == view.getId()/10) {
					position = i;
					break;
				}
			}
			itemClickListener.onItemClick(view, position);
		}
	}

	public int getDataCount() {
		return items.size();
	}

	public boolean isNoMoreData() {
		return this.noMoreData;
	}

	/**
	 * Points the adapter at a new empty list without notifying; addData notifies later.
	 */
	public void clearData() {
		items = new ArrayList<MemTypeItem>();
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * With null data only the flag changes; the list is still redrawn so the footer text can
	 * update.
	 */
	public void addData(ArrayList<MemTypeItem> data, boolean hasMoreData) {
		if (data != null) {
			items.addAll(data);
		}
		hasMore = hasMoreData;
		notifyDataSetChanged();
	}
}
