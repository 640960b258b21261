/*
 * Shows units, each with a name and a use text, in a RecyclerView followed by one footer row that
 * reports paging state. A data row's clickable layout gets the item id times ten as its view id.
 * onClick divides that by ten to find the list position and reports it to the OnItemClickListener.
 * addData appends a page and sets hasMore. The footer bind then shows a loading message, or an end
 * message followed 500 ms later by hiding the text and setting noMoreData. Unlike the flags of the
 * other paging adapters, hasMore is not turned back on by that delayed step.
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
import cn.zenvoria.gpsy.model.UnitItem;

import java.util.ArrayList;

public class UnitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Taken by reference from the constructor; addData appends to it in place.
     */
    private ArrayList<UnitItem> items;
    private Context context;
    private OnItemClickListener listener;
    private boolean noMoreData = false;//是否已没有更多数据
    /**
     * View types: footType for the last position, itemType for every other.
     */
    private int footType = 1;
    private boolean hasMore = true;//是否有更多
    /**
     * Runs the delayed footer change on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int itemType = 0;

    public UnitAdapter(ArrayList<UnitItem> items, Context context, boolean hasMore) {
        this.items = items;
        this.context = context;
        this.hasMore = hasMore;
    }

    /**
     * 显示数据
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UnitHolder) {
            // Data rows sit at positions below items.size(). Example: id 9 makes the layout's view
            // id 90, and onClick maps 90 back to 9.
            UnitItem item = items.get(position);
            ((UnitHolder) holder).name.setText(item.name);
            ((UnitHolder) holder).use.setText(item.use);
            ((UnitHolder) holder).layout.setId(item.id * 10);
            // Rows whose state is "0" get no click listener here, and lose one left by a
            // recycled row.
            if (!item.state.equals("0")) {
                ((UnitHolder) holder).layout.setOnClickListener(this);
            } else {
                ((UnitHolder) holder).layout.setOnClickListener(null);
            }
        } else {
            // Tips are set GONE first on each footer bind; the branches below change only the
            // text.
            UnitFootHolder footerHolder = (UnitFootHolder) holder;
            footerHolder.tips.setVisibility(View.GONE);
            if (hasMore) {
                // While more pages exist, isNoMoreData reports false. It turns true only via the
                // delayed reset in the end-of-data branch.
                noMoreData = false;//还有更多数据
                if (items.size() > 0) {
                    footerHolder.tips.setText("正在加载更多...");
                }
            } else {
                // With no items, no end text is set and noMoreData is not changed.
                if (items.size() > 0) {
                    footerHolder.tips.setText("没有更多数据了");
                    // 500 ms after the end message, the footer text is hidden and noMoreData is
                    // set to true. hasMore stays false, so a later footer bind keeps the end.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((UnitFootHolder) holder).tips.setVisibility(View.GONE);
                            noMoreData = true;//已没有更多数据
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * 创建视图
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 0 builds a unit row and any other type builds the footer, both inflated
        // without a parent.
        if (viewType == itemType) {
            holder = new UnitHolder(LayoutInflater.from(context).inflate(R.layout.item_unit, null));
        } else {
            holder = new UnitFootHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
        }
        return holder;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // pos stays 0 when no item matches, so position 0 is reported. Integer division maps
            // view ids 90 to 99 to item id 9.
            int pos = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == view.getId() / 10) {
                    pos = i;
                    break;
                }
            }
            listener.onItemClick(view, pos);
        }
    }

    /**
     * 获取数据数目
     */
    public int getDataCount() {
        return items.size();
    }

    /**
     * 是否已没有更多数据
     */
    public boolean isNoMoreData() {
        return noMoreData;
    }

    /**
     * 获取数据类型
     */
    @Override
    public int getItemViewType(int position) {
        // Example: with 4 units the count is 5, so position 4 is the footer.
        if (position == getItemCount() - 1) {
            return footType;
        } else {
            return itemType;
        }
    }

    /**
     * 获取条目数目
     */
    @Override
    public int getItemCount() {
        // One slot beyond the data is always reserved for the footer.
        return items.size() + 1;
    }

    class UnitFootHolder extends RecyclerView.ViewHolder {

        private TextView tips;

        public UnitFootHolder(View view) {
            super(view);
            tips = (TextView) view.findViewById(R.id.tips);
        }
    }

    class UnitHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView name;
        private TextView use;
        public UnitHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.item_unit_name);
            use = (TextView) view.findViewById(R.id.item_unit_use);
            layout = (LinearLayout) view.findViewById(R.id.item_unit_id);
        }
    }

    public void clear() {
        // Replaces the list with a new empty one without notifying the RecyclerView; the
        // constructor's list is left intact.
        this.items = new ArrayList<>();
    }

    /**
     * 点击事件接口
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 添加数据
     */
    public void addData(ArrayList<UnitItem> items, boolean hasMore) {
        // A null page leaves the items unchanged but still records hasMore and rebinds all rows,
        // including the footer.
        if (items != null) {
            this.items.addAll(items);
        }
        this.hasMore = hasMore;
        this.notifyDataSetChanged();
    }
}
