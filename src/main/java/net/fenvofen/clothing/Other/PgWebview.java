/*
 * Hosts a web page whose address arrives in the "url" intent extra and lets that page start WeChat
 * payments through a JavaScript object named "app". A page call to Pay or PayVIP stores the item
 * id and amount in payID and payMoney, then posts PayInit to the UI thread. PayInit asks the
 * server for a prepay id, signs a PayReq with it and hands it to wxPayApi. SendPayThread extends
 * the locally stored VIP end date from payID and reports the order to the server. Links with
 * schemes other than http or https are passed to another app, and this page closes.
 */
package net.fenvofen.clothing.Other;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Controls.MyWebview;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;
import net.fenvofen.clothing.wxapi.Config;
import net.fenvofen.clothing.wxapi.MD5;

public class PgWebview extends PgBaseActivity {

	private TextView lblTitle;
	private MyWebview webView;
	/**
	 * Sent as OrderNumber by SendPayThread; no code in this class assigns it.
	 */
	private String orderNumber = "unknown";
	/**
	 * payID and payMoney keep these defaults until the page calls Pay or PayVIP.
	 */
	private int payID = 3;
	private double payMoney = 18;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pg_other_webview);

		//初始化控件
		lblTitle = findViewById(R.id.lblTitle);
		webView = findViewById(R.id.webView);

		//注册微信
		wxPayApi = WXAPIFactory.createWXAPI(this, null);
		wxPayApi.registerApp(Config.wxAPPID);

		//设定网页属性
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		//读取传入数据，读取网页
		String url = this.getIntent().getExtras().getString("url");
		String title = this.getIntent().getExtras().getString("title");
		// Shorter or missing addresses load nothing and only show a toast.
		if (url != null && url.length() >= 5) {
			webView.loadUrl(url);
		} else {
			Toast.makeText(PgWebview.this, "没有传入网页地址！", Toast.LENGTH_LONG).show();
		}
		// With no usable title the label keeps its layout text until onReceivedTitle fills in the
		// page's own title.
		if (title == null || title.length() <= 1) {
			Singleton.AddUserLog("网页，打开：" + url);
		} else {
			lblTitle.setText(title);
			Singleton.AddUserLog("网页，打开" + title);
		}

		webView.setWebViewClient(new WebViewClient() {// 点击网页中的某一个连接还是在本webview里加载

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("url", url);
				// Returning false lets the WebView load http and https pages itself.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					return false;
				}
				try {
					// Other schemes go to whatever app handles them; if none does, the exception
					// is caught and the page stays open.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel(); //证书错误时取消加载
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Overwrites any title passed in the intent once the page reports its own.
				lblTitle.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {

			}
		});

		webView.addJavascriptInterface(new WebAppInterface(), "app");

		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Singleton.AddUserLog("网页，关闭");
				finish();
			}
		});

		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {

			//刷新
			@Override
			public void onClick(View view) {
				// Reloads the address from the intent, not the page currently shown.
				webView.loadUrl(getIntent().getExtras().getString("url"));
			}
		});
	}

	// 写成内部类，方便在js里调用
	class WebAppInterface {
		WebAppInterface() {
		}

		//付款
		@JavascriptInterface
		public void Pay(int _payID) {
			payID = _payID;
			payMoney = 18;
			runOnUiThread(payInit);
		}

		//购买VIP
		@JavascriptInterface
		public void PayVIP(int _payID, double _payMoney) {
			// Amounts of 0.01 or less are dropped without starting a payment.
			payID = _payID;
			payMoney = _payMoney;
			if (payMoney <= 0.01) {
				return;
			}
			runOnUiThread(payInit);
		}

		//网页的调用在WebView的线程中，支付对话框要在UI线程中创建
		final Runnable payInit = new Runnable() {
			@Override
			public void run() {
				PayInit();
			}
		};
	}


	//提交订单记录
	private void SendPayThread(int _state) {
		// Only state 1 changes the VIP date; every state is still reported to the server below.
		if (_state == 1) {
			try {
				//更改VIP有效期限
				int VIPDay = 1;
				if (payID == 1) {
					VIPDay = 1;
				} else if (payID == 2) {
					VIPDay = 30;
				} else if (payID == 3) {
					VIPDay = 365;
				} else if (payID == 4) {
					VIPDay = 365 * 3;
				} else {
					VIPDay = 365;
				}
				SimpleDateFormat currentDate = new SimpleDateFormat("yyyyMMdd");
				Date newDate; //起始时间
				// VIPEndTime is an int in yyyyMMdd form; zero or below means no earlier
				// membership.
				if (UserInfo.VIPEndTime <= 0) {
					newDate = new Date();//重新购买，更改时间
				} else {
					int EndTime = Integer.parseInt(currentDate.format(new Date()));//今天时间
					// A still valid membership is extended from its end date, an expired one from
					// now.
					if (UserInfo.VIPEndTime >= EndTime) { //有效期内
						newDate = currentDate.parse(UserInfo.VIPEndTime + "");
					} else {
						newDate = new Date();//重新购买，更改时间
					}
				}
				// The L suffixes keep the product in long: 30 days is 2,592,000,000 ms, which is
				// past the int maximum.
				long secondTime = newDate.getTime() + VIPDay * 24L * 60L * 60L * 1000L; //延长VIPDay天
				newDate = new Date(secondTime);
				String date = currentDate.format(newDate); //结束时间
				UserInfo.VIPEndTime = Integer.parseInt(date);
				UserInfo.SaveInstonce();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		Singleton.downloadStringByApi("API_User.ashx", "UserOrderAdd=yes&SID=" + payID + "&OrderNumber=" + orderNumber + "&State=" + _state + "&Money=" + payMoney, new CallBackString() {
			@Override
			public void getString(String html) {
				webView.loadUrl(PgWebview.this.getIntent().getExtras().getString("url"));
			}
		});
		Singleton.AddUserLog("购买VIP，去支付，state=" + _state);
	}


	//支付进度框与微信接口
	ProgressDialog pd;
	IWXAPI wxPayApi;

	//微信支付
	private void PayInit() {
		//显示提示
		pd = new ProgressDialog(PgWebview.this);
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在发起支付...");
		pd.setCancelable(true);
		pd.show();

		Singleton.downloadStringByApi("API_Pay.ashx", "wx_pay_request=yes&PayID=" + payID + "&PayMoney=" + payMoney, new CallBackString() {
			@Override
			public void getString(String html) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				// The server replies with F plus a reason on failure, otherwise with the prepay id
				// itself.
				if (html.startsWith("F")) { //如果失败，返回失败，如F*****，后面的为失败原因
					Toast.makeText(PgWebview.this, "出错了，请重试！", Toast.LENGTH_LONG).show();
				} else {
					PayReq req = new PayReq();
					req.appId = Config.wxAPPID;
					req.partnerId = Config.wxPartnerId;
					req.prepayId = html;
					req.packageValue = "Sign=WXPay";
					req.nonceStr = MD5.getRandomString();
					req.timeStamp = Long.toString(System.currentTimeMillis() / 1000);
					// Parameters are joined in alphabetical key order; the key is appended and the
					// MD5 hex digest is uppercased to form the signature.
					String signBeforeMD5 = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue + "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp;
					req.sign = MD5.getMessageDigest((signBeforeMD5 + "&key=" + Config.wxKey).getBytes()).toUpperCase();
					wxPayApi.sendReq(req);
					Singleton.AddUserLog("网页，唤起微信支付。类别：" + payID + "金额：" + payMoney);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Blanks the page, then takes the WebView out of its parent so destroy() runs on a
			// detached view.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		Singleton.AddUserLog("网页，关闭");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the first open requests the page twice.
		webView.loadUrl(this.getIntent().getExtras().getString("url"));
	}
}
