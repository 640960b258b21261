package cn.zenvoria.gpsy;

import android.os.Bundle;
import android.widget.TextView;

/** Marketing web page (wheel, scratch card, coupons, top-up), shown as MemViewActivity shows its pages */
public class YingxiaoViewActivity extends MemViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String page = (String) getIntent().getExtras().getSerializable("GUBUM");
		TextView title = (TextView) findViewById(R.id.count_view_title);
		if (page.equals("Zhuanpan")) {
			title.setText("幸运大转盘");
		} else if (page.equals("Guaguaka")) {
			title.setText("刮刮卡");
		} else if (page.equals("Coupons")) {
			title.setText("优惠券");
		} else if (page.equals("Chongzhi")) {
			title.setText("会员充值");
		}
	}
}
