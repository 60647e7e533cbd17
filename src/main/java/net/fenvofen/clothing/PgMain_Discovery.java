/*
 * Builds a discovery feed of an auto-rotating ad pager with indicator dots, two image buttons, a
 * strip of outfit combinations and a paged clothing list filtered by sex and occasion. RefreshAll
 * starts the four loaders. Each one requests a JSON array through Singleton.downloadStringByApi
 * and builds its views inside the callback. Lifting a finger on the scroll view at the top reloads
 * everything, and lifting it at the bottom requests the next clothing page. The paging fields
 * pageIndex, pageCount, loadingList and jsonClothesList are shared by LoadClothesList,
 * LoadClothesPage and its callback, and the identity of jsonClothesList is used to discard stale
 * replies. A Timer task posts to a Handler every 5 seconds to advance the ad pager, unless the
 * page listener recorded a page change within the last 3 seconds.
 */
package net.fenvofen.clothing;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.fenvofen.clothing.Controls.ADViewPager;
import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Fitting.PgClothesBrandList;
import net.fenvofen.clothing.Fitting.PgCommonFitting;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingClothesSearch;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.User.PgUserLogin;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class PgMain_Discovery extends Fragment {
    /**
     * Set in onAttach and used for every view, toast and intent built here, so it must be assigned
     * before onViewCreated runs.
     */
    Context context;
    /**
     * Shared by both favourite callbacks, which dismiss the dialog and reset this field to null
     * once the server replies.
     */
    ProgressDialog pd = null;
    /**
     * Created only on the first ad load that parses, then reused by later refreshes and cancelled
     * in onDestroy.
     */
    Timer timerAD = null;//广告更换器
    /**
     * Written by AdOnPageChangeListener on every page selection, whether it came from a swipe or
     * from auto-rotation; the timer task compares it against the current time.
     */
    long lastChangeAd = 0;//上一次更换广告的时间（毫秒）
	int currIndex = 0;//当前广告索引
	/**
	 * Read by onResume to decide whether the 180-minute auto refresh is due.
	 */
	Date lastRefreshTime;//上一次刷新时间
	
    ScrollView scrollDefault;
    TextView lblSelectedSex,lblSelectedPlace;//搜索：性别，场合
    ImageView btnSearchRight,btnSvLeft,btnSvRight;//搜索图标（顶部），虚拟试装按钮，风格穿搭按钮
    LinearLayout linearPoints,linearFitting,linearClothesList;
    
    /**
     * Indexes in jsonAd match the page positions in adViews and the child order of linearPoints.
     */
    JSONArray jsonAd,jsonAdButton;//广告数据
    private List<View> adViews;//广告页面
    ADViewPager vAD;
    
    JSONArray jsonFitting;
    /**
     * Holds the items of the current query. It is replaced by a new instance whenever the query
     * resets, and callbacks compare it by reference so they can ignore replies meant for an older
     * list.
     */
    JSONArray jsonClothesList=new JSONArray();
    
    /**
     * pageIndex is the 1-based page to request next. A pageCount of 0 means the end has not been
     * reached yet, and a positive pageCount marks the last page, which makes LoadClothesPage
     * refuse further requests.
     */
    int pageIndex=1,pageSize=10,pageCount=0;
    /**
     * Points at the list whose page request is in flight; while it equals jsonClothesList, a
     * second request for the same list is blocked.
     */
    JSONArray loadingList;//正在加载一页的列表
    /**
     * -1 means no filter. These values are sent unchanged as the Sex and ClothesPlaceID query
     * parameters.
     */
    int selectedSex=-1,selectedPlaceID=-1;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_pg_main__discovery, null);
	}
    
    @Override
    public void onViewCreated(View actView, Bundle savedInstanceState) {
		super.onViewCreated(actView, savedInstanceState);
		
		//初始化控件
        scrollDefault=actView.findViewById(R.id.scrollDefault);
        btnSearchRight=actView.findViewById(R.id.btnSearchRight);
        vAD=actView.findViewById(R.id.vAD);
        btnSvLeft=actView.findViewById(R.id.btnSvLeft);
        btnSvRight=actView.findViewById(R.id.btnSvRight);
        linearPoints=actView.findViewById(R.id.linearPoints);
        linearFitting=actView.findViewById(R.id.linearFitting);
        linearClothesList=actView.findViewById(R.id.linearClothesList);
        lblSelectedSex=actView.findViewById(R.id.lblSelectedSex);
        lblSelectedPlace=actView.findViewById(R.id.lblSelectedPlace);
		
		//加载所有内容
		RefreshAll();

		//“搜索”事件
        actView.findViewById(R.id.btnSearchBar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, PgFittingClothesSearch.class));
			}
		});
        actView.findViewById(R.id.btnSearchRight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, PgFittingClothesSearch.class));
			}
		});
        //“虚拟试衣”事件
        btnSvLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, PgFittingRoom.class));
			}
		});
        //“试穿”事件
        actView.findViewById(R.id.btnMoreFitting).setOnClickListener(new btnMoreFitting_Click());
        actView.findViewById(R.id.imgShowing).setOnClickListener(new btnMoreFitting_Click());
        // Casts Singleton.ctx to PgMain and asks it to switch its navigation to page 1.
        btnSvRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {//切换主页面的导航页
				((PgMain)Singleton.ctx).btnNavigate_Click(1);
			}
		});
        
        //性别、场合选择事件
        actView.findViewById(R.id.btnSelectedSex).setOnClickListener(new btnSelectSex_Click());
        actView.findViewById(R.id.btnSelectedPlace).setOnClickListener(new btnSelectPlace_Click());

        //滑动事件加载
        scrollDefault.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction())
				{
				//////////////////
				case MotionEvent.ACTION_UP:
					// Checked only when the finger lifts. A scroll offset of zero or less counts
					// as the top, and the bottom is reached when the offset plus the visible
					// height covers the child's full height.
					if(v.getScrollY() <= 0) //顶部刷新
					{
						RefreshAll();
					}
					else if ((v.getScrollY() + v.getHeight()) >= ((ScrollView)v).getChildAt(0).getHeight()) //底部加载更多
					{
						LoadClothesPage();
					}
					break;
				//////////////////
				case MotionEvent.ACTION_MOVE:
					// Fades the top search icon in as the page scrolls. It is hidden below 30dp,
					// fully shown above 100dp, and partly shown in between; for example, y = 65dp
					// gives (65-30)/100 = 0.35.
					int y = v.getScrollY();
					if(y < Singleton.dpTopx(30))//靠近顶部时隐藏搜索图标
					{
						btnSearchRight.setAlpha(0f);
					}
					else if(y > Singleton.dpTopx(100))
					{
						btnSearchRight.setAlpha(1f);
					}
					else
					{
						float a = (y-Singleton.dpTopx(30))*1f/Singleton.dpTopx(100);
						btnSearchRight.setAlpha(a);
					}
					break;
				//////////////////
				default:
					break;
				}
				return false;
			}
		});
    }
    
    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
    
    @Override
	public void onDestroy() {
		// Stops the timer thread so that the task no longer posts rotation messages after the
		// fragment is gone.
		if(timerAD != null) timerAD.cancel();//停止广告轮换
		super.onDestroy();
	}
    
    //全局刷新
    private void RefreshAll()
    {
    	// The four requests are independent, and the shown code fixes no order in which their
    	// callbacks arrive.
    	LoadAd();
    	LoadAdButton();
    	LoadFitting();
    	LoadClothesList();   
    	// Posted so that the scroll back to the top runs after the current layout pass has handled
    	// the cleared lists.
    	scrollDefault.post(new Runnable() {
    		@Override
    		public void run() {
    			scrollDefault.smoothScrollTo(0, 0);
    		}
    	});
    	lastRefreshTime= new Date(System.currentTimeMillis());
    }

    //加载广告数据
    private void LoadAd(){
    	  
    	// Clearing the pages makes the rotation handler skip every tick until the new ad set has
    	// been built.
    	adViews = null;
    	// Keeps the ad area at an aspect ratio of 830 high to 750 wide. For example, a ScreenWidth
    	// of 1080 gives 1080*830/750 = 1195 in integer math.
    	int h = (Singleton.ScreenWidth*830/750); //按830:750的比例设置广告高度
        ViewGroup.LayoutParams lp = vAD.getLayoutParams();
        lp.height = h;
        vAD.setLayoutParams(lp);
        
        //加载数据，进行智能轮播
    	Singleton.downloadStringByApi("API_Other.ashx", "CommonAd=yes", new CallBackString() {
			public void getString(String result) {
		        try {
		        	jsonAd=new JSONArray(result);
		        	
		        	adViews = new ArrayList<View>();
		            
		        	linearPoints.removeAllViews();
		        	// Each dot takes 6dp plus 3dp margins on both sides (12dp), and the selected
		        	// dot is 12dp wider (18dp instead of 6dp). With 4 ads the container is
		        	// therefore 12 + 4*12 = 60dp.
		        	linearPoints.getLayoutParams().width=Singleton.dpTopx(12+jsonAd.length()*12);
		        	
		            for(int i=0;i<jsonAd.length();i++){
						JSONObject json = jsonAd.getJSONObject(i);
						
		    		    //广告图片
		    		    final ImageView img = new ImageView(context);
		    		    // Shares the pager's layout params, so every ad image gets height h.
		    		    img.setLayoutParams(lp);
		    		    img.setTag(i);
		    		    // The click handler reads the pager's current item to find the ad that was
		    		    // clicked.
		    		    img.setOnClickListener(new buttonAD_Click());
		    		    adViews.add(img);
		    		    
		    		    //显示图片内容
		    		    Singleton.downloadImage(json.getString("ImagePath"), "CommonAD", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { img.setImageBitmap(bmp); }
		    	        });

		    		    //广告滚动点
		    		    TextView pv = new TextView(context);
		    		    pv.setLayoutParams(Singleton.getLayoutParams(6, 6, 3, 0, 3, 0));
		    		    pv.setBackground(context.getResources().getDrawable(R.drawable.bg_button_round_corner_10));
		    		    linearPoints.addView(pv);
		            }
	                vAD.setAdapter(new MyPagerAdapter(adViews)); //滑动适配器
	                AdOnPageChangeListener pcl = new AdOnPageChangeListener();
	                vAD.setOnPageChangeListener(pcl); //页面变化监听器
	                // Calling this by hand sizes the first dot and stamps lastChangeAd, because
	                // setting the adapter does not notify the listener.
	                pcl.onPageSelected(0); //手动触发第一个点
		        }
		        catch(Exception e){
		        	// Returning here skips the timer set-up, so auto-rotation starts only after an
		        	// ad response parses successfully.
		        	return;
		        }
		        
		        if(timerAD == null){//启用自动加载器
			        timerAD = new Timer(true);
		        	// Timer(true) runs on a daemon thread. The task waits 5000 ms before its first
		        	// run and then repeats every 5000 ms.
		        	timerAD.schedule(task, 5000, 5000); //延时5s，每隔5000ms执行一次
		        }
			}
        });
    }

    //加载广告按钮图标
    private void LoadAdButton(){
    	Singleton.downloadStringByApi("API_Other.ashx", "CommonADButton=yes", new CallBackString() {
			public void getString(String result) {
		        try {
		        	jsonAdButton=new JSONArray(result);
		        	
		        	//按钮内容
					JSONObject json = jsonAdButton.getJSONObject(0);
	    		    Singleton.downloadImage(json.getString("ImagePath"), "CommonAD", new CallBackImage() {
	    				 public void getImage(Bitmap bmp) { btnSvLeft.setImageBitmap(bmp); }
	    	        });
	    		    json = jsonAdButton.getJSONObject(1);
	    		    Singleton.downloadImage(json.getString("ImagePath"), "CommonAD", new CallBackImage() {
	    				 public void getImage(Bitmap bmp) { btnSvRight.setImageBitmap(bmp); }
	    	        });
		        }
		        catch(Exception e){ 
		        	e.printStackTrace();
		        }
			}
        });
    }
    
    //加载试穿搭配数据
    private void LoadFitting(){
    	//初始化信息
    	linearFitting.removeAllViews();
		
		//动态增加界面
		TextView t=new TextView(context);
		t.setText("正在加载...");
		t.setTextSize(16);
		t.setTextColor(context.getResources().getColor(R.color.FontGrayColor));
		t.setLayoutParams(Singleton.getLayoutParams(0,300,0,0, 0,0));
    	linearFitting.addView(t);
    	t.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadFitting();//绑定事件重新加载
			}
		});
    	
        //加载数据
    	Singleton.downloadStringByApi("API_Other.ashx", "CommonFittingDefault=yes", new CallBackString() {
			public void getString(String result) {
				// Removes the loading placeholder before the reply is parsed, whether the reply
				// turns out to be valid or not.
				linearFitting.removeAllViews();
		        try {
		        	jsonFitting=new JSONArray(result);
		            
					//填充试穿
		            for(int i=0;i<jsonFitting.length();i++){
						JSONObject json = jsonFitting.getJSONObject(i);
						
		    		    //试穿布局，奇偶交替
		            	final int layoutID=(i%2==0)?R.layout.activity_pg_main__discovery_fitting_item1:R.layout.activity_pg_main__discovery_fitting_item2;

		    		    View view=getLayoutInflater().inflate(layoutID, null);
		    		    linearFitting.addView(view);
		    		    
		    		    ((TextView)view.findViewById(R.id.lblRemark)).setText(json.getString("Remark"));//设置介绍
		    		    
		    		    final ImageView ivPreview=view.findViewById(R.id.ivPreview);//预览图
		    		    // The click handler keeps the whole combination object and later sends it
		    		    // to the fitting room as a string.
		    		    ivPreview.setOnClickListener(new ivPreview_Click(json));
		    		    Singleton.downloadImage(json.getString("Path"), "CommonFitting", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { ivPreview.setImageBitmap(bmp); }
		    	        });
		    		    
		    		    final ImageView ivPic1=view.findViewById(R.id.ivPic1);//图片一
		    		    // Each piece image carries its clothes ID as a tag, and ivClothes_Click
		    		    // reads that tag to open the detail page.
		    		    ivPic1.setTag(json.getInt("Pic1_ClothesID"));
		    		    ivPic1.setOnClickListener(new ivClothes_Click());
		    		    Singleton.downloadImage(json.getString("Pic1_Path"), "CommonFitting", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { ivPic1.setImageBitmap(bmp); }
		    	        });
		    		    
		    		    final ImageView ivPic2=view.findViewById(R.id.ivPic2);//图片二
		    		    ivPic2.setTag(json.getInt("Pic2_ClothesID"));
		    		    ivPic2.setOnClickListener(new ivClothes_Click());
		    		    Singleton.downloadImage(json.getString("Pic2_Path"), "CommonFitting", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { ivPic2.setImageBitmap(bmp); }
		    	        });
		    		    
		    		    final ImageView ivPic3=view.findViewById(R.id.ivPic3);//图片三
		    		    ivPic3.setTag(json.getInt("Pic3_ClothesID"));
		    		    ivPic3.setOnClickListener(new ivClothes_Click());
		    		    Singleton.downloadImage(json.getString("Pic3_Path"), "CommonFitting", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { ivPic3.setImageBitmap(bmp); }
		    	        });
		            }
		        }
		        catch(Exception e){ 
					// Any parse or field error discards the rows already added and shows a retry
					// message that reloads the whole strip.
					linearFitting.removeAllViews();
					TextView t=new TextView(context);
					t.setText("加载出错，请重试");
					t.setTextSize(16);
					t.setTextColor(context.getResources().getColor(R.color.FontGrayColor));
					t.setLayoutParams(Singleton.getLayoutParams(0,300,0,0, 0,0));
			    	linearFitting.addView(t);
			    	t.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							LoadFitting();//绑定事件重新加载
						}
					});
		        }
			}
        });
    }
    
    //加载商品数据
    private void LoadClothesList() {
		// Resets paging and swaps in a new list instance. Any reply still in flight then fails the
		// reference check in its callback, and the loadingList check no longer blocks the new
		// request.
		linearClothesList.removeAllViews();
	    pageIndex=1;pageCount=0;//赋初值  
	    jsonClothesList=new JSONArray();
	    LoadClothesPage();
	}
    
    private void LoadClothesPage() {
    	// For example, pageCount=3 and pageIndex=3 means the last page has already been shown, so
    	// only a toast appears.
    	if(pageCount>0 && pageIndex>=pageCount) {//已经到底了，显示没有更多的
    		Toast.makeText(context, "没有更多了！", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	if(loadingList==jsonClothesList) return;//这个列表的一页还在加载
    	// The callback captures this list so it can later tell whether it still belongs to the
    	// current query.
    	final JSONArray list=loadingList=jsonClothesList;
    	
    	//初次加载提示
    	if(pageIndex==1)
    	{    		
	    	linearClothesList.removeAllViews();
	    	pageCount=0;
	    	
	    	//动态增加界面！待加载的
	    	TextView t=new TextView(context);
	    	t.setText("正在加载...");
	    	t.setTextSize(16);
	    	t.setGravity(Gravity.CENTER);
	    	t.setTextColor(context.getResources().getColor(R.color.FontGrayColor));
	    	t.setLayoutParams(Singleton.getLayoutParams(0,300,0,0, 0,0));
	    	linearClothesList.addView(t);
	    	t.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LoadClothesList();//绑定事件重新加载
				}
			});
    	}
    	
        //加载数据
    	Singleton.downloadStringByApi("API_Clothes.ashx", "DefaultSearch=yes&"
    									+ "PageIndex="+pageIndex + "&PageSize="+pageSize
    									+ "&Sex="+selectedSex + "&ClothesPlaceID=" + selectedPlaceID, new CallBackString() {
			public void getString(String result) {
				// A reply for a list that has been replaced is ignored. loadingList is left
				// untouched here, and because it no longer equals the current list it does not
				// block new requests.
				if(list!=jsonClothesList) return;//筛选或刷新后，旧列表的回复作废
				loadingList=null;
				
				//首次刷新，先清空视图
				if(pageIndex==1){
					linearClothesList.removeAllViews();
					// Only on page 1, a reply shorter than 10 characters counts as a failure and
					// shows a retry label; it skips parsing and leaves the paging fields as they
					// were.
					if(result.length()<10){//说明出错了，重新加载
				    	TextView t=new TextView(context);
						t.setText("加载失败，请重试");
						t.setTextSize(16);
						t.setGravity(Gravity.CENTER);
						t.setTextColor(context.getResources().getColor(R.color.FontGrayColor));
						t.setLayoutParams(Singleton.getLayoutParams(0,300,0,0, 0,0));
				    	linearClothesList.addView(t);
				    	t.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								LoadClothesList();//绑定事件重新加载
							}
						});
				    	return;
					}
				}

				// Stays 0 when the reply does not parse, and the paging update below treats that
				// the same as an empty page.
				int len=0;
		        try{
			        JSONArray ja=new JSONArray(result);
			        len=ja.length();
			        
					//创建试穿元素
		            for(int i=0;i<ja.length();i++){
						final JSONObject json = ja.getJSONObject(i);
						
		            	// The index i restarts at 0 for each page, so the alternation of the two
		            	// layouts restarts with every page.
		            	final int layoutID=(i%2==0)?R.layout.activity_pg_main__discovery_clothes_item1:R.layout.activity_pg_main__discovery_clothes_item2;

		    		    View view=getLayoutInflater().inflate(layoutID, null);
		    		    linearClothesList.addView(view);
		    		    
		    		    //Title
		    		    ((TextView)view.findViewById(R.id.lblTitle)).setText(json.getString("Title"));

		    		    //品牌按钮
		    		    Button btnBrand=view.findViewById(R.id.btnBrand);
		    		    // The brand ID in the tag is what btnBrand_Click sends as an extra.
		    		    btnBrand.setTag(json.getInt("ClothesBrandID"));
		    		    btnBrand.setText(json.getString("ClothesBrandName"));
		    		    btnBrand.setOnClickListener(new btnBrand_Click());
		    		    
		    		    final ImageView ivCompare=view.findViewById(R.id.ivCompare);//对比图
		    		    ivCompare.setTag(json.getInt("ClothesID"));
		    		    ivCompare.setOnClickListener(new ivCompare_Click());
		    		    Singleton.downloadImage(json.getString("SmallPath_Compare"), "Clothes", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { ivCompare.setImageBitmap(bmp); }
		    	        });
		    		    
		    		    final ImageView ivMain=view.findViewById(R.id.ivMain);//主图
		    		    ivMain.setOnClickListener(new ivMain_Click(json));
		    		    Singleton.downloadImage(json.getString("SmallPath_Main"), "Clothes", new CallBackImage() {
		    				 public void getImage(Bitmap bmp) { ivMain.setImageBitmap(bmp); }
		    	        });
		    		    
		    		    //试穿按钮
		    		    Button btnFitting=view.findViewById(R.id.btnFitting);
		    		    // The fitting button uses the same handler as the main image, so both open
		    		    // the fitting room with this item.
		    		    btnFitting.setOnClickListener(new ivMain_Click(json));
		    		    
		    		    //收藏按钮
		    		    ImageView btnFavor=view.findViewById(R.id.btnFavor);
		    		    btnFavor.setTag(json.getInt("ClothesID"));
		    		    // A positive IsFavor pre-selects the button, and btnFavor_Click reads that
		    		    // selected state to choose between removing and adding the favourite.
		    		    if(json.getInt("IsFavor")>0) btnFavor.setSelected(true);
		    		    btnFavor.setOnClickListener(new btnFavor_Click());
		    		    
		    		    // Items are appended only after their views are built. This list is the
		    		    // current one because of the check at the top of the callback.
		    		    jsonClothesList.put(json);
		            }
		        }
		        catch(Exception e){ 
					// A parse error part-way through a page clears the whole list, including
					// earlier pages, and shows the exception message with a retry link.
					linearClothesList.removeAllViews();
			    	TextView t=new TextView(context);
					t.setText("加载出错，请重试"+e.getMessage());
					t.setTextSize(16);
					t.setGravity(Gravity.CENTER);
					t.setTextColor(context.getResources().getColor(R.color.FontGrayColor));
					t.setLayoutParams(Singleton.getLayoutParams(0,300,0,0, 0,0));
			    	linearClothesList.addView(t);
			    	t.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							LoadClothesList();//绑定事件重新加载
						}
					});
		        }
		        
                //加载更多后向下滚动一段
		        if(pageIndex>1) {
		        	scrollDefault.post(new Runnable() {
			    		public void run() {
			    			scrollDefault.smoothScrollBy(0, Singleton.dpTopx(120));
			    		}
			    	});
		        }
		        
		        //刷新分页数据
                if(pageIndex>1 && len==0){
                	pageCount=--pageIndex;
                }
                else if(len==pageSize){
                	pageIndex++;pageCount=0;
                }
                else{
                	pageCount=pageIndex;
                }
			}
        });
    }
    
    //性别选择事件
    class btnSelectSex_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			new ActionSheet(Singleton.ctx, "请选择性别？", 
					new String[] {"不限", "男性", "女性"}, 
                	new OnClickListener() {
		    	 		@Override
		    	 		public void onClick(View v) {
			        		// Dispatches on the tapped button's text, so each case label must
			        		// match the strings passed to ActionSheet exactly.
			        		String action=((Button)v).getText().toString();
							switch(action){
								case "不限":
									selectedSex=-1;
									LoadClothesList();//加载数据
									lblSelectedSex.setText("性别");
									break;
								case "男性":
									selectedSex=1;
									LoadClothesList();//加载数据
									lblSelectedSex.setText("男性");
									break;
								case "女性":
									selectedSex=0;
									LoadClothesList();//加载数据
									lblSelectedSex.setText("女性");
									break;
							}
		    	 		}
                }).showAtLocation(scrollDefault, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
    }

    //场合选择事件
    class btnSelectPlace_Click implements OnClickListener{
		/**
		 * Occasion filter: "不限" maps to -1, and the five listed occasions map to IDs 1 through 5
		 * in the order they are offered.
		 */
		@Override
		public void onClick(View v) {
			new ActionSheet(Singleton.ctx, "请选择场合？", 
					new String[] {"不限", "职场", "休闲", "运动", "居家", "聚会"}, 
                	new OnClickListener() {
		    	 		@Override
		    	 		public void onClick(View v) {
			        		String action=((Button)v).getText().toString();
							switch(action){
								case "不限":
									selectedPlaceID=-1;
									LoadClothesList();//加载数据
									lblSelectedPlace.setText("场合");
									break;
								case "职场":
									selectedPlaceID=1;
									LoadClothesList();//加载数据
									lblSelectedPlace.setText("职场");
									break;
								case "休闲":
									selectedPlaceID=2;
									LoadClothesList();//加载数据
									lblSelectedPlace.setText("休闲");
									break;
								case "运动":
									selectedPlaceID=3;
									LoadClothesList();//加载数据
									lblSelectedPlace.setText("运动");
									break;
								case "居家":
									selectedPlaceID=4;
									LoadClothesList();//加载数据
									lblSelectedPlace.setText("居家");
									break;
								case "聚会":
									selectedPlaceID=5;
									LoadClothesList();//加载数据
									lblSelectedPlace.setText("聚会");
									break;
							}
		    	 		}
                }).showAtLocation(scrollDefault, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
    }
    
    
    /*
     * below are buttons events
     */

    //品牌打开事件
    class btnBrand_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PgClothesBrandList.class);
			// The tag was set as an Integer from ClothesBrandID when the row was built.
			intent.putExtra("ClothesBrandID",(int)v.getTag());
			startActivity(intent);	
			Singleton.AddUserLog("发现，品牌列表");
		}
    }
    
    //收藏事件
    class btnFavor_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			// A UserID of zero or less is treated as logged out: a toast appears, the login page
			// opens, and no request is sent.
			if(UserInfo.UserID<=0){//未登录
				Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, PgUserLogin.class);
				startActivity(intent);
				return;
			}
			
			final int clothesID=(int)v.getTag();
			final ImageView btn=(ImageView)v;
			
			// The non-cancelable spinner stays up until a reply arrives, and the callback
			// dismisses it and clears pd.
			pd = new ProgressDialog(context);
			pd.setIndeterminate(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("请稍后...");
			pd.setCancelable(false);
			pd.show();
			
			// The button's selected state decides between a delete request and an add request.
			// Only a reply of exactly "T" counts as success and flips the state.
			if(btn.isSelected() ==true){ //已收藏，取消收藏
				Singleton.downloadStringByApi("API_User.ashx", "DeleteFavor=yes&ClothesID=" + clothesID, 500, new CallBackString() {
					public void getString(String result) {
						if(pd != null){
							pd.dismiss();
							pd = null;
						}
						if(result.equals("T")){
				    		 Toast.makeText(context, "取消收藏成功！", Toast.LENGTH_SHORT).show();
				    		 btn.setSelected(false);
				    		 Singleton.AddUserLog("发现，取消收藏，ID=" + clothesID);
				    	}else{
				    		 Toast.makeText(context, "取消收藏失败！", Toast.LENGTH_SHORT).show();
				    	}
				    }
		        });
			}
			else{ //未收藏，点击收藏
				Singleton.downloadStringByApi("API_User.ashx", "AddFavor=yes&ClothesID=" + clothesID, 500, new CallBackString() {
					public void getString(String result) {
						if(pd != null){
							pd.dismiss();
							pd = null;
						}
				    	if(result.equals("T")){
				    		 Toast.makeText(context, "收藏成功！", Toast.LENGTH_SHORT).show();
				    		 btn.setSelected(true);
				    		 Singleton.AddUserLog("发现，添加收藏，ID=" + clothesID);
				    	}else{
				    		 Toast.makeText(context, "收藏失败！", Toast.LENGTH_SHORT).show();
				    	}
				    }
		        });
			}
		}
    }

    //对比图服装事件
    class ivCompare_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PgFittingClothesDetail.class);
			intent.putExtra("ClothesID",(int)v.getTag());
			intent.putExtra("IsEnabledFitting",true);
			startActivity(intent);	
			Singleton.AddUserLog("发现，衣服详情，ID=" + v.getTag());
		}
    }
    
    //主图服装事件
    class ivMain_Click implements OnClickListener{
    	/**
    	 * Captures the row's JSON object, which is sent to PgFittingRoom as a string extra with
    	 * Type "FittingSingle".
    	 */
    	JSONObject jsonObject;
    	public ivMain_Click(JSONObject jsonObject) {
    		this.jsonObject=jsonObject;
    	}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PgFittingRoom.class);
			intent.putExtra("Type","FittingSingle");
			intent.putExtra("Data",jsonObject.toString());
			startActivity(intent);	
			try {
			Singleton.AddUserLog("发现，试穿衣服，ID=" + jsonObject.getInt("ClothesID"));
			}
			catch(Exception e){}
		}
    }
    
    //广告按钮事件
    class buttonAD_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Uses the pager's current page rather than the clicked view.
			int i=vAD.getCurrentItem();
			//广告跳转
			JSONObject json=null;
			try{
				// If TagJson or CommonADID is missing, the exception sets json to null and nothing
				// opens. The click-count request and the log are sent only after TagJson has been
				// read.
				json=jsonAd.getJSONObject(i).getJSONObject("TagJson");

				Singleton.getApiByAsyn("API_Other.ashx", "CommonADClick=" + jsonAd.getJSONObject(i).getInt("CommonADID"));
				Singleton.AddUserLog("发现，点击了广告，ID=" + jsonAd.getJSONObject(i).getInt("CommonADID"));
			}
			catch(Exception e){
				json=null;
			}
			
			if(json==null){
				return;
			}
			else{
				((PgMain)Singleton.ctx).OpenAdUrl(json);
			}
		}
    }
    
    //更多服装试穿
    class btnMoreFitting_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			startActivity(new Intent(context, PgCommonFitting.class));
			Singleton.AddUserLog("发现，更多试穿");
		}
    }
    
    //整套试穿
    class ivPreview_Click implements OnClickListener{
    	JSONObject jsonObject;
    	public ivPreview_Click(JSONObject jsonObject) {
    		this.jsonObject=jsonObject;
    	}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PgFittingRoom.class);
			// A whole combination is opened with Type "FittingMuti". The fitting-count request and
			// the log use CommonFittingID, and any failure in them is swallowed after the activity
			// has already started.
			intent.putExtra("Type","FittingMuti");
			intent.putExtra("Data",jsonObject.toString());
			startActivity(intent);	
			try {
				Singleton.getApiByAsyn("API_Other.ashx", "CommonFittingNumber=yes&CommonFittingID=" + jsonObject.getInt("CommonFittingID"));
				Singleton.AddUserLog("发现，试穿整套，ID=" + jsonObject.getInt("CommonFittingID"));
			}
			catch(Exception e){}
		}
    }
    
    //组合衣服事件
    class ivClothes_Click implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PgFittingClothesDetail.class);
			intent.putExtra("ClothesID",(int)v.getTag());
			intent.putExtra("IsEnabledFitting",true);
			startActivity(intent);	
			Singleton.AddUserLog("发现，衣服详情，ID=" + v.getTag());
		}
    }
    
    /*
     * below are ad events
     */
    private Handler changeAdHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// With zero or one page there is nothing to rotate.
        	if(adViews==null || adViews.size()<=1)
        		return;
        	
        	int next=vAD.getCurrentItem()+1;
        	// Wraps around to the first page; for example, with 3 pages the current page 2 moves
        	// on to 0.
        	next=(next>=adViews.size())?0:next;//到最后一页后回到第一页
            vAD.setCurrentItem(next, true); //自动轮播
        };
    };

    /**
     * Runs on the timer's thread and only posts a message, leaving the view work to
     * changeAdHandler.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
        	//若广告窗口有手动更换过,3秒内不自动更换
        	if(System.currentTimeMillis()-lastChangeAd>3000){
            	Message message = new Message();
                message.what = 1;
                changeAdHandler.sendMessage(message);
        	}
        }
    };
    
    /**
     * Each page object is the view itself, taken from a list that is fixed when the adapter is
     * built.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }
        @Override
        public int getCount() {
            return mListViews.size();
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }
        @Override
        public void finishUpdate(View container) {
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Compares by identity because instantiateItem returns the view itself.
            return arg0 == arg1;
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
        @Override
        public Parcelable saveState() {
            return null;
        }
        @Override
        public void startUpdate(View container) {
        }
    }

    //页卡切换监听：更新广告滚动点
    public class AdOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
			currIndex = position;
			for(int i=0;i<jsonAd.length();i++)
			{
				TextView tv=(TextView)(linearPoints.getChildAt(i));
				LayoutParams lp=tv.getLayoutParams();
				if (i != currIndex) {
					lp.width=Singleton.dpTopx(6);
				} else {
					lp.width=Singleton.dpTopx(18);
				}
				tv.setLayoutParams(lp);
			}
			
        	// Stamped for every selection, so the timer task can hold off rotation shortly after a
        	// page change.
        	lastChangeAd=System.currentTimeMillis();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }       
    }

    //页面恢复事件
    @Override
    public void onResume() {
		super.onResume();
		//超过3小时刷新一次
		if(lastRefreshTime!=null && ((new Date(System.currentTimeMillis())).getTime()-lastRefreshTime.getTime())/1000/60>180)
			RefreshAll();
    }
}
