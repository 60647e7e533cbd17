/*
 * Shows the feedback messages fetched from API_User.ashx, lets the user write a new one with an
 * optional picture, and lets them delete earlier ones. onCreate wires the buttons and calls
 * ShowGuestbook, which rebuilds linearGuestbook from the returned JSON array and keeps the raw
 * text in json. A picture picked through onActivityResult is scaled into bmpAlbum; the send button
 * then either uploads it with the text or sends the text alone, and each success clears the form
 * and reloads the list. Deleting runs on a DeleteThread that finds the item id by its index in
 * json and passes the server reply to deleteHandler on the main thread.
 */
package net.fenvofen.clothing.User;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgUserGuestbook extends PgBaseActivity {

    private EditText txtMsg;
    private LinearLayout linearMsg, linearGuestbook;
    /**
     * Text of the last message that was sent successfully. It starts empty, and an empty lastMsg
     * only ends with an empty string, which the send handler rejects first, so the first send is
     * never blocked as a duplicate.
     */
    private String lastMsg = "";
    /**
     * Raw text of the last list response. DeleteThread parses it again and reads the id at a row's
     * index, so it must match the rows currently shown; ShowGuestbook sets both in the same
     * callback.
     */
    private String json;
    private ImageView ivImage = null, ivPreview = null;
    private ProgressDialog pd = null;
    /**
     * Picture chosen for the next message, already scaled down to at most 800 px per side. Null
     * means the send goes out as text only.
     */
    Bitmap bmpAlbum;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pg_user_guestbook);
		
		linearMsg = findViewById(R.id.linearMsg);
		linearGuestbook = findViewById(R.id.linearGuestbook);

		txtMsg = findViewById(R.id.txtMsg);
		
		ivImage = findViewById(R.id.ivImage);
		ivPreview = findViewById(R.id.ivPreview);

        Singleton.AddUserLog("留言反馈，打开");

		//返回
		findViewById(R.id.btnReturn).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Singleton.AddUserLog("留言反馈，关闭");
				PgUserGuestbook.this.finish();
			}
		});

		findViewById(R.id.btnWrite).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The write button toggles the compose panel: hidden shows it, any other state
				// hides it.
				if (linearMsg.getVisibility() == View.GONE) {
					linearMsg.setVisibility(View.VISIBLE);
				}
				else {
					linearMsg.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.btnCancelMsg).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				if(PgUserGuestbook.this.getCurrentFocus() != null) {
					((InputMethodManager) PgUserGuestbook.this.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									PgUserGuestbook.this.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS );
				}

				// Cancel only hides the panel; the typed text and chosen picture stay for the next
				// time it opens.
				linearMsg.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.btnSendMsg).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				//隐藏软键盘
				if(PgUserGuestbook.this.getCurrentFocus() != null) {
					((InputMethodManager) PgUserGuestbook.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(PgUserGuestbook.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				}

				String txt = txtMsg.getText().toString();

				if (txt.length() == 0) {
					Toast.makeText(PgUserGuestbook.this, "请输入您想对我们说的话！", Toast.LENGTH_SHORT).show();
					return;
				}

				// A message needs at least 4 characters; with 1 to 3 it is refused with a toast.
				if (txt.length() <= 3) {
					Toast.makeText(PgUserGuestbook.this, "再多说几个字吧！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The check is endsWith, not equals. If the last message was "hello world",
				// sending "world" is refused as well.
				if (lastMsg.endsWith(txt)) {
					Toast.makeText(PgUserGuestbook.this, "请不要发送重复的内容！", Toast.LENGTH_SHORT).show();
					return;
				}

				// Disabling the button stops a second send while a request is pending. Both
				// callbacks enable it again whether the send succeeded or failed; the validation
				// returns above come before this line, so they leave it enabled.
				v.setEnabled(false);

				String urlTxt;

				try {
					urlTxt =  URLEncoder.encode(txt, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					// If UTF-8 were not supported, the raw text would go into the query string
					// unencoded.
					urlTxt = txt;
				}

				//滚动等待
		        pd = new ProgressDialog(PgUserGuestbook.this);
		        pd.setIndeterminate(false);
		        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); //样子是圆形的
		        pd.setMessage("请稍后...");
		        pd.setCancelable(true); //可以用后退取消
		        pd.show();

				// A picture goes through the image upload as JPEG at quality 85, with the text in
				// the query string; without one, only the text request is made.
				if (bmpAlbum != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmpAlbum.compress(Bitmap.CompressFormat.JPEG, 85, baos);
					byte[] byte_arr = baos.toByteArray();

					//上传图片
					Singleton.uploadImageToApi("API_User.ashx", "GuestbookAdd=yes&Content=" + urlTxt, byte_arr, new CallBackString() {
						public void getString(String result) {
							if (pd != null) {
				            	pd.dismiss();
				            	pd = null;
				            }

							// Only a reply starting with "T" counts as success; any other reply
							// shows the failure toast and keeps the text and picture so the user
							// can retry.
							if (result.startsWith("T")) {
                                Singleton.AddUserLog("留言反馈，留言成功(有图)");
								Toast.makeText(PgUserGuestbook.this, "发送成功！", Toast.LENGTH_SHORT).show();
								linearMsg.setVisibility(View.GONE);
								ivImage.setImageResource(R.drawable.img_addpicture);
								// The bitmap is recycled and cleared after a successful upload, so
								// the next send takes the text-only branch unless a new picture is
								// picked.
								bmpAlbum.recycle();
								bmpAlbum = null;
								txtMsg.setText("");
								// Recording the sent text here, and only on success, means a
								// failed message can be sent again unchanged.
								lastMsg = txt;
								ShowGuestbook();
							}
							else {
                                Singleton.AddUserLog("留言反馈，留言失败");
								Toast.makeText(PgUserGuestbook.this, "提交失败，请重试！", Toast.LENGTH_SHORT).show();
							}

							findViewById(R.id.btnSendMsg).setEnabled(true);
						}
					});
				}
				else {
					Singleton.downloadStringByApi("API_User.ashx", "GuestbookAdd=yes&Content=" + urlTxt, 500, new CallBackString() {
						public void getString(String result) {
							if (pd != null) {
				            	pd.dismiss();
				            	pd = null;
				            }

							if (result.startsWith("T")) {
                                Singleton.AddUserLog("留言反馈，留言成功");
								Toast.makeText(PgUserGuestbook.this, "发送成功！", Toast.LENGTH_SHORT).show();
								linearMsg.setVisibility(View.GONE);
								ivImage.setImageResource(R.drawable.img_addpicture);
								txtMsg.setText("");
								lastMsg = txt;
								ShowGuestbook();
							}
							else {
                                Singleton.AddUserLog("留言反馈，留言失败");
								Toast.makeText(PgUserGuestbook.this, "提交失败，请重试！", Toast.LENGTH_SHORT).show();
							}

							findViewById(R.id.btnSendMsg).setEnabled(true);
						}
					});
				}
			}
		});

		ivImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker result comes back in onActivityResult. Request code 1 is not checked
				// there.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
		        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
		        startActivityForResult(intent, 1);
			}
		});

		ivPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the preview fades it out over 300 ms; the listener sets it to GONE only
				// when the animation ends, so it stays visible during the fade.
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(300);
				ivPreview.startAnimation(fadeOut);
				fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						ivPreview.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
		});

		//显示留言
		ShowGuestbook();
	}

	//处理返回数据
    @Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Any returned Intent is handled whatever the request and result codes are. When the
	    // Intent has no data Uri, the picture is cleared and the placeholder is shown.
	    if (data != null) {
	    	//获得图片的uri
	        Uri u = data.getData();

	        if (u == null) {
	        	bmpAlbum = null;
				ivImage.setImageResource(R.drawable.img_addpicture);
	        	return;
	        }
	         
	        try {
	        	//将图片内容读取为位图，读完关闭输入流；不是可读的图片时同找不到文件一样处理
				InputStream is = getContentResolver().openInputStream(u);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				if (bmp == null) throw new IOException("not an image: " + u);

				//如果图片大于800，按比例缩小
				if (bmp.getHeight() > 800 || bmp.getWidth() > 800) {
					Matrix matrix = new Matrix();

					if (bmp.getWidth() > bmp.getHeight()) {
						float rate = 800.0f / bmp.getWidth();
						matrix.postScale(rate , rate);
					}
					else {
						float rate = 800.0f / bmp.getHeight();
						matrix.postScale(rate , rate);
					}

					//缩放图片
					bmpAlbum = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					// The original is recycled only after createBitmap has made the scaled copy.
					// An image already within 800 px is kept as it is.
					bmp.recycle();
				}
				else {
					bmpAlbum = bmp;
				}
				
				ivImage.setImageBitmap(bmpAlbum);
	        }
	        catch (IOException e) {
				ivImage.setImageResource(R.drawable.img_addpicture);
				bmpAlbum = null;
	        }  
	    }
	}

	/**
	 * Reloads the whole list: it clears linearGuestbook, then for each JSON item adds a date row
	 * with a delete button, the content text, an optional thumbnail, a divider and the reply text,
	 * in that order.
	 */
	void ShowGuestbook() {

		Singleton.downloadStringByApi("API_User.ashx", "GuestbookShow=yes", new CallBackString() {
			public void getString(String result) {

				json = result;

				linearGuestbook.removeAllViews();

				// A reply shorter than 10 characters is taken as "no messages" and only shows the
				// red placeholder text. Nothing is parsed and no toast is shown.
				if (json.length() < 10) {
					//设置外观
					ViewGroup.LayoutParams tvParams = new ViewGroup.LayoutParams
							(ViewGroup.LayoutParams.MATCH_PARENT, 120);

					TextView tvNone = new TextView(PgUserGuestbook.this);
					tvNone.setLayoutParams(tvParams);
					tvNone.setText("你未发送过意见反馈！");
					tvNone.setTextColor(Color.RED);
					tvNone.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					linearGuestbook.addView(tvNone);

					return;
				}

				try {
					JSONArray arr = new JSONArray(json);

					//日期行
					LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.MATCH_PARENT, Singleton.dpTopx(30));
					//删除按钮
					LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams
							(Singleton.dpTopx(20), Singleton.dpTopx(20));
					// The date TextView uses MATCH_PARENT and fills the row, so the negative 30 dp
					// left margin pulls the 20 dp delete button back inside the row's right end.
					deleteParams.setMargins(-1 * Singleton.dpTopx(30), Singleton.dpTopx(5), 0, 0);
					//分割线
					LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.MATCH_PARENT, Singleton.dpTopx(1));
					lineParams.setMargins(Singleton.dpTopx(20), 0, Singleton.dpTopx(20), 0);
					//内容
					LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					//图片
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams
							(Singleton.dpTopx(80), Singleton.dpTopx(80));
					imageParams.setMargins(Singleton.dpTopx( 5), Singleton.dpTopx(5), 0, Singleton.dpTopx(5));

					for(int i= 0; i < arr.length(); i ++){
						JSONObject item = arr.getJSONObject(i);

						//日期线 使用LinearLayout
						LinearLayout linearDate = new LinearLayout(PgUserGuestbook.this);
						linearDate.setLayoutParams(dateParams);
						linearDate.setOrientation(LinearLayout.HORIZONTAL);
						linearDate.setBackgroundColor(getResources().getColor(R.color.BackBlockColor));
						linearGuestbook.addView(linearDate);
						//日期
						TextView tvDate = new TextView(PgUserGuestbook.this);
						tvDate.setLayoutParams(dateParams);
						tvDate.setText(item.getString("Pubtime"));
						tvDate.setTextColor(getResources().getColor(R.color.FontHighlightColor));
						tvDate.setPadding(10, 0, 0, 0);
						tvDate.setGravity(Gravity.CENTER_VERTICAL);
						linearDate.addView(tvDate);
						//删除
						final ImageView ivDelete = new ImageView(PgUserGuestbook.this);
						ivDelete.setLayoutParams(deleteParams);
						ivDelete.setPadding(0, 0, 0, 0);
						ivDelete.setImageDrawable(getResources().getDrawable(R.drawable.click_btn_delete));
						// The listener holds the item's index i, not its id. The id is read from
						// json only when the delete runs.
						ivDelete.setOnClickListener(new btnDelete_Click(i));
						linearDate.addView(ivDelete);

						//正文
						final TextView tvContent = new TextView(PgUserGuestbook.this);
						tvContent.setLayoutParams(contentParams);
						tvContent.setTextColor(Color.BLACK);
						tvContent.setText(item.getString("Content"));
						tvContent.setPadding(Singleton.dpTopx(20), Singleton.dpTopx(10),
								Singleton.dpTopx(20), Singleton.dpTopx(10));
						linearGuestbook.addView(tvContent);

						//反馈有图片
						if (item.getString("ImagePath").length() > 2) {
							final ImageView ivImage = new ImageView(PgUserGuestbook.this);
							ivImage.setLayoutParams(imageParams);
							ivImage.setScaleType(ScaleType.FIT_CENTER);

							Singleton.downloadImage(item.getString("ImagePath"), "Guestbook", new CallBackImage() {
								public void getImage(Bitmap bitmap) {
									ivImage.setImageBitmap(bitmap);
								}
							});

							ivImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// The preview reuses the thumbnail's bitmap, so it shows the
									// same resolution as the thumbnail; before that has come there
									// is nothing to show.
									if (((ImageView) v).getDrawable() == null) return;
									ivPreview.setVisibility(View.VISIBLE);

									//读取位图
									ImageView ivThumb = (ImageView)v;
									// The cast holds because the only drawable put into the
									// thumbnail comes from setImageBitmap.
									BitmapDrawable bmpDraw = (BitmapDrawable) ivThumb.getDrawable();
									Bitmap bmp = bmpDraw.getBitmap();
									//显示大图
									ivPreview.setImageBitmap(bmp);

									// The fade in starts at 0.1 alpha, not 0, and lasts 300 ms
									// like the fade out.
									AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
									fadeIn.setDuration(300);
									ivPreview.startAnimation(fadeIn);
								}
							});
							linearGuestbook.addView(ivImage);
						}

						ImageView ivLine1 = new ImageView(PgUserGuestbook.this);
						ivLine1.setLayoutParams(lineParams);
						ivLine1.setImageDrawable(getResources().getDrawable(R.drawable.bg_line_1));
						linearGuestbook.addView(ivLine1);

						//回复内容
						String answerContent = item.getString("AnswerContent");
						// A reply of 0 or 1 characters shows the "no reply from the administrator"
						// placeholder text instead.
						if (answerContent.length() <= 1) {
							answerContent = "管理员未回复";
						}
						
						TextView tvAnswerTitle = new TextView(PgUserGuestbook.this);
						tvAnswerTitle.setLayoutParams(contentParams);
						tvAnswerTitle.setText(answerContent);
						tvAnswerTitle.setTextColor(Color.GRAY);
						tvAnswerTitle.setPadding(Singleton.dpTopx(30), Singleton.dpTopx(10),
								Singleton.dpTopx(30), Singleton.dpTopx(15));
						linearGuestbook.addView(tvAnswerTitle);
					}
				}
				catch (Exception e) {

					Toast.makeText(PgUserGuestbook.this, "出错了，原因：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});


	}

	//删除留言按钮 事件
	class btnDelete_Click implements View.OnClickListener {
    	int index = 0;

        public btnDelete_Click(int _index) {
        	this.index = _index;
        }

  		@Override
  		public void onClick(View view) {
  			// The positive button, labelled cancel, does nothing. Deleting is on the neutral
  			// button and starts a DeleteThread, so the network call stays off the main thread.
  			new AlertDialog.Builder(PgUserGuestbook.this)
  	        .setTitle("确定要删除吗？")
  	        .setPositiveButton(" 取消", new DialogInterface.OnClickListener() {
  		        public void onClick(DialogInterface dialog, int whichButton) {

  		        }  
  		    })
  		    .setNeutralButton("删除", new DialogInterface.OnClickListener() {
  		    	public void onClick(DialogInterface dialog, int whichButton) {  
  		    		
  		    		(new DeleteThread(index)).start();
  			    }
  			})
  	        .create()
  	        .show();
  		}
    }

	//删除留言 线程
	class DeleteThread extends Thread {
		int index = 0;

		private DeleteThread(int _index){
        	this.index = _index;
        }

        public void run(){
        	try {
				//请求删除
				String paramStr = "GuestbookDelete=" + (new JSONArray(json)).getJSONObject(index).getInt("OtherGuestBookID");
				// getApiResult is called on this worker thread. The reply is then posted to
				// deleteHandler so the toast and list reload run on the main thread.
				String result = Singleton.getApiResult("API_User.ashx", paramStr);

				Message msg = new Message();
				Bundle dataBundle = new Bundle();
				dataBundle.putString("json", result);
				msg.setData(dataBundle);
				deleteHandler.sendMessage(msg);
	  		}
			catch (Exception e2) {}
        }
    }

    private Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//提取数据
			String result = msg.getData().getString("json");
			
			//请求成功
			if (result != null && result.startsWith("T")) {
				Toast.makeText(PgUserGuestbook.this, "删除成功！", Toast.LENGTH_SHORT).show();
				
				//重新读取
				ShowGuestbook();
			}
			else {
				Toast.makeText(PgUserGuestbook.this, "删除失败！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {

        Singleton.AddUserLog("留言反馈，关闭");

		// The content view is replaced with the empty layout before super.onDestroy runs.
		setContentView(R.layout.activity_pg_null);
		super.onDestroy();
	}
}
