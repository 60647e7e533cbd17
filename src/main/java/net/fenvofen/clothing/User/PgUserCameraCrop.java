/*
 * Lets the user drag and pinch-zoom a photo behind a fixed crop frame, then saves the framed area
 * as a JPEG whose size the caller chooses. onCreate reads the source mode, output size, face-check
 * flag, input URI and output URI from the intent, and LoadPhoto decodes the photo and fits it to
 * the screen. A background thread runs face landmark detection on a reduced copy and posts the
 * result to a main-thread handler, which scales and places the photo so the face is centred in the
 * frame. After each touch gesture CheckImage crops the framed area. When face checks are on, it
 * rejects turned, raised, lowered, too small, too large or off-centre faces before enabling the
 * finish button. The change button restarts camera capture or album picking, and the result comes
 * back through onActivityResult into LoadPhoto.
 */
package net.fenvofen.clothing.User;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.PgMain;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgUserCameraCrop extends PgBaseActivity {

    /**
     * 1 means the photo came from the album, so the change button reopens the picker; any other
     * value means the camera is used to retake.
     */
    private int photoSource;
    private int sizeSelectX;			//输出图片宽
    private int sizeSelectY;			//输出图片高
    /**
     * When true, CheckImage only enables finishing after the crop passes the landmark pose, size
     * and position checks; when false, any crop that fills the frame is accepted.
     */
    private boolean isEnableFaceDetector = false;
    /**
     * Source photo shown in ivImage, downscaled by LoadPhoto to at most 2000 pixels wide; crops
     * and face searches read from it.
     */
    Bitmap photoBmp = null;
    /**
     * Crop of exactly sizeSelectX by sizeSelectY pixels made by CheckImage; it can exist while
     * finishing is still disabled because a face check failed, so the enabled state of btnFinish
     * is the real gate.
     */
    Bitmap finishBmp = null;
    /**
     * Destination for the saved JPEG; the finish handler turns it into a file path by stripping
     * its "file:" prefix, so it is expected to be a file URI.
     */
    Uri output;

    RelativeLayout viewSelect;
    private TextView txtRemark;
    private TextView btnCancel;
    private TextView btnChange;
    private TextView btnFinish;
    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_camera_crop);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        viewSelect = findViewById(R.id.viewSelect);
        txtRemark = findViewById(R.id.txtRemark);
        btnCancel = findViewById(R.id.btnCancel);
        btnFinish = findViewById(R.id.btnFinish);
        btnChange = findViewById(R.id.btnChange);
        ivImage = findViewById(R.id.ivImage);

        // getExtras() is dereferenced directly, so the starting intent must carry these extras.
        photoSource = getIntent().getExtras().getInt("photoSource");
        sizeSelectX = getIntent().getExtras().getInt("sizeSelect-x");
        sizeSelectY = getIntent().getExtras().getInt("sizeSelect-y");
        isEnableFaceDetector = getIntent().getExtras().getBoolean("isEnableFaceDetector");
        Uri input = getIntent().getExtras().getParcelable("input");
        output = getIntent().getExtras().getParcelable("output");
        // The frame keeps the layout's width and takes the output aspect ratio, e.g. width 720
        // with an output of 375 by 500 gives height (int)(720 * 1.333) = 960.
        ConstraintLayout.LayoutParams lpSelect = (ConstraintLayout.LayoutParams)viewSelect.getLayoutParams();
        lpSelect.height = (int)(lpSelect.width*(sizeSelectY * 1.0f / sizeSelectX));
        viewSelect.setLayoutParams(lpSelect);

        if(photoSource == 1){
            btnChange.setText("重选照片");
        }else{
            btnChange.setText("重新拍照");
        }

        LoadPhoto(input);

        // Touches are taken on the container rather than the image, so gestures still work when
        // the image has been moved partly off screen.
        findViewById(R.id.relativeImage).setOnTouchListener(movingEventListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling reports RESULT_OK with no data, while a saved crop reports result
                // code 1, so the caller tells the two apart by code.
                setResult(RESULT_OK,null);
                finish();
            }
        });

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishBmp is recycled after a save, so a second tap without a new crop does
                // nothing.
                if(finishBmp == null || finishBmp.isRecycled()) return;
                String path = output.toString().replace("file:", "");
                File file = new File(path);
                // Any earlier file at the output path is removed so the new JPEG replaces it.
                if(file.exists()){
                    file.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // JPEG at quality 90; RGB_565 has no alpha, so nothing is lost by choosing a
                    // format without transparency.
                    finishBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    // The crop is freed right after it is written, since the activity finishes
                    // next.
                    finishBmp.recycle();
                    setResult(1,new Intent());
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(PgUserCameraCrop.this, "保存图片时出错！", Toast.LENGTH_LONG).show();
                } finally {
                    try {
                        if(fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 marks an album pick and 0 a camera capture; onActivityResult
                // branches on these same codes.
                if(photoSource == 1){
                    Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
                    getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
                    startActivityForResult(getAlbum, 1);
                }else{
                    // The stale temp file is deleted first so that, on return, its existence in
                    // onActivityResult proves the camera actually wrote a new photo.
                    File file = new File(Singleton.CachePath + ".tempImport.jpg");
                    if(file.exists()){
                        file.delete();
                    }
                    //统一编码判断系统版本
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(PgUserCameraCrop.this,
                                "net.fenvofen.clothing.fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    private void LoadPhoto(Uri input) {
        // The previous photo and its crop are freed before reloading so that retaking or repicking
        // a photo does not keep two large bitmaps in memory, nor save the old crop. A face search
        // still running on the previous photo is waited for first, as it reads that bitmap.
        if(locationThread != null) try { locationThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
        if(photoBmp !=null && !photoBmp.isRecycled()){
            photoBmp.recycle();
            photoBmp = null;
        }
        if(finishBmp != null && !finishBmp.isRecycled()) finishBmp.recycle();
        finishBmp = null;
        btnFinish.setEnabled(false);
        try {
            // The decode is wrapped in a catch-all, so an unreadable or missing URI shows a toast
            // instead of crashing; the image view is then still set to whatever photoBmp holds.
            photoBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), input);
            if(photoBmp == null){
                Toast.makeText(this,"加载图片失败，请重试！",Toast.LENGTH_LONG).show();
                return;
            }

            // Width is capped at 2000 pixels with the aspect ratio kept, e.g. 4000 by 3000 scales
            // by 0.5 to 2000 by 1500, which bounds memory for later crops and face searches.
            if (photoBmp.getWidth() > 2000) {
                float p = 2000.0f / photoBmp.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(p, p);
                photoBmp = Bitmap.createBitmap(photoBmp,
                        0, 0,
                        photoBmp.getWidth(), photoBmp.getHeight(),
                        matrix, true);
            }
            LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams)ivImage.getLayoutParams();
            // The image is fitted so that it just covers one screen dimension: a photo relatively
            // wider than the screen fills the width, otherwise the height. For example, on a 1080
            // by 1920 screen a 2000 by 1500 photo (ratio 1.33 against 0.56) gets width 1080 and
            // height 1080*1500/2000 = 810.
            if((photoBmp.getWidth()*1.0f/photoBmp.getHeight()) >= Singleton.ScreenWidth*1.0f/Singleton.ScreenHeight){
                lpImage.width = Singleton.ScreenWidth;
                lpImage.height = Singleton.ScreenWidth*photoBmp.getHeight()/photoBmp.getWidth();
                ivImage.setLayoutParams(lpImage);
            }else{
                lpImage.height = Singleton.ScreenHeight;
                lpImage.width = Singleton.ScreenHeight*photoBmp.getWidth()/photoBmp.getHeight();
                ivImage.setLayoutParams(lpImage);
            }

            // Face search starts only after the fitted size is known; the handler later overwrites
            // this size and position once a face is found.
            InitImageLocation();
        }catch (Exception e){
            Toast.makeText(this,"加载图片失败，请重试！",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        ivImage.setImageBitmap(photoBmp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A camera result is judged by the temp file's existence rather than by resultCode.
        if (requestCode == 0) {	//拍照
            File file = new File(Singleton.CachePath + ".tempImport.jpg");
            if(file.exists()){
                Uri uri;
                //统一编码判断系统版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this,
                            "net.fenvofen.clothing.fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                LoadPhoto(uri);
            }else{
                Toast.makeText(this,"您取消了拍照！",Toast.LENGTH_LONG).show();
            }
        }else if(requestCode == 1 && intent != null){	//选相册照片
            Uri uri = intent.getData();
            LoadPhoto(uri);
        }
    }

    /**
     * Runs after every gesture ends. It rebuilds the crop from the current image placement and
     * decides whether finishing is allowed, writing the reason to txtRemark when it is not.
     */
    private void CheckImage() {
        if(photoBmp == null) return;
        if(finishBmp != null && !finishBmp.isRecycled()){
            finishBmp.recycle();
            finishBmp = null;
        }

        btnFinish.setEnabled(false);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)viewSelect.getLayoutParams();
        // The frame is taken as centred horizontally on the screen and vertically within the
        // screen height minus 100 dp; InitImageLocationHandlerMethod uses the same geometry, so
        // the two must change together.
        int selectLeft = (Singleton.ScreenWidth - lp.width)/2;
        int selectRight = selectLeft + lp.width;
        int selectTop = (Singleton.ScreenHeight - Singleton.dpTopx(100) - lp.height)/2;
        int selectBottom = selectTop + lp.height;

        LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams)ivImage.getLayoutParams();
        //选择区域要包含在整个图片的范围内
        if(lpImage.leftMargin > (selectLeft - 2) || lpImage.topMargin > (selectTop - 2) || (lpImage.leftMargin + lpImage.width) < (selectRight + 2) || (lpImage.topMargin + lpImage.height) < (selectBottom + 2)){
            txtRemark.setText("请将图片充满裁剪框！");
            return;
        }

        finishBmp = Bitmap.createBitmap(sizeSelectX,sizeSelectY,Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(finishBmp);
        // zoom is photo pixels per on-screen pixel. For example, a 2000-pixel-wide photo shown
        // 1080 wide gives 1.852, so a frame left edge 180 pixels right of the image edge maps to
        // photo x = (int)(180 * 1.852) = 333.
        float zoom = photoBmp.getWidth() * 1.0f / lpImage.width;
        Rect src = new Rect();
        src.left = (int)((selectLeft - lpImage.leftMargin) * zoom);
        src.top = (int)((selectTop - lpImage.topMargin) * zoom);
        src.right = (int)((selectRight - lpImage.leftMargin) * zoom);
        src.bottom = (int)((selectBottom - lpImage.topMargin) * zoom);
        Rect dst = new Rect(0,0,sizeSelectX,sizeSelectY);
        // The framed region is stretched to the output size, so landmark coordinates below are in
        // output-bitmap pixels, which is the space the fixed thresholds further down are measured
        // in.
        canvas.drawBitmap(photoBmp, src, dst, new Paint());
        if(!isEnableFaceDetector){
            txtRemark.setText("请移动要保留的区域到选择框内！");
            btnFinish.setEnabled(true);
        }else{
            String json = PgMain.GetFacePoint(finishBmp);
            // A missing or very short reply from the detector is treated as a failure before any
            // JSON parsing is attempted.
            if(json == null || json.length() < 10){
                txtRemark.setText("脸部识别出错！");
                return;
            }

            try {
                JSONObject object = new JSONObject(json);
                int code = object.getInt("ResultCode");
                if(code < 0){
                    txtRemark.setText("图中未找到人脸！");
                    return;
                }
                JSONArray points = object.getJSONArray("Points");

                //计算双眼中心
                float eyeLx = 0;
                float eyeLy = 0;
                for(int i=36; i<42; i++){
                    JSONArray point = points.getJSONArray(i);
                    eyeLx += point.getInt(0);
                    eyeLy += point.getInt(1);
                }
                eyeLx /= 6;
                eyeLy /= 6;
                float eyeRx = 0;
                float eyeRy = 0;
                for(int i=42; i<48; i++){
                    JSONArray point = points.getJSONArray(i);
                    eyeRx += point.getInt(0);
                    eyeRy += point.getInt(1);
                }
                eyeRx /= 6;
                eyeRy /= 6;
                JSONArray point0 = points.getJSONArray(0);
                JSONArray point16 = points.getJSONArray(16);
                // Compares the distance from landmark 0 to one eye centre with the distance from
                // landmark 16 to the other. A ratio above 1.40 either way rejects the photo, e.g.
                // 150 against 100 gives 1.5 and fails, while 140 against 100 gives exactly 1.4 and
                // passes.
                double ratioSide = Math.sqrt(Math.pow(point0.getInt(0)-eyeLx,2.0)+Math.pow(point0.getInt(1)-eyeLy,2.0)) / Math.sqrt(Math.pow(point16.getInt(0)-eyeRx,2.0)+Math.pow(point16.getInt(1)-eyeRy,2.0));
                if(ratioSide > 1.40f || 1/ratioSide > 1.40f){
                    txtRemark.setText("侧脸了，此照片无法合成试衣模特！");
                    return;
                }

                //歪头了
                //鼻子左侧
                JSONArray pointN = points.getJSONArray(28);
                //鼻子右侧
                JSONArray pointM = points.getJSONArray(29);
                //鼻尖
                JSONArray pointA = points.getJSONArray(30);
                //鼻小柱处
                JSONArray pointB = points.getJSONArray(33);
                //右眼内侧
                JSONArray pointC = points.getJSONArray(39);
                //左眼内侧
                JSONArray pointD = points.getJSONArray(42);
                //脸左侧
                JSONArray pointP = points.getJSONArray(1);
                //脸右侧
                JSONArray pointQ = points.getJSONArray(15);
                //左眼
                JSONArray pointOL = points.getJSONArray(36);
                //右眼
                JSONArray pointOR = points.getJSONArray(45);
                // E is the midpoint of landmarks 28 and 29. num is the sum of the angles at P and
                // at Q in triangle P, Q, E, in degrees, and it is made negative when the cross
                // product of PQ and PE is positive, i.e. by which side of line PQ point E lies on.
                PointF PointE = new PointF((pointN.getInt(0)+pointM.getInt(0))/2f,(pointN.getInt(1)+pointM.getInt(1))/2f);
                PointF vector1 = new PointF(pointQ.getInt(0)-pointP.getInt(0),pointQ.getInt(1)-pointP.getInt(1));
                PointF vector2 = new PointF(PointE.x-pointP.getInt(0),PointE.y-pointP.getInt(1));
                PointF com_pointPf = new PointF(pointP.getInt(0),pointP.getInt(1));
                PointF com_pointQf = new PointF(pointQ.getInt(0),pointQ.getInt(1));
                double num = AngPoints(com_pointPf,com_pointQf,PointE) + AngPoints(com_pointQf,com_pointPf,PointE);
                float cross = vector1.x*vector2.y - vector1.y*vector2.x;
                if(cross > 0) num = -num;

                //抬头
                double[] vectorD = new double[2];
                vectorD[0] = pointA.getInt(0)-pointB.getInt(0);
                vectorD[1] = pointA.getInt(1)-pointB.getInt(1);
                double[] vectorE = new double[2];
                vectorE[0] = pointB.getInt(0) - (pointC.getInt(0)+pointD.getInt(0))/2.0;
                vectorE[1] = pointB.getInt(1) - (pointC.getInt(1)+pointD.getInt(1))/2.0;
                // ang is the length of A minus B divided by the distance from B to the midpoint of
                // C and D.
                double ang = Math.sqrt(Math.pow(vectorD[0],2.0)+Math.pow(vectorD[1],2.0)) / Math.sqrt(Math.pow(vectorE[0],2.0)+Math.pow(vectorE[1],2.0));
                //通过数据建模，计算各种angle角度。ang：鼻尖到鼻根距离比平均距离；num：鼻子左右两点连线和脸框，夹角
                double RessquareA = (0.0216*num) + (1.2615*ang);
                if(RessquareA > 1.000){
                    txtRemark.setText("抬头了，此照片无法合成试衣模特！");
                    return;
                }

                //低头
                double lowAng = (AngPoints(new PointF(point0.getInt(0),point0.getInt(1)),new PointF(point16.getInt(0),point16.getInt(1)),new PointF(pointOL.getInt(0),pointOL.getInt(1))) + AngPoints(new PointF(point16.getInt(0),point16.getInt(1)),new PointF(pointOR.getInt(0),pointOR.getInt(1)),new PointF(point0.getInt(0),point0.getInt(1)))) * 0.0154;
                double RessquareB = (-0.1347*num) + lowAng - (11.7159*ang);
                if(RessquareB > 0.8373){
                    txtRemark.setText("低头了，此照片无法合成试衣模特！");
                    return;
                }

                // The face bounding box starts inverted, at the bitmap's far edges and zero, so
                // the first landmark sets every side. With no landmarks it stays inverted, right
                // minus left is negative, and the photo is reported as too small.
                int top = finishBmp.getHeight();
                int left = finishBmp.getWidth();
                int right = 0;
                int bottom = 0;
                for(int i=0; i<points.length(); i++){
                    JSONArray point = points.getJSONArray(i);
                    int x = point.getInt(0);
                    int y = point.getInt(1);
                    if(x < left) left = x;
                    if(y < top) top = y;
                    if(x > right) right = x;
                    if(y > bottom) bottom = y;
                }

                // Sizes and margins are in output-bitmap pixels. The "too large" test runs before
                // the single-edge tests so that a face touching both opposite limits gets the size
                // message rather than an edge message.
                if((right-left) < 150 || (bottom-top) < 150){
                    txtRemark.setText("脸部太小，请放大一点！");
                    return;
                }
                if((left < 50 && right > 325) || (top < 100 && bottom > 450)){
                    txtRemark.setText("脸部太大，请缩小一点！");
                    return;
                }
                if(left < 50){
                    txtRemark.setText("脸部离左边框太近！");
                    return;
                }
                if(right > 325){
                    txtRemark.setText("脸部离右边框太近！");
                    return;
                }
                if(top < 100){
                    txtRemark.setText("脸部离上边框太近！");
                    return;
                }
                if(bottom > 450){
                    txtRemark.setText("脸部离下边框太近！");
                    return;
                }

                txtRemark.setText("");
                btnFinish.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
                txtRemark.setText("检查图片时出错！");
                return;
            }
        }
    }

    /**
     * Angle at com_point between the rays to point1 and point2, in degrees, found by the law of
     * cosines. For example, (0,0), (1,0) and (0,1) give sides 1, 1 and √2, cos 0, and 90 degrees.
     */
    private double AngPoints(PointF com_point, PointF point1, PointF point2){//公共点，点1，点2
        double l1 = Math.sqrt((com_point.x - point1.x) * (com_point.x - point1.x) + (com_point.y - point1.y) * (com_point.y - point1.y));//边1
        double l2 = Math.sqrt((com_point.x - point2.x) * (com_point.x - point2.x) + (com_point.y - point2.y) * (com_point.y - point2.y));//边2
        double l3 = Math.sqrt((point1.x - point2.x) * (point1.x - point2.x) + (point1.y - point2.y) * (point1.y - point2.y));//边3
        double cos = (l1*l1 + l2*l2 - l3*l3) / (2*l1*l2);
        // Rounding can push cos slightly past ±1, where acos would return NaN, so it is clamped
        // into [-1, 1].
        if(cos > 1){
            cos=1.000;
        }
        double pi = Math.PI;
        double ang;
        // If either side has near-zero length the angle is undefined, and 180 degrees is returned
        // instead.
        if(l1*l2<0.0001f){
            ang = pi;
        }else{
            double cos1=cos;
            if(cos<-1){
                cos1=-1;
            }
            ang = (Math.acos(cos1));
            ang = Math.abs(ang);
        }
        ang = 180*ang/pi;
        return ang;

    }

    /**
     * Draws the detector's face rectangle and landmarks as child views of viewSelect, mapping
     * bitmap coordinates by 240 dp over the bitmap width. Rectangle entries are read as x, y,
     * width and height.
     */
    private void ShowPoint(Bitmap bmp){
        String json = PgMain.GetFacePoint(bmp);

        try {
            JSONObject object = new JSONObject(json);
            int code = object.getInt("ResultCode");
            JSONArray rectangle = object.getJSONArray("Rectangle");
            JSONArray points = object.getJSONArray("Points");

            if(code < 0){
                txtRemark.setText("未识别到人脸！");
                viewSelect.removeAllViews();
            }else{
                viewSelect.removeAllViews();

                float zoom = Singleton.dpTopx(240)*1.0f / bmp.getWidth();

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(rectangle.getInt(2)*zoom),(int)(rectangle.getInt(3)*zoom));
                lp.setMargins((int) (rectangle.getInt(0)*zoom),(int) (rectangle.getInt(1)*zoom),0,0);
                TextView txt = new TextView(this);
                txt.setBackgroundResource(R.drawable.bg_button_corner_1);
                txt.setLayoutParams(lp);
                viewSelect.addView(txt);

                for (int i=0; i<points.length(); i++){
                    JSONArray point = points.getJSONArray(i);
                    lp = new RelativeLayout.LayoutParams(Singleton.dpTopx(3),Singleton.dpTopx(3));
                    // Each dot is 3 dp square and shifted up-left by one pixel so that it sits
                    // roughly on its landmark.
                    lp.setMargins((int)(point.getInt(0)*zoom) - 1,(int)(point.getInt(1)*zoom) - 1,0,0);
                    TextView txtPoint = new TextView(this);
                    txtPoint.setLayoutParams(lp);
                    txtPoint.setBackgroundColor(0xFFFFFF00);
                    viewSelect.addView(txtPoint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            txtRemark.setText("人脸识别错误！");
        }
    }


    /**
     * Touch state machine: one finger drags the image by changing its margins, and a second finger
     * switches to pinch zoom. mode persists between events; any finger lift ends the gesture and
     * runs CheckImage.
     */
    private final View.OnTouchListener movingEventListener = new View.OnTouchListener() {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int mode = NONE;
        final PointF start = new PointF();
        float oldDist = 1f;

        public boolean onTouch(View v, MotionEvent event){
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:	//按下事件
                    // A drag needs a loaded photo; without one the gesture stays in NONE and moves
                    // do nothing.
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    if(photoBmp == null) {
                        Toast.makeText(PgUserCameraCrop.this, "请重新选择照片！", Toast.LENGTH_LONG).show();
                        mode = NONE;
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP: 	//抬起事件
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    // Validation runs on every lift, so the crop and the finish button always
                    // reflect the last resting position.
                    CheckImage();
                    break;

                case MotionEvent.ACTION_MOVE: 	//拖动事件
                    if (mode == DRAG) { // 单点拖动
                        int dx = (int) (event.getX() - start.x);
                        int dy = (int) (event.getY() - start.y);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivImage.getLayoutParams();
                        lp.leftMargin += dx;
                        lp.topMargin += dy;
                        ivImage.setLayoutParams(lp);
                        // start is reset after each move, so every move applies only the delta
                        // since the previous event.
                        start.set(event.getX(), event.getY());
                    }
                    else if (mode == ZOOM) { // 多点拖动，两手指变换位置。双指触摸屏幕
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivImage.getLayoutParams();
                        // Non-positive sizes would divide by zero in the centre mapping below.
                        if(photoBmp == null || lp.width <= 0 || lp.height <= 0) break;
                        float newDist = spacing(event);	//spacing返回手指移动过程中的单击距离转化为浮点数。
                        // weight is the change in finger spacing since the last event, and zoom is
                        // the resulting display scale relative to photo pixels.
                        float weight = newDist / oldDist;
                        float zoom = lp.width*1.0f / photoBmp.getWidth() * weight;
                        // Growth stops once the display scale passes 2.0. Setting mode to NONE
                        // ends the pinch until another finger goes down, while shrinking remains
                        // possible until then.
                        if(zoom > 2.0f && weight > 1){
                            mode = NONE;
                            return true;
                        }
                        int width = (int)(photoBmp.getWidth() * zoom);
                        int height = (int)(photoBmp.getHeight() * zoom);
                        // Keeps the screen point at half the screen width and height fixed while
                        // scaling. For example, with width 1000, left margin -100 and a 1080-wide
                        // screen, leftOld is 640; at new width 1100, leftNew is 704, so the margin
                        // becomes -100 - 64 = -164.
                        int leftOld = Singleton.ScreenWidth/2 - lp.leftMargin;
                        int topOld = Singleton.ScreenHeight/2 - lp.topMargin;
                        int leftNew = leftOld*width/lp.width;
                        int topNew = topOld*height/lp.height;
                        int left = lp.leftMargin - (leftNew - leftOld);
                        int top = lp.topMargin - (topNew - topOld);
                        lp.leftMargin = left;
                        lp.topMargin = top;
                        lp.width = width;
                        lp.height = height;
                        ivImage.setLayoutParams(lp);
                        // oldDist is updated only after a zoom step is applied, so weight stays
                        // incremental from event to event.
                        oldDist = newDist;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:	//当一个手指按下，另一个手指已经在屏幕上
                    oldDist = spacing(event);
                    // Zoom starts only if the fingers are more than 5 pixels apart, which keeps
                    // the later newDist / oldDist division away from near-zero values.
                    if(oldDist > 5f){
                        mode = ZOOM;
                    }
                    break;
            }
            return true;
        }

        // 计算两个手指之间的距离，两根手指X坐标距离和Y坐标距离平方的总和的开方
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler InitImageLocationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            float percent = bundle.getFloat("percent");
            String json = bundle.getString("jsonString");
            try {
                JSONObject object = new JSONObject(json);
                int code = object.getInt("ResultCode");

                if(code < 0){
                    txtRemark.setText("请移动头像到裁剪框内！");
                    return;
                }

                JSONArray points = object.getJSONArray("Points");

                // Landmarks here are in the reduced bitmap. The bounding box starts inverted at
                // the bitmap's far edges and zero, so the first landmark sets every side.
                int top = photoBmp.getHeight();
                int left = photoBmp.getWidth();
                int right = 0;
                int bottom = 0;
                for(int i=0; i<points.length(); i++){
                    JSONArray point = points.getJSONArray(i);
                    int x = point.getInt(0);
                    int y = point.getInt(1);
                    if(x < left) left = x;
                    if(y < top) top = y;
                    if(x > right) right = x;
                    if(y > bottom) bottom = y;
                }
                Rect rect = new Rect(left,top,right,bottom);
                // The scale makes the face's width in photo pixels (box width divided by percent)
                // fill half of 240 dp. For example, a 120-pixel box at percent 0.5 is 240 photo
                // pixels, and with 240 dp equal to 720 pixels the scale is 360 / 240 = 1.5.
                float selectWidth = Singleton.dpTopx(240)/2f;
                float scale = selectWidth / ((rect.right - rect.left) / percent);
                InitImageLocationHandlerMethod(percent, scale, rect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Most recent face-search thread; LoadPhoto joins it before freeing photoBmp.
     */
    private InitImageLocationThread locationThread = null;
    /**
     * Each call starts a fresh thread; the previous reference is simply overwritten.
     */
    private void InitImageLocation(){
        locationThread = new InitImageLocationThread();
        locationThread.start();
    }

    /**
     * Runs the detector off the main thread on a copy reduced by size tier, then hands the JSON
     * and the reduction factor to the handler, because views may only be changed on the main
     * thread.
     */
    class InitImageLocationThread extends Thread {
        public void run (){
            if(photoBmp == null) return;
            Bitmap smallBmp;
            float percent;

            // Factor tiers: 0.2 when either side is at least 3000, 0.3 when at least 2000, 1.0
            // when both sides are under 1000, otherwise 0.5. For example, 2000 by 1500 is reduced
            // to 600 by 450.
            if(photoBmp.getWidth() >= 3000 || photoBmp.getHeight() >= 3000){
                percent = 0.2f;
                Matrix matrix = new Matrix();
                matrix.postScale(percent, percent);
                smallBmp = Bitmap.createBitmap(photoBmp,
                        0, 0,
                        photoBmp.getWidth(), photoBmp.getHeight(),
                        matrix, true);
            }else if(photoBmp.getWidth() >= 2000 || photoBmp.getHeight() >= 2000){
                percent = 0.3f;
                Matrix matrix = new Matrix();
                matrix.postScale(percent, percent);
                smallBmp = Bitmap.createBitmap(photoBmp,
                        0, 0,
                        photoBmp.getWidth(), photoBmp.getHeight(),
                        matrix, true);
            }else if(photoBmp.getWidth() < 1000 && photoBmp.getHeight() < 1000){
                percent = 1f;
                smallBmp = photoBmp;
            }else{
                percent = 0.5f;
                Matrix matrix = new Matrix();
                matrix.postScale(percent, percent);
                smallBmp = Bitmap.createBitmap(photoBmp,
                        0, 0,
                        photoBmp.getWidth(), photoBmp.getHeight(),
                        matrix, true);
            }

            String json = PgMain.GetFacePoint(smallBmp);
            // At percent 1 smallBmp is photoBmp itself, so only a separate reduced copy is
            // recycled.
            if(percent<1)
                smallBmp.recycle();

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putFloat("percent", percent);
            bundle.putString("jsonString", json);
            message.setData(bundle);
            InitImageLocationHandler.sendMessage(message);
        }
    }

    /**
     * Places the image so the centre of the face box, converted to displayed pixels by dividing by
     * percent and multiplying by scale, lands on the frame centre. The frame geometry matches
     * CheckImage. Once the image covers the frame with the 2-pixel overhang on every side, the
     * size is applied and validated.
     */
    private void InitImageLocationHandlerMethod(final float percent, final float scale, Rect rect){
        ConstraintLayout.LayoutParams lpSelect = (ConstraintLayout.LayoutParams)viewSelect.getLayoutParams();
        int selectLeft = (Singleton.ScreenWidth - lpSelect.width)/2;
        int selectTop = (Singleton.ScreenHeight - lpSelect.height - Singleton.dpTopx(100))/2;
        LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams)ivImage.getLayoutParams();

        int width = (int)(photoBmp.getWidth() * scale);
        int height = (int)(photoBmp.getHeight() * scale);
        int left = (int)(lpSelect.width/2 + selectLeft - (rect.left/percent*scale + (rect.right - rect.left)/percent*scale/2));
        int top = (int)(lpSelect.height/2 + selectTop - (rect.top/percent*scale + (rect.bottom - rect.top)/percent*scale/2));

        if(left <= (selectLeft - 2) && top <= (selectTop - 2) && (left + width) >= (selectLeft + lpSelect.width + 2) && (top + height) >= (selectTop + lpSelect.height + 2)){
            lpImage.width = width;
            lpImage.height = height;
            lpImage.leftMargin = left;
            lpImage.topMargin = top;
            ivImage.setLayoutParams(lpImage);
            CheckImage();
            return;
        }else{
            //长宽比例太大的图片可能导致死循环
            InitImageLocationHandlerMethod(percent, scale*1.01f, rect);
        }
    }

}
