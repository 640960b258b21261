/*
 * Lists call records for FaxianActivity. Each row shows table, message, date and id, then is
 * styled by the pair intercomFlag/voiceFlag: a customer voice message (0/1), a plain text call
 * (0/0) or an intercom call (1/1). Within each case, handledFlag chooses grey text with a check
 * for handled rows or red text with buttons for open ones. Tapping the text area or the button
 * shows a loading indicator, stores the call id in MainApplication's staffCode, restyles the row
 * as handled, and starts the activity's loadVoiceRunnable or setHujiaoRunnable on a new thread.
 */
package cn.zenvoria.gpsy.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.FaxianActivity;
import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.HujiaoItem;

import java.util.ArrayList;
import java.util.List;

public class HujiaoAdapter extends BaseAdapter {

    private List<HujiaoItem> items = new ArrayList<HujiaoItem>();
    /**
     * Typed as FaxianActivity rather than a plain Context because the click handlers read its
     * loadVoiceRunnable and setHujiaoRunnable.
     */
    private FaxianActivity activity;

    public HujiaoAdapter(FaxianActivity activity, List<HujiaoItem> items) {
        this.activity = activity;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        final HujiaoItem item = items.get(position);
        HujiaoViewHolder holder = null;
        View rowView;
        // A recycled row keeps the visibility, colour, icon and listeners its last bind set, so
        // the branches below set them again.
        if (convertView == null) {
            rowView = View.inflate(activity, R.layout.item_hujiao, null);
            holder = new HujiaoViewHolder();
            holder.tableText = rowView.findViewById(R.id.item_hujiao_table);
            holder.msgText = rowView.findViewById(R.id.item_hujiao_msg);
            holder.dateText = rowView.findViewById(R.id.item_hujiao_date);
            holder.idText = rowView.findViewById(R.id.item_hujiao_id);
            holder.checkText = rowView.findViewById(R.id.item_hujiao_chk);
            holder.button = rowView.findViewById(R.id.item_hujiao_btn);
            holder.buttonLayout = rowView.findViewById(R.id.ll_btn_hujiao);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (HujiaoViewHolder) rowView.getTag();
        }
        holder.tableText.setText(item.table);
        holder.msgText.setText(item.message);
        holder.dateText.setText(item.date);
        // msgText gets the message here; the voice and intercom branches then replace it with a
        // fixed label.
        holder.idText.setText(item.id);

        // A flag pair other than 0/1, 0/0 or 1/1 matches no branch, so such a row keeps the
        // colour, icon, buttons and listeners its recycled view last had.
        if (item.intercomFlag.equals("0") && item.voiceFlag.equals("1")) {
            holder.msgText.setText("顾客留言");
            // Starts with the ic_spk icon for an open call and switches to ic_spk1 when the call
            // is handled.
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_spk);
            if (item.handledFlag.equals("1")) {
                drawable = activity.getResources().getDrawable(R.drawable.ic_spk1);
                holder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                // This is the same view as holder.buttonLayout, looked up again by id.
                LinearLayout buttonStrip = rowView.findViewById(R.id.ll_btn_hujiao);
                buttonStrip.setVisibility(View.GONE);
                holder.checkText.setVisibility(View.VISIBLE);
            } else {
                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.checkText.setVisibility(View.GONE);
                holder.msgText.setTextColor(activity.getResources().getColor(R.color.red));
            }
            // setCompoundDrawables uses the drawable's own bounds, so without this step the icon
            // would have zero size and not show.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.msgText.setCompoundDrawables(null, null, drawable, null);

            Button handleButton = rowView.findViewById(R.id.item_hujiao_btn);
            final HujiaoViewHolder finalHolder = holder;
            LinearLayout textArea = rowView.findViewById(R.id.fujiao_ll);
            // Voice rows get listeners whether handled or not, so a handled row still reacts to
            // taps.
            textArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainApplication.getInstance().showLoading(activity);
                    // staffCode is set before the thread starts, so it already holds this call's
                    // id when the activity's runnable runs.
                    MainApplication.getInstance().staffCode = item.id;
                    // The row is restyled as handled at once, before the worker thread has
                    // finished.
                    finalHolder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_spk1);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    finalHolder.msgText.setCompoundDrawables(null, null, drawable, null);
                    finalHolder.buttonLayout.setVisibility(View.GONE);
                    finalHolder.checkText.setVisibility(View.VISIBLE);
                    // Each tap starts a new Thread around the same Runnable instance owned by the
                    // activity.
                    Thread loadVoice = new Thread(activity.loadVoiceRunnable);
                    loadVoice.start();
                }
            });

            // The button runs the same steps as the text-area tap, so either target handles the
            // call.
            handleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainApplication.getInstance().showLoading(activity);
                    MainApplication.getInstance().staffCode = item.id;
                    finalHolder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_spk1);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    finalHolder.msgText.setCompoundDrawables(null, null, drawable, null);
                    finalHolder.buttonLayout.setVisibility(View.GONE);
                    finalHolder.checkText.setVisibility(View.VISIBLE);
                    Thread loadVoice = new Thread(activity.loadVoiceRunnable);
                    loadVoice.start();
                }
            });
        } else if (item.intercomFlag.equals("0") && item.voiceFlag.equals("0")) {

            // Text calls have no icon; clearing it removes one that a recycled voice or intercom
            // row may have set.
            holder.msgText.setCompoundDrawables(null, null, null, null);
            // Here any handledFlag other than "0" counts as handled, while the voice and intercom
            // branches test for "1".
            if (!item.handledFlag.equals("0")) {
                holder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                holder.buttonLayout.setVisibility(View.GONE);
                holder.checkText.setVisibility(View.VISIBLE);
            } else {
                holder.msgText.setTextColor(activity.getResources().getColor(R.color.red));
                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.checkText.setVisibility(View.GONE);
                // Listeners are attached only to open text calls.
                final HujiaoViewHolder finalHolder = holder;
                LinearLayout textArea = rowView.findViewById(R.id.fujiao_ll);
                textArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainApplication.getInstance().showLoading(activity);
                        MainApplication.getInstance().staffCode = item.id;
                        finalHolder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                        finalHolder.buttonLayout.setVisibility(View.GONE);
                        finalHolder.checkText.setVisibility(View.VISIBLE);
                        // Text calls start setHujiaoRunnable instead of loadVoiceRunnable.
                        Thread setHujiao = new Thread(activity.setHujiaoRunnable);
                        setHujiao.start();
                    }
                });
                Button handleButton = rowView.findViewById(R.id.item_hujiao_btn);
                handleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MainApplication.getInstance().showLoading(activity);
                        MainApplication.getInstance().staffCode = item.id;
                        finalHolder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                        finalHolder.buttonLayout.setVisibility(View.GONE);
                        finalHolder.checkText.setVisibility(View.VISIBLE);
                        Thread setHujiao = new Thread(activity.setHujiaoRunnable);
                        setHujiao.start();
                    }
                });
            }
        } else if (item.intercomFlag.equals("1") && item.voiceFlag.equals("1")) {
            // Intercom rows share the voice-row styling and tap handling and differ only in this
            // label.
            holder.msgText.setText("对讲机");
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_spk);
            if (item.handledFlag.equals("1")) {
                drawable = activity.getResources().getDrawable(R.drawable.ic_spk1);
                holder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                LinearLayout buttonStrip = rowView.findViewById(R.id.ll_btn_hujiao);
                buttonStrip.setVisibility(View.GONE);
                holder.checkText.setVisibility(View.VISIBLE);
            } else {
                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.checkText.setVisibility(View.GONE);
                holder.msgText.setTextColor(activity.getResources().getColor(R.color.red));
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.msgText.setCompoundDrawables(null, null, drawable, null);
            Button handleButton = rowView.findViewById(R.id.item_hujiao_btn);
            final HujiaoViewHolder finalHolder = holder;
            LinearLayout textArea = rowView.findViewById(R.id.fujiao_ll);
            textArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainApplication.getInstance().showLoading(activity);
                    MainApplication.getInstance().staffCode = item.id;

                    finalHolder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_spk1);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    finalHolder.msgText.setCompoundDrawables(null, null, drawable, null);
                    finalHolder.buttonLayout.setVisibility(View.GONE);
                    finalHolder.checkText.setVisibility(View.VISIBLE);
                    Thread loadVoice = new Thread(activity.loadVoiceRunnable);
                    loadVoice.start();
                }
            });
            handleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainApplication.getInstance().showLoading(activity);
                    MainApplication.getInstance().staffCode = item.id;
                    finalHolder.msgText.setTextColor(activity.getResources().getColor(R.color.grey1));
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_spk1);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    finalHolder.msgText.setCompoundDrawables(null, null, drawable, null);
                    finalHolder.buttonLayout.setVisibility(View.GONE);
                    finalHolder.checkText.setVisibility(View.VISIBLE);
                    Thread loadVoice = new Thread(activity.loadVoiceRunnable);
                    loadVoice.start();
                }
            });
        }
        return rowView;
    }

    /**
     * 呼叫信息holder类
     */
    class HujiaoViewHolder {
        private TextView tableText;
        private TextView msgText;
        private TextView dateText;
        private TextView idText;
        private TextView checkText;
        private Button button;
        private LinearLayout buttonLayout;
    }
}
