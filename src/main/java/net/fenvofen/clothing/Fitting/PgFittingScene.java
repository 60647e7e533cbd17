/*
 * Shows scene pictures grouped by category, with a bar of category buttons and, for each button, a
 * scrolling page of pictures in two columns. Opening the screen fetches the category list and
 * builds each button together with its page. Tapping a button shows its page and fetches that
 * page's first batch of 20 pictures. Letting go at the top of a page reloads it, and letting go at
 * the bottom asks for the next batch. Tapping a picture caches its large image on a background
 * thread, and a handler then opens the fitting room with that scene's ID.
 */
package net.fenvofen.clothing.Fitting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Controls.FittingScene_Data;
import net.fenvofen.clothing.Controls.FittingScene_PagerItem;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgFittingScene extends PgBaseActivity {

	/**
	 * Button i in this bar and svPagerItems.get(i) are added together, so a button's child index
	 * is also the index of its page.
	 */
	LinearLayout viewNavigate;
	LinearLayout viewPager;
	/**
	 * Index of the visible page in svPagerItems, read by the paging, picture-tap and handler code.
	 */
	int selectedIndex = 0;
	List<FittingScene_PagerItem> svPagerItems = new ArrayList<FittingScene_PagerItem>();
	/**
	 * Spinner created by a picture tap and dismissed and cleared by ReturnImageHandler.
	 */
	ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_fitting_scene);
       
        viewNavigate = findViewById(R.id.viewNavigate);
        viewPager = findViewById(R.id.viewPager);
        
        LoadNavigateButton();
        
        Singleton.AddUserLog("更换场景，打开");
        
        //返回按钮
        findViewById(R.id.btnReturn).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				Intent intentFitting= new Intent(PgFittingScene.this,PgFittingRoom.class);
	    		startActivity(intentFitting);
	    		
	    		Singleton.AddUserLog("更换场景，关闭");
	    		
	    		finish();
			}
		});
       
	}
	
	/**
	 * Shows a loading label, then fetches the category list; on failure it shows a label that
	 * calls this method again when tapped.
	 */
	void LoadNavigateButton()
	{
		viewNavigate.removeAllViews();
		TextView tv=new TextView(this);
		tv.setText("正在加载...");
		tv.setTextSize(14);
		tv.setLayoutParams(Singleton.getLayoutParams(0,0,0,0, 0,0));
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		viewNavigate.addView(tv);
			
		Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesSceneSort=yes", new CallBackString(){
			@Override
			public void getString(String result) {
				
				viewNavigate.removeAllViews();
				
				// A null reply, or any reply shorter than 10 characters, is treated as no data.
				if (result == null || result.length()<10) {
					//沒有数据
					TextView tv=new TextView(PgFittingScene.this);
					tv.setText("加载失败，点击重试");
					tv.setTextSize(14);
					tv.setLayoutParams(Singleton.getLayoutParams(0,0,0,0, 0,0));
					tv.setTextColor(Color.GRAY);
					tv.setGravity(Gravity.CENTER);
					viewNavigate.addView(tv);
					
					tv.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View arg0) {
							LoadNavigateButton();
						}
					});
					
				}else{
					//加载导航条
					try {
						JSONArray ja = new JSONArray(result);
						// Starting at -1 adds a "全部" entry with ID 0 ahead of the server's
						// categories, so 3 categories give 4 buttons with pages at indices 0 to 3.
						for (int i=-1; i<ja.length(); i++) {
							
							int id=0;
							String name="全部";
							
							if (i!=-1) {
								id=ja.getJSONObject(i).getInt("ClothesSceneSortID");
								name=ja.getJSONObject(i).getString("Name");
							}
							
							Button btnTool=new Button(PgFittingScene.this);
							// The category ID kept as the tag is what btnClothesSceneSort_Click
							// matches on.
							btnTool.setTag(id);
							btnTool.setText(name);
							btnTool.setTextSize(14);
							
							// A width of 0 with weight 1 makes every button an equal share of the
							// bar.
							LinearLayout.LayoutParams lp=Singleton.getLayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0,0,0,0);
							lp.weight=1;
							btnTool.setLayoutParams(lp);
							btnTool.setPadding(0, 0, 0, 0);
							
							btnTool.setBackground(getResources().getDrawable(R.drawable.bg_button_linepointer));
							btnTool.setTextColor(getResources().getColorStateList(R.color.click_gray_to_highlight));
							
							viewNavigate.addView(btnTool);
							
							btnTool.setOnClickListener(new btnClothesSceneSort_Click());
							
							//分类对应的图片列表页
							FittingScene_PagerItem itemLayout=new FittingScene_PagerItem(PgFittingScene.this);
							itemLayout.setLayoutParams(Singleton.getLayoutParams(0,0,0,0,0,0));
							itemLayout.setVisibility(View.GONE);
							itemLayout.clothesSceneSortID=id;
							viewPager.addView(itemLayout);
							svPagerItems.add(itemLayout);
							
							itemLayout.setOnTouchListener(new pageScroll());
							
							if (i==-1) {
								// Clicking the "全部" button selects it, shows its page and loads
								// its first batch.
								btnTool.performClick();
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}});
		
	}
	
	/**
	 * Asks for the page's current pageIndex only while it is above pageIndexMax; a pull-down reset
	 * sets pageIndexMax to -1 so page 1 always passes.
	 */
	void LoadItemData(int sortIndex) {
		
		final FittingScene_PagerItem item=svPagerItems.get(sortIndex);
		if (item.pageIndexMax<item.pageIndex) {
			// Kept so the reply can be compared with pageIndex as it stands when the reply
			// arrives.
			final int page=item.pageIndex;
			//设置参数
			Singleton.downloadStringByApi(
				"API_Clothes.ashx",
				"ClothesScene=yes&ClothesSceneSortID="+item.clothesSceneSortID+"&PageSize="+20+"&PageIndex="+item.pageIndex,
				new CallBackString(){
					@Override
					public void getString(String result) {
						// A later page asked before a pull-down reload, or a first page asked again
						// while another one filled the tab, is no longer wanted.
						if (page>item.pageIndex || (page==1 && item.jsonData.size()>0)) return;
						
						if (result != null && result.length()>=10) {
		            		//加载场景
							try {
								JSONArray ja = new JSONArray(result);
								
								//判断是否到底
								if (ja.length()==0) {
									// An empty batch steps pageIndex back to the last page that
									// had rows, e.g. page 4 empty leaves both pageIndex and
									// pageIndexMax at 3.
									item.pageIndex--;
									item.pageIndexMax=item.pageIndex;
								}else if(ja.length()<20) {
									item.pageIndexMax=item.pageIndex;
								}
								
								// Column width is the screen width less the 6-pixel gap, halved; a
								// 1080-pixel screen gives 537.
								int w=(Singleton.ScreenWidth - 6) / 2;
								
								for (int i=0; i<ja.length(); i++) {
									JSONObject jo=ja.getJSONObject(i);
									// Height keeps the picture's aspect ratio with integer
									// division, e.g. 800 high by 600 wide at w 537 gives 716; a
									// zero width throws and the catch below drops the rest of the
									// batch.
									int h = jo.getInt("ImageHeight") * w / jo.getInt("ImageWidth");
									
									// Each picture goes to the shorter column, with ties going
									// left, so the first picture of a page always lands on the
									// left.
									if (item.leftHeight<=item.rightHeight) {
										
										final ImageView btn=new ImageView(PgFittingScene.this);
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
										lp.setMargins(0, 6, 3, 0);
										btn.setLayoutParams(lp);
										// The tag is the index this row's data will take in
										// jsonData, since the row is appended below only after its
										// button.
										btn.setTag(item.jsonData.size());
										
										// The extra 6 is the top margin, so the height matches
										// what the column actually takes.
										item.leftHeight += h+6;
										item.leftLinear.addView(btn);
										
										Singleton.ShowClothesSceneImageThread(btn, jo.getString("SmallPath"));
										
										btn.setOnClickListener(new btnImage_Click());
										
										item.leftButtons.add(btn);
										
									}else{
										
										final ImageView btn=new ImageView(PgFittingScene.this);
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
										lp.setMargins(3, 6, 0, 0);
										btn.setLayoutParams(lp);
										btn.setTag(item.jsonData.size());
										
										item.rightHeight += h+6;
										item.rightLinear.addView(btn);
										
										// Pictures in the right column are fetched through
										// downloadImage, and the bitmap is set in its callback.
										Singleton.downloadImage(jo.getString("SmallPath"), "ClothesScene", new CallBackImage() {
											@Override
											public void getImage(Bitmap image){
												btn.setImageBitmap(image);
											}
										});
										
										btn.setOnClickListener(new btnImage_Click());
										
										item.rightButtons.add(btn);
									}
									
									//添加jo
									FittingScene_Data data = new FittingScene_Data();
									data.ClothesSceneID=jo.getInt("ClothesSceneID");
									data.BigPath=jo.getString("BigPath");
									data.ImageHeight=jo.getInt("ImageHeight");
									data.ImageWidth=jo.getInt("ImageWidth");
									data.PersonHeight=jo.getInt("PersonHeight");
									data.PersonWidth=jo.getInt("PersonWidth");
									data.PersonX=jo.getInt("PersonX");
									data.PersonY=jo.getInt("PersonY");
									data.SmallPath=jo.getString("SmallPath");
									item.jsonData.add(data);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if (item.pageIndex>1) {
							// A failed or empty next page steps back, so the next bottom scroll asks
							// for the same page again instead of skipping it.
							item.pageIndex--;
						}
					}});
		}
	}
	
	@Override
	public void onBackPressed() {
		// The base call finishes this screen, and the fitting room is then started in its place,
		// as the return button does.
		super.onBackPressed();
		
		//返回穿衣间
		startActivity(new Intent(this,PgFittingRoom.class));
		Singleton.AddUserLog("更换场景，关闭");
	}
	
	@Override
	protected void onDestroy(){
		// Replacing the content with an empty layout detaches this screen's views before it is
		// destroyed.
		setContentView(R.layout.activity_pg_null);
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Shows a cancellable spinner, then starts the cache thread for the tapped picture's row
	 * index.
	 */
	class btnImage_Click implements OnClickListener {
		@Override
		public void onClick(View v) {
			pd = new ProgressDialog(PgFittingScene.this);
           	pd.setIndeterminate(false);
           	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           	pd.setMessage("正在加载...");
           	pd.setCancelable(true);
			pd.show();
			
			new btnImage_Click_Thread((Integer)v.getTag()).start();
		}
	}
	/**
	 * Makes sure the large image is in the cache, then sends ReturnImageHandler the row index on
	 * success or -1 on failure.
	 */
	class btnImage_Click_Thread extends Thread{
		int index=-1;
		FittingScene_Data data=null;
		private btnImage_Click_Thread(int _index){
			index=_index;
			// Read here on the UI thread, where a refresh can not clear the list in between; a
			// button whose row failed to parse has no data.
			if (index<svPagerItems.get(selectedIndex).jsonData.size()) data=svPagerItems.get(selectedIndex).jsonData.get(index);
		}
		@Override
		public void run() {
			if (data==null) {
				return;
			}
			
			String filename=data.BigPath;
			
			//查找本地是否存在
			File file = new File(Singleton.CachePath+"clothesscene_"+filename.replace("/", "_"));
			// A cached file counts as success with no download.
			if(file.exists()){
				Message msg=new Message();
				Bundle b =new Bundle();
				b.putInt("index", index);
				msg.setData(b);
				
				ReturnImageHandler.sendMessage(msg);
				return;
			}
				
			// A blocking call, which is why it runs on this thread and not the UI thread.
			byte[] imageData = Singleton.getApiData("API_Download.ashx", "ClothesScene="+filename);
			
			if (imageData!=null) {
				//如果存在，删除老旧的
				if(file.exists()){
					file.delete();
				}
				try {
					file.createNewFile();
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(imageData);
					}
					
				} catch (Exception e) {
					//a partly written file would later be taken as the cached picture
					file.delete();
					
					Message msg=new Message();
					Bundle b =new Bundle();
					// -1 tells the handler to show the error toast.
					b.putInt("index", -1);
					msg.setData(b);
					
					ReturnImageHandler.sendMessage(msg);
					return;
				}
			}else{
				//下载失败
				Message msg=new Message();
				Bundle b =new Bundle();
				b.putInt("index", -1);
				msg.setData(b);
				
				ReturnImageHandler.sendMessage(msg);
				return;
			}
			
			//已存入缓存
			Message msg=new Message();
			Bundle b =new Bundle();
			b.putInt("index", index);
			msg.setData(b);
			
			ReturnImageHandler.sendMessage(msg);
		}
	}
	/**
	 * Created with the activity, so messages are handled on the UI thread, where views and the
	 * spinner can be touched.
	 */
	private Handler ReturnImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if(pd!=null){
				pd.dismiss();
				pd=null;
			}
			
			int index  = msg.getData ().getInt ("index");
			if (index<0) {
				//加载失败
				Toast.makeText(PgFittingScene.this, "系统错误，请重试！",Toast.LENGTH_LONG).show();
				return;
			}
			
			// A tab switch or reload during the download may leave the index out of range, so the
			// screen is left open.
			if (selectedIndex>=svPagerItems.size()) {		return;}
			if (index>=svPagerItems.get(selectedIndex).jsonData.size()) {return;}
			
			int id=svPagerItems.get(selectedIndex).jsonData.get(index).ClothesSceneID;
			Singleton.AddUserLog("更换场景，ID="+id);
			
			//进入穿衣间
			Singleton.getApiByAsyn("API_Clothes.ashx", "ClothesSceneClick="+id);
			
			Intent intent= new Intent(PgFittingScene.this,PgFittingRoom.class);
			intent.putExtra("Type",  "ChangeScene");
			intent.putExtra("SceneID",  id);
    		startActivity(intent);
    		
    		finish();
		}
	};
	
	/**
	 * Selects every button whose tag matches the tapped category, shows the page at the same index
	 * and hides all others; with duplicate IDs selectedIndex ends on the last match.
	 */
	class btnClothesSceneSort_Click implements OnClickListener {
		@Override
		public void onClick(View v) {
			int sortID=(Integer)v.getTag();
			for (int i=0; i<viewNavigate.getChildCount(); i++) {
				Button btn=(Button)viewNavigate.getChildAt(i);
				if ((Integer)btn.getTag()==sortID) {
					btn.setSelected(true);
					
					//显示svPagerItems
					selectedIndex=i;
					svPagerItems.get(i).setVisibility(View.VISIBLE);
					// An empty left column means nothing has been loaded yet, since a page's first
					// picture always goes left.
					if (svPagerItems.get(i).leftButtons.size()==0) {
						//加载
						LoadItemData(i);
					}
				}else{
					btn.setSelected(false);
					//隐藏svPagerItems
					svPagerItems.get(i).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Acts only when the finger is lifted, and returns false so the ScrollView still handles the
	 * scrolling itself.
	 */
	class pageScroll implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			FittingScene_PagerItem vp=(FittingScene_PagerItem)v;
			if (event.getAction()==MotionEvent.ACTION_UP) {
				//手指放开后判断
				if (v.getScrollY()<=0) {
					
					//清除已加载的内容
					vp.leftButtons.clear();
					vp.rightButtons.clear();
					vp.leftLinear.removeAllViews();
					vp.rightLinear.removeAllViews();
					vp.jsonData.clear();
					vp.pageIndex=1;
					// -1 lets the guard in LoadItemData pass for page 1, and the cleared jsonData
					// lets a page-1 reply through the stale check there.
					vp.pageIndexMax=-1;
					vp.leftHeight=0;
					vp.rightHeight=0;
					// Hidden pages get no touches, so the touched page is the selected one.
					LoadItemData(selectedIndex);
					
				}else if(v.getScrollY()+v.getHeight()>=((ScrollView)v).getChildAt(0).getHeight()){
					// Raised before the request; a failed reply steps it back so the same page is
					// asked for again.
					vp.pageIndex++;
					LoadItemData(selectedIndex);
				}
			}
			return false;
		}
	}
}
