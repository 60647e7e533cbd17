/*
 * Shows a grid of built-in avatar images and sets the chosen one as the user's head picture.
 * LoadHeadList builds rows of three square ImageViews, tags each with its file name and starts
 * loading its picture. A tap sends that file name to the server while a blocking dialog is shown.
 * Only a reply starting with "T" updates UserInfo.HeadPath, saves it and closes the page.
 */
package net.fenvofen.clothing.User;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

public class PgUseSystemHead extends PgBaseActivity {

	LinearLayout linearHead;
	/**
	 * Shared between the click handler and onDestroy, so a dialog still showing when the activity
	 * ends is dismissed.
	 */
	ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pg_user_usesystemhead);

		linearHead = findViewById(R.id.linearHead);

		Singleton.AddUserLog("选择头像，打开");
		LoadHeadList();

		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Singleton.AddUserLog("选择头像，关闭");
				finish();
			}
		});
	}

	//加载列表视图
	void LoadHeadList() {
		int filenum = 90;
		// Each cell is a third of the screen width, e.g. 1080 pixels gives 360-pixel squares.
		int step = Singleton.ScreenWidth / 3;
		LinearLayout linear = null;
		for (int i = 0; i < filenum; i++) {
			// Indexes 0, 3, 6 and so on start a new row, so 90 images fill 30 rows of three.
			if (i % 3 == 0) {
				linear = new LinearLayout(PgUseSystemHead.this);
				linear.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, step);
				linear.setLayoutParams(rowParams);
				linearHead.addView(linear);
			}
			ImageView btn = new ImageView(PgUseSystemHead.this);
			btn.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(step, step);
			btn.setLayoutParams(params);
			btn.setPadding(Singleton.dpTopx(15), Singleton.dpTopx(15), Singleton.dpTopx(15), Singleton.dpTopx(15));
			btn.setBackground(getResources().getDrawable(R.drawable.click_bg_alpha_to_gray));
			linear.addView(btn);
			// The tag is the one-based file name, e.g. index 0 becomes "1.jpg", and the click
			// handler reads it back.
			btn.setTag((i + 1) + ".jpg");
			btn.setOnClickListener(new btnHead_Click());
			//加载头像图片
			Singleton.ShowHeadImageThread(btn, "System/" + (i + 1) + ".jpg");
		}
	}


	//点击头像
	class btnHead_Click implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pd = new ProgressDialog(PgUseSystemHead.this);
			pd.setIndeterminate(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("请稍后...");
			// Not cancelable, so no second choice can be sent until the server answers.
			pd.setCancelable(false);
			pd.show();

			final String path = view.getTag().toString();
			Singleton.downloadStringByApi("API_User.ashx", "ChangeHeadSystem=" + path, 300, 3000, new CallBackString() {
				@Override
				public void getString(String html) {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					// Any reply not starting with "T" leaves the stored head path unchanged.
					if (html.startsWith("T")) {
						UserInfo.HeadPath = path;
						//保存到本机缓存
						UserInfo.SaveInstonce();
						Singleton.AddUserLog("选择头像，更换为：" + path);
						Toast.makeText(PgUseSystemHead.this, "更换头像成功！", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(PgUseSystemHead.this, "更换头像失败！", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Singleton.AddUserLog("选择头像，关闭");
	}


	@Override
	protected void onDestroy() {
		if (pd != null) pd.dismiss();
		pd = null;
		// Drops the image views and swaps in an empty layout before the activity is destroyed.
		linearHead.removeAllViews();
		this.setContentView(R.layout.activity_pg_null);
		System.gc();
		super.onDestroy();
	}
}
