/*
 * Shows the cached fitting image full screen, scaled and centred on a person box passed in the
 * launching intent. The user can drag it with one finger, pinch-zoom it with two, tap to toggle
 * the top bar, save it to the camera folder or share it. onCreate reads the box and decodes the
 * cached file into bmp, then ShowLocationFirst sets the first layout. Every later move or zoom
 * goes through setImageLocation, which clamps the margins before applying them. The save button
 * and onRequestPermissionsResult share savePermissionAsked, so a save that had to ask for storage
 * permission resumes once the answer arrives.
 */
package net.fenvofen.clothing.Fitting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

public class PgFittingPreview extends PgBaseActivity {

    RelativeLayout viewTop;
    ImageView ivPreview;

    /**
     * Starts as the cached preview path read in onCreate. Each save overwrites it with the new
     * camera file's path.
     */
    String fileName = Singleton.CachePath + "fitting_preview.jpg";
    /**
     * Person box in the same pixel units as the bitmap, since ShowLocationFirst scales both by one
     * factor.
     */
    int PersonX = 0, PersonY = 0, PersonWidth = 0, PersonHeight = 0;
    /**
     * Set from the decoded bitmap and used for the initial scale, the landscape aspect ratio and
     * the twice-size zoom cap.
     */
    int ImageWidth = 0, ImageHeight = 0;
    Bitmap bmp = null;
    /**
     * True only between sending a permission request from the save button and the answer
     * re-clicking it.
     */
    boolean savePermissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_fitting_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ivPreview = findViewById(R.id.ivPreview);
        viewTop = findViewById(R.id.viewTop);

        // Missing keys read as 0, which the check below turns into a return to the fitting room.
        PersonX = getIntent().getExtras().getInt("PersonX");
        PersonY = getIntent().getExtras().getInt("PersonY");
        PersonWidth = getIntent().getExtras().getInt("PersonWidth");
        PersonHeight = getIntent().getExtras().getInt("PersonHeight");

        // A zero PersonHeight would make the portrait scale factor in ShowLocationFirst a division
        // by zero.
        if(PersonX == 0 || PersonHeight == 0) {
            Toast.makeText(this,"参数错误，请重试！", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, PgFittingRoom.class));
            finish();
        }
        Singleton.AddUserLog("全屏预览，打开");

        // Any read or decode failure goes back to the fitting room. A failed decode returns null,
        // so getWidth throws into the catch.
        File file = new File(fileName);
        if(file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                int iSize = fis.available();
                byte[] buff = new byte[iSize];
                fis.read(buff);
                fis.close();
                bmp = BitmapFactory.decodeByteArray(buff, 0, buff.length, Singleton.getBitmapOptions());
                ImageWidth = bmp.getWidth();
                ImageHeight = bmp.getHeight();
                ivPreview.setImageBitmap(bmp);
            } catch (Exception e) {
                Toast.makeText(this,"获取图片出错，请重试！", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, PgFittingRoom.class));
                finish();
                return;
            }
        } else {
            Toast.makeText(this,"获取图片出错，请重试！", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, PgFittingRoom.class));
            finish();
            return;
        }

        // Needs ImageWidth and ImageHeight, so it must run after the decode above.
        ShowLocationFirst();

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PgFittingPreview.this, PgFittingRoom.class));
                Singleton.AddUserLog("全屏预览，关闭");
                finish();
            }
        });

        findViewById(R.id.btnDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission is asked, the save runs from its answer (onRequestPermissionsResult).
                if (!savePermissionAsked && initPermission()) {
                    // Stops here; onRequestPermissionsResult clicks the button again with the flag
                    // still set, which skips this branch.
                    savePermissionAsked = true;
                    return;
                }
                // Cleared so a later tap asks again if the permission is still missing.
                savePermissionAsked = false;
                // The fitting room is started before the write; this activity finishes only when
                // the save succeeds and stays open on failure.
                startActivity(new Intent(PgFittingPreview.this, PgFittingRoom.class));

                File dirPath = new File(Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator);

                FileOutputStream fos = null;
                try {
                    // A millisecond timestamp name keeps repeated saves from overwriting each
                    // other.
                    File file = new File(dirPath,System.currentTimeMillis()+".jpg");
                    fileName = file.toString();
                    fos = new FileOutputStream(fileName);
                    // Writes the JPEG at full quality, then also inserts the bitmap into the media
                    // store and broadcasts a scan so the gallery lists the new file.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    MediaStore.Images.Media.insertImage(getContentResolver(), bmp, fileName, null);
                    //更新相册
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);
                    Toast.makeText(PgFittingPreview.this, "已保存到相册！", Toast.LENGTH_SHORT).show();
                    finish();
                } catch (Exception e) {
                    Toast.makeText(PgFittingPreview.this, "保存失败，可能没有相册访问权限！", Toast.LENGTH_SHORT).show();
                    e.getStackTrace();
                } finally {
                    // The stream is closed whether the write succeeded or threw.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bmp == null) {
                    Toast.makeText(PgFittingPreview.this, "获取图片失败，请重试！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The shared copy may be scaled down and is sent as JPEG.
                UMImage image = new UMImage(PgFittingPreview.this, bmp);//bitmap文件
                image.compressStyle = UMImage.CompressStyle.SCALE;
                image.compressFormat = Bitmap.CompressFormat.JPEG;

                String strText = "虚拟试衣间搭配效果图";

                // Opens the share panel with six targets, text plus image. Results from the target
                // apps come back through onActivityResult.
                new ShareAction(PgFittingPreview.this)
                        .withText(strText)
                        .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.WEIXIN_CIRCLE,
                                SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
                        .withMedia(image)
                        .open();

            }
        });

        ivPreview.setOnTouchListener(new ivPreview_Touch());
    }

    /**
     * In portrait the scale makes the person's height fill the screen height minus 100 dp, and the
     * margins put the person's centre at the screen centre. With ScreenHeight 2000, dpTopx(100) =
     * 300 and PersonHeight 850, per = 1700/850 = 2.0. PersonX 100 and PersonWidth 200 give a
     * centre of (100+100)*2 = 400, so on a 1080 wide screen leftMargin = 540 - 400 = 140. In
     * landscape the image is fitted to the full width, centred vertically, and the top bar is
     * hidden.
     */
    private void ShowLocationFirst() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ivPreview.getLayoutParams();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  //竖屏显示
        {
            float per =  (Singleton.ScreenHeight - Singleton.dpTopx(100)) * 1.0f / PersonHeight;
            // PersonWidth / 2 is integer division, so odd sizes round down before scaling.
            float PersonHorizontalCenter = (PersonX + PersonWidth / 2) * per;
            float PersonVerticalCenter = (PersonY + PersonHeight / 2) * per;

            params.height = (int)(ImageHeight * per);
            params.width = (int)(ImageWidth * per);
            params.leftMargin = (int)(Singleton.ScreenWidth / 2 - PersonHorizontalCenter);
            params.topMargin = (int)(Singleton.ScreenHeight / 2 - PersonVerticalCenter);
        }
        else
        {
            params.leftMargin = 0;
            // Uses Singleton's height as the landscape width, the same swap setImageLocation
            // makes.
            params.width = Singleton.ScreenHeight;
            // Keeps the aspect ratio. For a 1000x1500 image and width 2000, height = 3000 and
            // topMargin = (1080 - 3000) / 2 = -960.
            params.height = params.width * ImageHeight / ImageWidth;
            params.topMargin = (Singleton.ScreenWidth - params.height) / 2;

            if(viewTop.getVisibility() == View.VISIBLE) {
                viewTop.setVisibility(View.GONE);
            }
        }
        setImageLocation(params);
    }

    /**
     * One finger drags the image by changing its margins. A second finger zooms it and cancels
     * drag and tap until the next first-finger down. A tap is an up with no displacement since the
     * down, and it toggles the top bar.
     */
    class ivPreview_Touch implements View.OnTouchListener
    {
        PointF start = new PointF();
        float oldDist = 1;
        boolean allowMove = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY()); // 按下时数据
                    allowMove = true;
                    break;
                // Once a second finger has taken part, the rest of the gesture counts as neither
                // drag nor tap.
                case MotionEvent.ACTION_POINTER_UP:
                    allowMove =false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    allowMove =false;
                    // Baseline distance for the first zoom step's ratio.
                    oldDist = spacing(event);
                    break;
                case MotionEvent.ACTION_UP:
                    if(allowMove) {
                        float x = event.getX() - start.x; // 移动的距离
                        float y = event.getY() - start.y; // 移动的距离

                        // Only an exactly zero displacement counts as a tap; any move shows as a
                        // drag.
                        if (x == 0 && y == 0) {
                            if(viewTop.getVisibility() == View.VISIBLE) {
                                viewTop.setVisibility(View.GONE);
                            }
                            else {
                                viewTop.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(event.getPointerCount() == 1)
                    {
                        if(allowMove) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPreview.getLayoutParams();
                            params.leftMargin = params.leftMargin + (int) (event.getX() - start.x);//手指移动的坐标差，手指当前坐标-手指起始坐标
                            params.topMargin = params.topMargin + (int) (event.getY() - start.y);
                            setImageLocation(params);
                        }
                    }
                    else
                    {
                        float newDist = spacing(event);
                        // Skips steps under 0.1 px so jitter does not rescale the image.
                        if (Math.abs(newDist - oldDist) < 0.1) break;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPreview.getLayoutParams();
                        // The ratio is relative to the previous step, e.g. 300/200 = 1.5, and it
                        // compounds as oldDist follows the fingers.
                        float lt = newDist / oldDist;//记录比例
                        oldDist = newDist;
                        // Beyond twice the bitmap's pixel size the step is not applied. oldDist has
                        // already moved on.
                        if(params.width * lt > ImageWidth * 2 || params.height * lt > ImageHeight * 2) break;

                        PointF pF = new PointF(event.getRawX(),event.getRawY());//以哪个点为中心
                        // Scales about the first pointer's screen point: new margin = margin*lt -
                        // pivot*(lt-1). With leftMargin 100, pivot 500 and lt 1.5 this gives 150 -
                        // 250 = -100. The point under the finger, 400 px into the image, lands at
                        // 600 - 100 = 500, so it stays put.
                        int left = (int) (params.leftMargin * lt - ((pF.x*lt)-pF.x));
                        int top = (int) (params.topMargin * lt - ((pF.y*lt)-pF.y));
                        params.width = (int) (params.width * lt);
                        params.height = (int) (params.height * lt);
                        params.leftMargin = left;
                        params.topMargin = top;

                        setImageLocation(params);
                    }
            }
            // Consuming every event keeps the later move and up events of the gesture coming to
            // this listener.
            return true;
        }

        /**
         * Distance between the first two pointers. It is called only when at least two are down.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

    }

    /**
     * Works in the current orientation's width and height. On an axis where the image is at least
     * as large as the screen, the margin is clamped to between screen minus size and 0, so no gap
     * shows at either edge. For width 1500 on 1080, a leftMargin of 50 becomes 0 and -600 becomes
     * -420. Smaller images can move freely.
     */
    private void setImageLocation(RelativeLayout.LayoutParams params) {
        int ScreenWidth = Singleton.ScreenWidth;
        int ScreenHeight = Singleton.ScreenHeight;

        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            ScreenWidth = Singleton.ScreenHeight;
            ScreenHeight = Singleton.ScreenWidth;
        }

        if(params.width >= ScreenWidth) {
            if(params.leftMargin > 0) params.leftMargin = 0;
            if(params.leftMargin < ScreenWidth - params.width) params.leftMargin = ScreenWidth - params.width;
        }

        if(params.height >= ScreenHeight) {
            if(params.topMargin > 0) params.topMargin = 0;
            if(params.topMargin < ScreenHeight - params.height) params.topMargin = ScreenHeight - params.height;
        }

        // When the image runs past the right or bottom edge, a negative right or bottom margin
        // equal to the overflow is set. For leftMargin 0 and width 1500 on 1080, rightMargin
        // becomes -420.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  //竖屏显示
        {
            if(params.leftMargin + params.width > Singleton.ScreenWidth)  params.rightMargin = Singleton.ScreenWidth - params.leftMargin - params.width;
            if(params.topMargin + params.height > Singleton.ScreenHeight) params.bottomMargin = Singleton.ScreenHeight - params.topMargin - params.height;
        }
        else
        {
            if(params.leftMargin + params.width > Singleton.ScreenHeight)  params.rightMargin = Singleton.ScreenHeight - params.leftMargin - params.width;
            if(params.topMargin + params.height > Singleton.ScreenWidth)  params.bottomMargin = Singleton.ScreenWidth - params.topMargin - params.height;
        }

        ivPreview.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ShowLocationFirst();
    }

    /**
     * Returns true only when a request was sent. Its request code 123 is the one
     * onRequestPermissionsResult matches.
     */
    private boolean initPermission() {
        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        ArrayList<String> toApplyList = new ArrayList<String>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
            }
        }
        // Sized to the list so toArray fills it in place.
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            // The request is asynchronous; the save waits for its answer.
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }
        return !toApplyList.isEmpty();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted or not, the save that asked goes on; without the permission it reports its failure.
        if (requestCode == 123 && savePermissionAsked) findViewById(R.id.btnDown).performClick();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(PgFittingPreview.this, PgFittingRoom.class));
        Singleton.AddUserLog("全屏预览，关闭");
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
