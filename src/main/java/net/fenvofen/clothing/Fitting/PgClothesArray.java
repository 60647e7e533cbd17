/*
 * Activity that shows one clothing topic, chosen by the ClothesArraySortID intent extra. It first
 * fetches the topic's name, description and item count, then loads the items 20 at a time as
 * two-column tiles inside a scroll view. Releasing a touch at the top of the scroll reloads from
 * page 1, and releasing at the bottom loads the next page. The fields pageIndex, pageCount and
 * resultCount carry the paging state through LoadClothesArrayInfo, LoadClothesList and
 * LoadClothesPage, in that order. Each tile opens the detail page from its image, a web buy page,
 * or the fitting room once the item's details have been fetched.
 */
package net.fenvofen.clothing.Fitting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgClothesArray extends PgBaseActivity{

	LinearLayout linearClothesList;
	TextView lblTitle;
	TextView lblTitle2;
	ScrollView scrollClothesList;
	int clothesArraySortID;
	/**
	 * Shared by every Fit button and non-null while a fitting request is pending, so further taps
	 * in that window show no second dialog.
	 */
	ProgressDialog pd = null; 	
	int pageSize = 20;
	/**
	 * 1-based index of the last page requested; it is reset to 1 only by LoadClothesList.
	 */
	int pageIndex = 1;
	/**
	 * Derived from resultCount in LoadClothesList; it stays 0 until the topic detail has loaded.
	 */
	int pageCount = 0;
	/**
	 * Set only from the topic detail's ClothesNumber.
	 */
	int resultCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pg_clothes_array);
		
		
		linearClothesList=findViewById(R.id.linearClothesList);
		lblTitle=findViewById(R.id.lblTitle);
		lblTitle2=findViewById(R.id.lblTitle2);
		scrollClothesList=findViewById(R.id.scrollClothesList);
		
		Singleton.AddUserLog("查看专题，打开");
		

		// getExtras() must be non-null; a Bundle without this key yields 0.
		clothesArraySortID=getIntent().getExtras().getInt("ClothesArraySortID");

		// The list is loaded only after the detail succeeds, because pageCount depends on
		// resultCount.
		LoadClothesArrayInfo();

		findViewById(R.id.btnReturn).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		

		
		// Returning false leaves normal scrolling to the ScrollView; this listener only reacts
		// when the finger lifts.
		scrollClothesList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					// Lifting at the very top acts as pull-to-refresh and reloads from page 1.
					if (v.getScrollY() <= 0) {
						LoadClothesList();
					}
					else if (v.getScrollY() + v.getHeight() >= ((ScrollView) v)
							.getChildAt(0).getHeight()) {

						// The bottom is reached when the scroll offset plus the visible height
						// covers the single child's full height.
						if (pageIndex < pageCount) 
						{
							pageIndex++;
							LoadClothesPage();
						}
						else
						{
							Toast.makeText(PgClothesArray.this, "没有了！", Toast.LENGTH_SHORT).show();
						}
					}
				}
				return false;
			}
		});
	}

	
	
	private void LoadClothesArrayInfo() {

		lblTitle.setText("正在加载");
		lblTitle2.setText("正在加载...");

		Singleton.downloadStringByApi("API_Clothes.ashx",
				"ClothesArraySortDetail=yes&ClothesArraySortID="
						+ clothesArraySortID,
				new CallBackString() {

					@Override
					public void getString(String result) {

						// An empty reply or one starting with "F" is treated as a missing topic,
						// and no list load follows.
						if (result.length()==0||result.startsWith("F")) {
							lblTitle.setText("错误");
							lblTitle2.setText("没有该专题！");
							return;
						}

						try {
							JSONObject jsonObject = new JSONObject(result);
							lblTitle.setText(jsonObject.getString("Name"));
							lblTitle2.setText(jsonObject.getString("Describe"));
							resultCount = jsonObject.getInt("ClothesNumber");	
							LoadClothesList();
						} catch (Exception e) {
							lblTitle.setText("加载出错");
							// On a parse failure, both labels become tap targets that rerun the
							// whole detail request.
							lblTitle.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									LoadClothesArrayInfo();
								}
							});
							lblTitle2.setText("专题信息加载失败，点击重新加载！");
							lblTitle2.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									LoadClothesArrayInfo();
								}
							});
						}

					}
				});

	}
	
	/**
	 * Restarts paging: recomputes pageCount, clears all tiles, then requests page 1.
	 */
	void LoadClothesList()
	{	
		pageIndex=1;
		
		// Ceiling division: 45 items give 45/20 + 1 = 3 pages, 40 give exactly 2, and 0 give 0.
		pageCount = resultCount % pageSize == 0 ?resultCount / pageSize: (resultCount / pageSize + 1); 
		
		linearClothesList.removeAllViews();
		
		LoadClothesPage();

	}
	
	
	void LoadClothesPage() {
		
		// Page 1 always passes this check, so a topic with 0 pages still queries and shows the
		// empty message.
		if (pageIndex>1&&pageIndex > pageCount) {
			Toast.makeText(PgClothesArray.this, "没有更多了", Toast.LENGTH_SHORT).show();
			return;
		}
	
		// Page 1 starts with a tappable loading placeholder that restarts the list if tapped.
		if (pageIndex == 1) {
			TextView labArrayList = new TextView(PgClothesArray.this);
			labArrayList
					.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
			labArrayList.setText("正在加载...");
			labArrayList.setTextSize(16);
			labArrayList.setGravity(Gravity.CENTER);
			labArrayList.setTextColor(getResources().getColor(
					R.color.click_darkgray_to_red));
			linearClothesList.addView(labArrayList);
			labArrayList.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					LoadClothesList();
				}
			});

		}

		final int page = pageIndex;
		Singleton.downloadStringByApi("API_Clothes.ashx",
				"ClothesArray=yes&ClothesArraySortID=" + clothesArraySortID
						+ "&PageIndex=" + pageIndex + "&PageSize=" + pageSize,
				new CallBackString() {

					@Override
					public void getString(String result) {
						// A later page asked before a reload to page 1 is no longer wanted.
						if (page > pageIndex) return;
						// A page-1 reply clears the container, which also removes the placeholder.
						if (pageIndex == 1) {
							linearClothesList.removeAllViews();
							// Any reply shorter than 10 characters is taken to mean there are no
							// items.
							if(result.length()<10)
							{
								TextView labArrayList = new TextView(PgClothesArray.this);
								labArrayList.setText("该专题还没有衣服！");
								labArrayList.setTextSize(16);
								labArrayList.setGravity(Gravity.CENTER);
								labArrayList.setTextColor(getResources().getColor(
										R.color.FontGrayColor));
								labArrayList.setLayoutParams(Singleton.getLayoutParams(0, 300, 0, 0, 0, 0));
								linearClothesList.addView(labArrayList);		
								labArrayList.setOnClickListener(new OnClickListener() {	
									@Override
									public void onClick(View v) {
										LoadClothesList();
									}
								});		
								return;
							}
						}
						
						// For later pages, a short reply only shows a toast, and the tiles already
						// shown stay.
						if(pageIndex>1&&result.length()<10)
						{
							Toast.makeText(PgClothesArray.this, "没有更多了", Toast.LENGTH_SHORT).show();	
							return;
						}
						
						try {													
							JSONArray jsonArray = new JSONArray(result);
							
							LinearLayout layout=null;
							
							// Each column is half the screen width minus a 6dp gutter. For
							// example, at 1080px with 6dp = 18px, that is (1080 - 18) / 2 = 531.
							int width=(Singleton.ScreenWidth-Singleton.dpTopx(6))/2;
							// Keeps a 350:466 image aspect; 531 * 466 / 350 = 706 after integer
							// division.
							int heightImg=width*466/350;
							for (int i = 0; i < jsonArray.length(); i++) {
							
								
								// Even indices start a new horizontal row, so an odd count leaves
								// a single tile in the last row.
								if(i%2==0)
								{
									layout=new LinearLayout(PgClothesArray.this);
									layout.setOrientation(LinearLayout.HORIZONTAL);
									// The row height is the image height plus 25dp for the title
									// line.
									layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,Singleton.dpTopx(25)+heightImg));
									linearClothesList.addView(layout);
								}
								
								LinearLayout linearBlock = new LinearLayout(PgClothesArray.this);
								linearBlock.setOrientation(LinearLayout.VERTICAL);
								LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width,
										LinearLayout.LayoutParams.MATCH_PARENT);
								// Only the left tile of a row gets the 6dp gutter on its end side.
								if(i%2==0)
								{
									llp.setMarginEnd(Singleton.dpTopx(6));
								}
								linearBlock.setLayoutParams(llp);
								layout.addView(linearBlock);
								
								ImageView iv = new ImageView(PgClothesArray.this);
								iv.setScaleType(ScaleType.FIT_XY);
								iv.setLayoutParams(new LayoutParams(
										width,
										heightImg));
								linearBlock.addView(iv);

								// The thumbnail loads asynchronously, and the callback sets it on
								// the ImageView captured for this tile.
								Singleton.downloadImage(jsonArray.getJSONObject(i)
										.getString("SmallPath_Preview"), "Clothes",
										new CallBackImage() {
											@Override
											public void getImage(Bitmap bitmap) {
												iv.setImageBitmap(bitmap);
											}
										});

								iv.setOnClickListener(new btnImageSelected(jsonArray
										.getJSONObject(i).getInt("ClothesID")));
										
								TextView labTitle = new TextView(PgClothesArray.this);
								labTitle.setLayoutParams(Singleton.getLayoutParams(0,
										20, 10, 0, 10, 0));
								labTitle.setLines(1);
								labTitle.setGravity(Gravity.CENTER);
								labTitle.setText(jsonArray.getJSONObject(i).getString(
										"Title"));
								labTitle.setTextSize(12);
								labTitle.setTextColor(getResources().getColor(
										R.color.FontHighlightColor));
								linearBlock.addView(labTitle);								
								
								// negative top margin lifts the buttons back up over the right edge of the image
								Button btnBuy = new Button(PgClothesArray.this);
								LayoutParams rp = new LayoutParams(
										Singleton.dpTopx(45), Singleton.dpTopx(45));

								// The left margin aligns the 45dp button to the image's right
								// edge. At density 3 with heightImg 706, the top margin is -((706
								// + 60) / 2 + 195) = -578px.
								rp.setMargins(width-Singleton.dpTopx(45), -((heightImg+Singleton.dpTopx(20))/2+Singleton.dpTopx(65)), 0, 0);
								btnBuy.setLayoutParams(rp);
								btnBuy.setText("购买");
								btnBuy.setPadding(Singleton.dpTopx(5), 0, 0, 0);
								btnBuy.setTextSize(12);
								btnBuy.setGravity(Gravity.CENTER);
								btnBuy.setTextColor(Color.WHITE );
								btnBuy.setBackgroundResource(R.drawable.click_bg_btn_array);
								linearBlock.addView(btnBuy);
								btnBuy.setOnClickListener(new btnBuy_Click(jsonArray.getJSONObject(i).getString("BuyUrl"),jsonArray.getJSONObject(i).getInt("ClothesID")));
								
								Button btnFit = new Button(PgClothesArray.this);
								LayoutParams rp2 = new LayoutParams(
										Singleton.dpTopx(45), Singleton.dpTopx(45));
		
								// Placed 20dp below the Buy button, in the same right-aligned
								// column.
								rp2.setMargins(width-Singleton.dpTopx(45), Singleton.dpTopx(20), 0, 0);
								btnFit.setLayoutParams(rp2);
								btnFit.setText("试穿");
								btnFit.setPadding(Singleton.dpTopx(5), 0, 0, 0);
								btnFit.setTextSize(12);
								btnFit.setGravity(Gravity.CENTER);
								btnFit.setTextColor(Color.WHITE );
								btnFit.setBackgroundResource(R.drawable.click_bg_btn_array);
								linearBlock.addView(btnFit);
								btnFit.setOnClickListener(new btnFit_Click(jsonArray.getJSONObject(i).getInt("ClothesID")));
								
							}

						} catch (Exception e) {
							// A parse failure on any page clears every tile shown so far and
							// leaves one retry label that restarts from page 1.
							linearClothesList.removeAllViews();
							TextView labError = new TextView(PgClothesArray.this);
							labError.setLayoutParams(Singleton.getLayoutParams(0,
									200, 0, 0, 0, 0));
							labError.setText("加载出错，点击重新加载！");
							labError.setTextSize(16);
							labError.setGravity(Gravity.CENTER);
							labError.setTextColor(getResources().getColor(
									R.color.FontHighlightColor));
							labError.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									LoadClothesList();
								}
							});
							linearClothesList.addView(labError);
						}
						
						// After a later page, it nudges the view 120dp down to reveal the new
						// rows. The scroll is posted so it runs after the added views are laid
						// out.
						if(pageIndex>=2)
						{
							scrollClothesList.post(new Runnable() {
								
								@Override
								public void run() {
									scrollClothesList.smoothScrollBy(0, Singleton.dpTopx(120));
								}
							});
							
						}
						
					}
				});
	}


	/**
	 * Fetches the item's full details, then opens the fitting room with the raw reply as its data.
	 */
	class btnFit_Click implements OnClickListener {
		int clothesID;

		public btnFit_Click(int clothesID) {
			this.clothesID=clothesID;
		}
		
		@Override
		public void onClick(View v) {
			
	        // The dialog cannot be cancelled, so it stays up until the reply callback dismisses
	        // it.
	        if (pd == null){    
	            pd = new ProgressDialog(PgClothesArray.this);
	            pd.setIndeterminate(false);
	            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
	            pd.setMessage("开始试穿，请稍后...");
	            pd.setCancelable(false);
	            pd.show();
	        }	
			
			
			Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesDetail=yes&ClothesID="+clothesID,500, new CallBackString() {
				
				@Override
				public void getString(String result) {
					
					// The dialog is dismissed before the reply is checked, so it closes on failure
					// too.
					if(pd!=null){
						pd.dismiss();
						pd =null;
					}
					
					// A null reply or one shorter than 10 characters counts as a network failure,
					// and the fitting room is not opened.
					if(result==null||result.length()<10)
					{
						Toast.makeText(PgClothesArray.this, "网络故障，请重试！", Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent=new Intent(PgClothesArray.this, PgFittingRoom.class);
					intent.putExtra("Type", "FittingSingle");
					intent.putExtra("Data", result);
					startActivity(intent);
					
					Singleton.AddUserLog("查看专题，试穿，ID="+clothesID);
				}
			});
		
			
			
		}

	}
	
	/**
	 * Opens the item's buy URL in the in-app web page and reports the purchase click.
	 */
	class btnBuy_Click implements OnClickListener {
		String BuyUrl;
		int clothesID;
		
		public btnBuy_Click(String BuyUrl,int clothesID) {
			this.BuyUrl = BuyUrl;
			this.clothesID=clothesID;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PgClothesArray.this,
					PgWebview.class);
			intent.putExtra("title", "购买衣服");
			intent.putExtra("url", BuyUrl);
			startActivity(intent);
			
			// The buy-count request runs in the background, and its result is not used here.
			Singleton.getApiByAsyn("API_Clothes.ashx", "ClothesBuyNumberAdd=yes&ClothesID=" + clothesID);
			Singleton.AddUserLog("查看专题，购买，ID="+clothesID, true);

		}

	}
	
	
	/**
	 * Tapping a thumbnail opens the item's detail page with fitting enabled.
	 */
	class btnImageSelected implements OnClickListener {
		int clothesID;

		public btnImageSelected(int clothesID) {
			this.clothesID=clothesID;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PgClothesArray.this,
					PgFittingClothesDetail.class);
			intent.putExtra("ClothesID", clothesID);
			intent.putExtra("IsEnabledFitting", true);
			startActivity(intent);
			Singleton.AddUserLog("查看专题，衣服详情，ID="+clothesID);
	
		}

	}
	

	/**
	 * Logs the close after the default back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		Singleton.AddUserLog("查看专题，关闭");
	}

}
