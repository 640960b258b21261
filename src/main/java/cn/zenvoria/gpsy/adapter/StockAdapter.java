/*
 * Shows StockItem rows with a name, a stock/total line and buttons for purchase (采购) and stock
 * check (盘点). Row views are recycled through a StockHolder kept in the view tag. Both buttons open
 * the same bottom dialog layout, relabelled for the action and sized to the screen width. Its OK
 * button validates and parses the quantity as a Double. It stores quantity, item id and the second
 * text field in the MainApplication singleton, then starts StockActivity's purchaseTask or
 * stockCheckTask on a new thread and hides the dialog. Rows with id "0" become a large name-only
 * row.
 */
package cn.zenvoria.gpsy.adapter;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.StockActivity;
import cn.zenvoria.gpsy.model.StockItem;

import java.util.ArrayList;
import java.util.List;

public class StockAdapter extends BaseAdapter {

    private StockActivity activity;
    private List<StockItem> items = new ArrayList<>();
    /**
     * Holds the dialog most recently opened by any row; each button press replaces it, and OK
     * hides whatever this field holds at that moment.
     */
    private Dialog dialog;

    /**
     * Keeps the caller's list object, not a copy.
     */
    public StockAdapter(StockActivity activity, List<StockItem> items) {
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
        // The position is used as the id, so ids follow slots rather than items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StockItem item = items.get(position);
        StockHolder holder;
        // New views are inflated and their children cached in the holder; recycled views skip
        // this. The id "0" check here acts only on freshly inflated views, and the bind step below
        // sets button visibility for every row.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_stock, null);
            holder = new StockHolder();
            holder.name = (TextView) convertView.findViewById(R.id.menu_name);
            holder.stock = (TextView) convertView.findViewById(R.id.menu_stock);
            holder.caigouButton = (Button) convertView.findViewById(R.id.btnCaigou);
            holder.pandianButton = (Button) convertView.findViewById(R.id.btnPandian);
            if (item.id.equals("0")) {
                holder.caigouButton.setVisibility(View.GONE);
                holder.pandianButton.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (StockHolder) convertView.getTag();
        }
        // Only the name is set for every row; the stock text is set only for rows whose id is not
        // "0".
        holder.name.setText(item.name);
        // Id "0" rows widen the name to 800 by 300 pixels (layout params are in pixels) and hide
        // the stock line and the buttons. Other rows show "当前库存：stock/total", e.g.
        // "当前库存：5/20", and get back what a recycled id "0" row changed.
        if (item.id.equals("0")) {
            holder.name.getLayoutParams().height = 300;
            holder.name.getLayoutParams().width = 800;
            holder.stock.setVisibility(View.GONE);
            holder.caigouButton.setVisibility(View.GONE);
            holder.pandianButton.setVisibility(View.GONE);
        } else {
            holder.stock.setText("当前库存：" + item.stock + "/" + item.total);
            holder.name.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.name.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.stock.setVisibility(View.VISIBLE);
            holder.caigouButton.setVisibility(View.VISIBLE);
            holder.pandianButton.setVisibility(View.VISIBLE);
        }
        // Listeners are rebuilt on each bind, capturing the final item the view now shows.
        holder.caigouButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press creates a new Dialog and inflates a fresh view, so text typed into an
                // earlier dialog does not carry over.
                dialog = new Dialog(activity, R.style.BottomDialog);
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_stock_caigou, null);
                TextView title = (TextView) dialogView.findViewById(R.id.checkout_tui_title);
                title.setText("商品采购");
                TextView quantityLabel = (TextView) dialogView.findViewById(R.id.stock_caigou_numT);
                quantityLabel.setText("采购数量");
                TextView noteLabel = (TextView) dialogView.findViewById(R.id.stock_caigou_ghsT);
                noteLabel.setText("供货商");
                TextView nameText = (TextView) dialogView.findViewById(R.id.stock_caigou_nm);
                nameText.setText(item.name);
                TextView stockText = (TextView) dialogView.findViewById(R.id.stock_caigou_cnt);
                stockText.setText("当前库存: " + item.stock + "/" + item.total);
                dialog.setContentView(dialogView);
                // The content view has layout params only after setContentView attaches it, so
                // this read must follow that call. The width becomes the full screen width in
                // pixels.
                ViewGroup.LayoutParams params = dialogView.getLayoutParams();
                params.width = activity.getResources().getDisplayMetrics().widthPixels;
                dialogView.setLayoutParams(params);
                // Bottom gravity and the BottomDialog animation style make the dialog a sheet
                // anchored to the screen's bottom edge.
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                dialog.show();
                // The OK listener is attached after show; it reads the inputs only when pressed.
                TextView okBtn = (TextView) dialogView.findViewById(R.id.beizhu_ok);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView quantityInput = (TextView) dialogView.findViewById(R.id.stock_caigou_num);
                        // An empty quantity is rejected before it is parsed, and one that does
                        // not parse when it is.
                        if (quantityInput.getText().toString().equals("")) {
                            MainApplication.getInstance().showToast("采购数量有误");
                            return;
                        }
                        // The loading indicator goes up before parsing, so the parse-failure path
                        // below has to dismiss it itself.
                        MainApplication.getInstance().showLoading(activity);
                        // The quantity, item id and supplier text travel to purchaseTask in
                        // tempQuantity, tempCode and tempName. All three are set before the thread
                        // starts.
                        try {
                            // Example: "12.5" stores 12.5. "abc" throws NumberFormatException, and
                            // no thread starts.
                            MainApplication.getInstance().tempQuantity = Double.valueOf(quantityInput.getText().toString());
                        } catch (NumberFormatException e) {
                            MainApplication.getInstance().dismissLoading();
                            MainApplication.getInstance().showToast("采购数量有误");
                            return;
                        }
                        MainApplication.getInstance().tempCode = item.id;
                        TextView noteInput = (TextView) dialogView.findViewById(R.id.stock_caigou_ghs);
                        MainApplication.getInstance().tempName = noteInput.getText().toString();
                        // The purchase thread starts before the dialog is hidden.
                        new Thread(activity.purchaseTask).start();
                        // Hiding keeps the Dialog object; the next press builds a new one
                        // regardless.
                        if (dialog != null) {
                            dialog.hide();
                        }
                    }
                });
            }
        });
        // Same dialog flow as the purchase button, but titled 商品盘点, with labels 盘点数量 and 盘点原因, and
        // it starts stockCheckTask.
        holder.pandianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog and view per press, replacing the shared dialog field.
                dialog = new Dialog(activity, R.style.BottomDialog);
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_stock_caigou, null);
                TextView title = (TextView) dialogView.findViewById(R.id.checkout_tui_title);
                title.setText("商品盘点");
                TextView quantityLabel = (TextView) dialogView.findViewById(R.id.stock_caigou_numT);
                quantityLabel.setText("盘点数量");
                TextView noteLabel = (TextView) dialogView.findViewById(R.id.stock_caigou_ghsT);
                noteLabel.setText("盘点原因");
                TextView nameText = (TextView) dialogView.findViewById(R.id.stock_caigou_nm);
                nameText.setText(item.name);
                TextView stockText = (TextView) dialogView.findViewById(R.id.stock_caigou_cnt);
                stockText.setText("当前库存: " + item.stock + "/" + item.total);
                dialog.setContentView(dialogView);
                // Read after setContentView for the same reason as in the purchase dialog, then
                // widened to the screen width.
                ViewGroup.LayoutParams params = dialogView.getLayoutParams();
                params.width = activity.getResources().getDisplayMetrics().widthPixels;
                dialogView.setLayoutParams(params);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                dialog.show();
                TextView okBtn = (TextView) dialogView.findViewById(R.id.beizhu_ok);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView quantityInput = (TextView) dialogView.findViewById(R.id.stock_caigou_num);
                        // An empty count is rejected before parsing, and one that does not parse
                        // when it is.
                        if (quantityInput.getText().toString().equals("")) {
                            MainApplication.getInstance().showToast("盘点数量有误");
                            return;
                        }
                        // Loading is shown before the parse, so the failure branch dismisses it.
                        MainApplication.getInstance().showLoading(activity);
                        // The count, item id and reason reach stockCheckTask through tempQuantity,
                        // tempCode and tempName, set before the thread starts.
                        try {
                            // Example: "3" stores 3.0 as the counted quantity.
                            MainApplication.getInstance().tempQuantity = Double.valueOf(quantityInput.getText().toString());
                        } catch (NumberFormatException e) {
                            MainApplication.getInstance().dismissLoading();
                            MainApplication.getInstance().showToast("盘点数量有误");
                            return;
                        }
                        MainApplication.getInstance().tempCode = item.id;
                        TextView noteInput = (TextView) dialogView.findViewById(R.id.stock_caigou_ghs);
                        MainApplication.getInstance().tempName = noteInput.getText().toString();
                        // The check thread starts only after all three singleton fields are set.
                        new Thread(activity.stockCheckTask).start();
                        if (dialog != null) {
                            dialog.hide();
                        }
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Caches one row's name and stock texts and its two buttons.
     */
    class StockHolder {
        private TextView name;
        private TextView stock;
        private Button caigouButton;
        private Button pandianButton;
    }

}
