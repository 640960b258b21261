/*
 * Pages a member list in a RecyclerView, with one extra footer row that reports whether more can
 * be loaded. Each member row's layout gets a view id of ten times the member id, and the adapter
 * is that layout's click listener. A tap is mapped back to a list position by dividing that id.
 * addData appends a page and takes the new more-data flag. The footer then shows the matching
 * text, and isNoMoreData turns true shortly after the end text is bound.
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
import cn.zenvoria.gpsy.model.Member;

import java.util.ArrayList;

public class MemberInfoAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener {

	private OnItemClickListener itemClickListener;
	private ArrayList<Member> items;
	private Context context;
	/**
	 * Becomes true only in the delayed task after an end-of-data footer bind, and false again when
	 * the footer binds with more data expected.
	 */
	private boolean noMoreData = false;
	/**
	 * The footer and member rows are told apart only by these two view type values.
	 */
	private int footerViewType = 1;
	private boolean hasMore = true;
	private Handler handler = new Handler(Looper.getMainLooper());
	private int itemViewType = 0;

	public MemberInfoAdapter(ArrayList<Member> data, Context context, boolean hasMoreData) {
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

	class MemberInfoViewHolder extends RecyclerView.ViewHolder {

		private TextView nameText, cardText;
		private LinearLayout idLayout;

		public MemberInfoViewHolder(View itemView) {
			super(itemView);
			nameText = itemView.findViewById(R.id.item_mem_name);
			cardText = itemView.findViewById(R.id.item_mem_card);
			idLayout = itemView.findViewById(R.id.item_mem_id);
		}
	}

	@Override
	public int getItemCount() {
		// The +1 is the footer; an empty list still has one row.
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The last position is always the footer, so with no members position 0 is the footer.
		if (position == getItemCount() - 1) {
			// 最后一个位置，FooterViewHolder
			return footerViewType;
		}
		return itemViewType;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof MemberInfoViewHolder) {
			final Member member = items.get(position);
			MemberInfoViewHolder memInfoHolder = (MemberInfoViewHolder) holder;
			memInfoHolder.nameText.setText(member.name);
			memInfoHolder.cardText.setText(member.cardNo);
			// Encodes the member id in the view id: id 7 gives 70, which onClick divides back to
			// 7.
			memInfoHolder.idLayout.setId(member.id * 10);
			// Members with status "0" get no click listener here, and lose one left by a
			// recycled row.
			if (!member.status.equals("0")) {
				((MemberInfoViewHolder) holder).idLayout.setOnClickListener(this);
			} else {
				((MemberInfoViewHolder) holder).idLayout.setOnClickListener(null);
			}
		} else {
			FooterViewHolder footHolder = (FooterViewHolder) holder;
			footHolder.tipsText.setVisibility(View.GONE);
			// Text is chosen only when members exist; with an empty list the footer text is left
			// as it was.
			if (hasMore) {
				noMoreData = false;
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
		if (viewType == itemViewType) {
			return new MemberInfoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mem_info, null));
		}
		return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
	}

	@Override
	public void onClick(View view) {
		if (itemClickListener != null) {
			// Finds the first member whose id equals the view id divided by 10. If none matches,
			// position stays 0 and 0 is reported.
			int position = 0;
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
	 * Swaps in a new empty list without notifying; the next addData call fills it and notifies.
	 */
	public void clearData() {
		items = new ArrayList<Member>();
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Null data adds nothing, but the more-data flag is still updated and the list redrawn.
	 */
	public void addData(ArrayList<Member> data, boolean hasMoreData) {
		if (data != null) {
			items.addAll(data);
		}
		hasMore = hasMoreData;
		notifyDataSetChanged();
	}
}
