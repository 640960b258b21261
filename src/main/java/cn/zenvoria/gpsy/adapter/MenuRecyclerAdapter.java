/*
 * Feeds a RecyclerView with one row per CantaiItem plus a trailing footer that reports paging
 * state. Item rows encode their item id into the container view's id. The adapter itself is the
 * click listener and decodes that id back into a list position for the registered
 * OnItemClickListener. addItems appends a page and updates hasMore. The footer bind turns hasMore
 * into tip text and later resets the flags.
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
import cn.zenvoria.gpsy.model.CantaiItem;

import java.util.ArrayList;

public class MenuRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
    private Context context = null;
    private OnItemClickListener listener;
    
    /**
     * loadingMore and hasMore are read and written by the footer bind, the delayed runnable and
     * addItems; isLoadingMore exposes the first.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Bound to the main looper, so the delayed footer change runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ArrayList<CantaiItem> items;
    private int itemType = 0;
    private int footerType = 1;

    public MenuRecyclerAdapter(ArrayList<CantaiItem> items, Context context, boolean hasMore)
    {
        this.items = items;
        this.context = context;
        this.hasMore = hasMore;
    }

    @Override
    public int getItemCount()
    {
        // One more than the data size for the footer, so an empty list still has one row;
        // getDataCount returns the real count.
        return items.size() + 1;
    }

    public int getDataCount()
    {
        return items.size();
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // 最后一个item设置为footerView
        if (position == getItemCount() - 1)
        {
            return footerType;
        } 
        else 
        {
            return itemType;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof ItemViewHolder)
        {
            CantaiItem item = items.get(position);
            final ItemViewHolder itemHolder = (ItemViewHolder)holder;
            itemHolder.nameView.setText(item.name);
            itemHolder.numView.setText(item.num);
            itemHolder.priceView.setText(item.price);
         
            // The view id is the item id times 10, so item id 7 gives view id 70; onClick divides
            // by 10 to find the item again.
            itemHolder.containerLayout.setId(item.id * 10);
            // Items whose num is "0" get no click listener; a recycled row drops the one it had.
            if(!item.num.equals("0"))
            {
            	itemHolder.containerLayout.setOnClickListener(this);
            }
            else
            {
            	itemHolder.containerLayout.setOnClickListener(null);
            }
        }
        else
        {
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            footerViewHolder.tipView.setVisibility(View.GONE);
            // The tip was just hidden above. This branch only clears loadingMore and, when there
            // are items, sets the loading text.
            if (hasMore)
            { // 显示加载中
                loadingMore = false;
                if (items.size()>0)
                {
                	footerViewHolder.tipView.setText("正在加载更多...");
                }
            } 
            else
            {
                if (items.size() > 0)
                {
                    // 显示加载到底的提示

                	footerViewHolder.tipView.setText("没有更多数据了");
                    // After 500 ms on the main thread the tip is hidden again and both flags are
                    // set to true.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                         public void run()
                        {
                        	footerViewHolder.tipView.setVisibility(View.GONE);
                            loadingMore = true;
                            hasMore = true;
                        }
                    }, 500);
                }
            }
        
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == itemType)
        {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_cantai, null));
        } 
        else
        {
            // 脚布局
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder
    {
    	private LinearLayout containerLayout;
    	private TextView nameView;
    	private TextView numView;
    	private TextView priceView;	
    	
        public ItemViewHolder(View itemView)
        {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.item_cantai_name);
            numView = (TextView)itemView.findViewById(R.id.item_cantai_num);
            priceView = (TextView)itemView.findViewById(R.id.item_cantai_tp);
            containerLayout = (LinearLayout)itemView.findViewById(R.id.item_cantai_id);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder
    {
    	private TextView tipView;

        public FooterViewHolder(View footerView)
        {
            super(footerView);
            tipView = (TextView)footerView.findViewById(R.id.tips);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (listener != null)
        {
        	int position = 0;
        	// Integer division undoes the encoding, 70 / 10 = 7, and a linear scan then finds the
        	// first item with that id. If none matches, position stays 0.
        	int id = v.getId() / 10;
        	for(int i=0;i<items.size();i++)
        	{
        		if(items.get(i).id == id)
        		{
        			position = i;
        			break;
        		}
        	}
        	listener.onItemClick(v, position);
        }
    }
    public  boolean isLoadingMore() {
		return loadingMore;
	}

	public void clearItems()
    {
        // Swaps in a new list rather than clearing the old one, so the list passed to the
        // constructor keeps its contents. Later addItems calls fill the new list, and no redraw is
        // requested here.
        items = new ArrayList<CantaiItem>();
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * A null page appends nothing, but hasMore is still updated and a full redraw is requested.
     */
    public void addItems(ArrayList<CantaiItem> items, boolean hasMore)
    {
        if (items != null) 
        {
            // Until clearItems runs, this appends to the list passed to the constructor.
            this.items.addAll(items);
        }
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }
}
