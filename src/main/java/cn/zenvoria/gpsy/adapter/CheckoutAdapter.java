/*
 * Shows the lines of a checkout order, marking each one as given, returned, ordered or settled,
 * with its quantity and line total. Ordinary lines also get give and return buttons. Each button
 * opens a bottom dialog that offers the amount still available for that dish code. Confirming
 * writes the amount to MainApplication.tempQuantity and the code to tempCode. Only after that does
 * it start the activity's addConsumTask or deleteConsumTask on a new thread, which hands the task
 * its input.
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

import cn.zenvoria.gpsy.DelConsumActivity;
import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.CheckoutItem;

import java.util.ArrayList;
import java.util.List;

//结算单码单适配器
public class CheckoutAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor with the caller's own list, so rows always reflect that list
	 * when the adapter is notified.
	 */
	private List<CheckoutItem> items = new ArrayList<CheckoutItem>();

	private DelConsumActivity activity;

	/**
	 * One dialog field serves both buttons on every row. Each tap replaces it, and a confirm hides
	 * whichever dialog it holds at that moment.
	 */
	private Dialog dialog;

	public CheckoutAdapter(DelConsumActivity activity, List<CheckoutItem> items) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CheckoutItem item = items.get(position);
		final CheckoutViewHolder holder;
		// Child views are looked up once per inflated row and kept in the tag. A recycled row
		// reuses them, so every visible property must be set again below.
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_checkout_order,
					null);
			holder = new CheckoutViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.menu_name);
			holder.numText = (TextView) convertView.findViewById(R.id.menu_num);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.menu_price);
			holder.refundButton = (Button) convertView.findViewById(R.id.btnTui);
			holder.giveButton = (Button) convertView.findViewById(R.id.btnZeng);

			convertView.setTag(holder);
		} else {
			holder = (CheckoutViewHolder) convertView.getTag();
		}
		// Type 0 marks a given line and -1 a returned one. Neither can be given or returned again.
		// Any other type value falls to the ordinary branch.
		if (item.type == 0) {
			holder.nameText.setText("(赠)" + item.name);
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

			holder.refundButton.setVisibility(View.GONE);
			holder.giveButton.setVisibility(View.GONE);
		} else if (item.type == -1) {
			holder.nameText.setText("(退)" + item.name);
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.red));

			holder.refundButton.setVisibility(View.GONE);
			holder.giveButton.setVisibility(View.GONE);
		} else {
			// A row recycled from a given or returned line gets its buttons and plain colour back.
			holder.nameText.setTextColor(holder.numText.getTextColors());
			holder.refundButton.setVisibility(View.VISIBLE);
			holder.giveButton.setVisibility(View.VISIBLE);
			// settleState 0 shows the ordered badge; any other value shows the settled badge.
			if (item.settleState == 0) {
				holder.nameText.setText("(点)" + item.name);
			} else {
				holder.nameText.setText("(结)" + item.name);
			}
		}

		holder.numText.setText(item.quantity + "/" + item.unit);
		// The type acts as a sign. Two units at 12.5 show -25 on a returned line and 0 on a given
		// line.
		holder.priceText.setText("￥" + item.price * item.quantity * item.type);

		// Listeners are replaced on every bind, so a recycled row never acts on the item it showed
		// before.
		holder.giveButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       // Sums quantity times type over all lines with this
                                                       // dish code. Ordered lines of 3 and 2 with a
                                                       // returned line of 1 leave 4; given lines add 0.
                                                       Double available = 0.0;
                                                       for (int i=0;i<items.size();i++){
                                                           if (items.get(i).code.equals(item.code)){
                                                               available += items.get(i).quantity*items.get(i).type;
                                                           }
                                                       }
                                                       // Zero or a negative balance opens no dialog.
                                                       if (available <= 0){
                                                           MainApplication.getInstance().showToast("未发现可赠送数量");
                                                           return;
                                                       }

                                                       // The available amount is kept in the shared
                                                       // MainApplication.tempQuantity, which the confirm check
                                                       // below compares against.
                                                       MainApplication.getInstance().tempQuantity = available;

                                                       // A fresh dialog is inflated on each tap, so fields
                                                       // typed in a previous dialog are not carried over.
                                                       dialog = new Dialog(activity, R.style.BottomDialog);
                                                       View dialogView = LayoutInflater.from(activity)
                                                               .inflate(R.layout.dialog_checkout_tuihuo, null);

                                                       TextView title = dialogView.findViewById(R.id.checkout_tui_title);
                                                       title.setText("订单赠送");
                                                       TextView countLabel = dialogView.findViewById(R.id.checkout_tui_ctnT);
                                                       countLabel.setText("赠送数量");
                                                       TextView nameText = dialogView.findViewById(R.id.checkout_tui_nm);
                                                       nameText.setText(item.name);
                                                       TextView availableText = dialogView.findViewById(R.id.checkout_tui_cnt);
                                                       availableText.setText("可赠送数量: "+available+"/"+item.unit);
                                                       TextView quantityText = dialogView.findViewById(R.id.checkout_tui_num);
                                                       // The entry starts at the full available amount; the
                                                       // user may lower it.
                                                       quantityText.setText(available+"");

                                                       dialog.setContentView(dialogView);
                                                       ViewGroup.LayoutParams layoutParams = dialogView
                                                               .getLayoutParams();
                                                       // Stretches the sheet to the full screen width
                                                       // before it is shown at the bottom.
                                                       layoutParams.width = activity.getResources()
                                                               .getDisplayMetrics().widthPixels;
                                                       dialogView.setLayoutParams(layoutParams);
                                                       // 设置底部显示
                                                       dialog.getWindow().setGravity(Gravity.BOTTOM);
                                                       // 设置动画
                                                       dialog.getWindow().setWindowAnimations(
                                                               R.style.BottomDialog_Animation);
                                                       dialog.show();

                                                       TextView okButton = dialogView
                                                               .findViewById(R.id.beizhu_ok);
                                                       okButton.setOnClickListener(new View.OnClickListener() {

                                                           @Override
                                                           public void onClick(View v) {
                                                               // Rejects empty or non-numeric text (such as a lone
                                                               // ".") and amounts above the stored available amount.
                                                               try {
                                                                   if (quantityText.getText().toString().equals("")
                                                                           || Double.valueOf(quantityText.getText().toString()) > MainApplication.getInstance().tempQuantity) {
                                                                       MainApplication.getInstance().showToast("赠送数量有误");
                                                                       return;
                                                                   }
                                                               } catch (NumberFormatException e) {
                                                                   MainApplication.getInstance().showToast("赠送数量有误");
                                                                   return;
                                                               }

                                                               // The loading indicator starts on the UI thread
                                                               // before the background task is launched.
                                                               MainApplication.getInstance().showLoading(activity);
                                                               // tempQuantity is overwritten with the confirmed amount
                                                               // and tempCode is set to this line's code before the
                                                               // task starts. The adapter hands over nothing else.
                                                               MainApplication.getInstance().tempQuantity = Double.valueOf(quantityText.getText().toString());
                                                               MainApplication.getInstance().tempCode = item.code;

                                                               // The dialog is hidden rather than dismissed; the
                                                               // next tap builds a new one anyway.
                                                               new Thread(activity.addConsumTask).start();
                                                               if (dialog != null) {
                                                                   dialog.hide();
                                                               }
                                                           }
                                                       });
                                                   }
                                               });

			// Mirrors the give flow with return wording, the same available-amount sum and
			// deleteConsumTask as the action.
			holder.refundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same signed sum as for giving: returned lines (type -1) lower what can
					// still be returned.
					Double available = 0.0;
					for (int i=0;i<items.size();i++){
						if (items.get(i).code.equals(item.code)){
							available += items.get(i).quantity*items.get(i).type;
						}
					}
					if (available <= 0){
						MainApplication.getInstance().showToast("未发现可退数量");
						return;
					}

					MainApplication.getInstance().tempQuantity = available;

					dialog = new Dialog(activity, R.style.BottomDialog);
					View dialogView = LayoutInflater.from(activity)
							.inflate(R.layout.dialog_checkout_tuihuo, null);

					TextView title = dialogView.findViewById(R.id.checkout_tui_title);
					title.setText("订单退货");
					TextView countLabel = dialogView.findViewById(R.id.checkout_tui_ctnT);
					countLabel.setText("退单数量");
					TextView nameText = dialogView.findViewById(R.id.checkout_tui_nm);
					nameText.setText(item.name);
					TextView availableText = dialogView.findViewById(R.id.checkout_tui_cnt);
					availableText.setText("可退数量: "+available+"/"+item.unit);
					TextView quantityText = dialogView.findViewById(R.id.checkout_tui_num);
					quantityText.setText(available+"");

					dialog.setContentView(dialogView);
					ViewGroup.LayoutParams layoutParams = dialogView
							.getLayoutParams();
					layoutParams.width = activity.getResources()
							.getDisplayMetrics().widthPixels;
					dialogView.setLayoutParams(layoutParams);
					// 设置底部显示
					dialog.getWindow().setGravity(Gravity.BOTTOM);
					// 设置动画
					dialog.getWindow().setWindowAnimations(
							R.style.BottomDialog_Animation);
					dialog.show();

					TextView okButton = dialogView
							.findViewById(R.id.beizhu_ok);
					okButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Empty or non-numeric text (such as a lone ".") and amounts above the
							// stored available amount are rejected.
							try {
								if (quantityText.getText().toString().equals("")) {
									MainApplication.getInstance().showToast("退货数量有误");
									return;
								} else if (Double.valueOf(quantityText.getText().toString()) > MainApplication.getInstance().tempQuantity) {
									MainApplication.getInstance().showToast("退货数量有误");
									return;
								}
							} catch (NumberFormatException e) {
								MainApplication.getInstance().showToast("退货数量有误");
								return;
							}

							MainApplication.getInstance().showLoading(activity);
							// tempQuantity becomes the confirmed amount and tempCode this line's code.
							// Both are set before deleteConsumTask starts on its own thread.
							MainApplication.getInstance().tempQuantity = Double.valueOf(quantityText.getText().toString());
							MainApplication.getInstance().tempCode = item.code;

							// Runs off the UI thread; the task reads tempQuantity and tempCode set
							// just above.
							new Thread(activity.deleteConsumTask).start();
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
	 * Holds one row's views so recycled rows skip the lookups.
	 */
	class CheckoutViewHolder {
		private Button refundButton, giveButton;
		private TextView nameText, numText, priceText;
	}

}
