/*
 * Member menu screen: four rows and the back image share onClick, which dispatches on view id. Two
 * rows open CountViewActivity with a GUBUM extra and one opens MemInfoActivity. The member-type
 * row opens MemTypeActivity only when MainApplication's userId is "0000", and otherwise shows a
 * toast. onCreate registers the listeners and applies a FontAwesome typeface from assets to the
 * four row icons.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MemberActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	Intent intent;
	Bundle bundle;

	@Override
	public void onClick(View v) {
		switch ((v.getId())) {
			case R.id.img_back:
				finish();
				break;
			case R.id.member_lr_member:
				intent = new Intent(this, MemInfoActivity.class);
				startActivity(intent);
				break;
			// The two CountViewActivity rows differ only in the GUBUM string they pass.
			case R.id.member_lr_cunkuan:
				intent = new Intent(this, CountViewActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("GUBUM", "MemChongzhi");
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.member_lr_hyCard:
				intent = new Intent(this, CountViewActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("GUBUM", "MemChangeCard");
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.member_lr_hyType:
				// Only userId "0000" may open the member-type list; other users get a toast and
				// nothing starts.
				if (MainApplication.getInstance().userId.equals("0000")) {
					intent = new Intent(this, MemTypeActivity.class);
					startActivityForResult(intent, 1);
				} else {
					MainApplication.getInstance().showToast("只有管理员有权使用此功能");
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RelativeLayout memberMember = (RelativeLayout) findViewById(R.id.member_lr_member);
		memberMember.setOnClickListener(this);
		RelativeLayout memberCunkuan = (RelativeLayout) findViewById(R.id.member_lr_cunkuan);
		memberCunkuan.setOnClickListener(this);
		RelativeLayout memberHytype = (RelativeLayout) findViewById(R.id.member_lr_hyType);
		memberHytype.setOnClickListener(this);
		RelativeLayout memberHyCard = (RelativeLayout) findViewById(R.id.member_lr_hyCard);
		memberHyCard.setOnClickListener(this);
		ImageView imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);

		// The icon TextViews are meant to render FontAwesome glyphs, so the font file has to exist
		// in assets or createFromAsset throws.
		Typeface fontAwesome = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		TextView iconMember = (TextView) findViewById(R.id.member_icon_member);
		iconMember.setTypeface(fontAwesome);
		TextView iconCunkuan = (TextView) findViewById(R.id.member_icon_cunkuan);
		iconCunkuan.setTypeface(fontAwesome);
		TextView iconHytype = (TextView) findViewById(R.id.member_icon_hyType);
		iconHytype.setTypeface(fontAwesome);
		TextView iconHycard = (TextView) findViewById(R.id.member_icon_hyCard);
		iconHycard.setTypeface(fontAwesome);

	}
}
