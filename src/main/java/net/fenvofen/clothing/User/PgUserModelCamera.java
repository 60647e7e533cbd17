/*
 * Runs a full-screen camera screen that photographs the user's face, checks head pose and framing,
 * and returns a scaled, upright JPEG to the caller. The camera opens once the preview surface
 * exists, and every preview frame goes to GetCameraData. The accelerometer and magnetometer
 * listener sets isSensorOK from phone tilt. While that holds, single frames go to a worker thread
 * that calls PgMain.GetFacePoint, and a handler then runs the pose and bounds checks that set
 * isFaceOK. setCameraInfo enables the shutter only when both flags are true. After a capture, the
 * finish button re-runs the same checks on the rescaled photo, writes it to the cache file and
 * finishes with result 2 for the front camera or 3 for the other, -2 on a save error, and -3 on
 * cancel or back.
 */
package net.fenvofen.clothing.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.PgMain;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public  class PgUserModelCamera extends PgBaseActivity {

    /**
     * The open camera, or null. Every release path sets it back to null, and the buttons, worker
     * thread and onDestroy test for null before using it.
     */
    private Camera camera;
    /**
     * JPEG bytes from the last takePicture callback. It stays null until the first capture, and
     * the finish button refuses to run without it.
     */
    private byte[] imgData;
    private SurfaceView mSurfaceView;
    private ImageView imgCircle;
    /**
     * Panel made visible after a capture and hidden again whenever the preview is restarted.
     */
    private ConstraintLayout viewBottom2;
    /**
     * True while a preview is running. startCamera and the restart paths set it, and the capture
     * callback and surfaceDestroyed clear it.
     */
    private boolean isPreview = false;
    /**
     * Index 0 holds the front camera id and index 1 the first back camera id, with -1 where none
     * was found. It is filled in the field initializer, so the ids are read when the activity
     * object is constructed, before onCreate.
     */
    private int[] cameraIds = getAllCameraID();
    /**
     * Sensor orientation of the currently opened camera, stored by setCameraDisplayOrientation.
     * Both preview frames and the final photo are rotated by it so the face checks see an upright
     * image.
     */
    private int photoDegree = 0;
    /**
     * Id passed to Camera.open. It starts at the front camera and is toggled by the switch button.
     */
    private int cameraLocation = cameraIds[0];

    private Button btnCamera = null;
    private TextView txtRemark = null;

    /**
     * Shutter gate from the tilt check. Preview frames are also analysed only while it is true.
     */
    boolean isSensorOK = false;
    /**
     * Shutter gate from the face checks. It starts true, so before any frame has been analysed the
     * shutter depends on tilt alone.
     */
    boolean isFaceOK = true;
    /**
     * Cleared before takePicture and set again in its callback after the data is stored, so
     * repeated taps cannot start a second capture while one is pending.
     */
    private boolean safeToTakePicture = true;

    //region 传感器相关
    private  SensorManager sensorManager = null;
    /**
     * Keeps the latest magnetometer and accelerometer readings and turns them into pitch and roll
     * to decide whether the phone is held upright.
     */
    private  SensorEventListener MySensor_listener = new SensorEventListener() {
        // Output of getOrientation: azimuth, pitch and roll in radians.
        float[] values = new float[3];
        float[] gravity = new float[3];// 用来保存加速度传感器的值
        // 3x3 rotation matrix stored row by row as nine floats, filled by getRotationMatrix.
        float[] r = new float[9];
        float[] geomagnetic = new float[3];// 用来保存地磁传感器的值
        // Time of the last orientation evaluation, used to throttle getValue.
        long lastTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor == null)
                return;
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values;
               // Orientation is recomputed only on accelerometer events, using whatever
               // magnetometer reading was stored last.
               getValue();
            }
        }



        // Runs at most once per 300 ms. Pitch strictly between -90 and -70 degrees, with roll
        // below 90, counts as upright. For example, pitch -80 and roll 10 passes and shows the
        // eye-alignment hint, while pitch -60 fails and asks the user to hold the phone upright.
        // Each run also refreshes the shutter state through setCameraInfo.
        private void getValue(){
            long now = System.currentTimeMillis();
            if (now - lastTime > 300) {
                lastTime = now;
                SensorManager.getRotationMatrix(r, null, gravity, geomagnetic);
                SensorManager.getOrientation(r, values);
                double pitch = Math.toDegrees(values[1]);
                double roll = Math.toDegrees(values[2]);
                if(pitch < -70  && pitch > -90 && roll< 90 ){
                    isSensorOK=true;
                    setCameraInfo("保持眼睛对正、撸起刘海、光线均匀");
                }else{
                    isSensorOK=false;
                    setCameraInfo("竖直摆正手机才能拍照！");
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    //endregion




    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // Wires up the views, sizes the preview, installs the surface callback and attaches the
        // handlers for switch, cancel, retake, finish and shutter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_model_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        viewBottom2 = findViewById(R.id.viewBottom2);
        mSurfaceView = findViewById(R.id.surfaceView);
        imgCircle = findViewById(R.id.imgCircle);
        btnCamera =findViewById(R.id.btnCamera);
        txtRemark = findViewById(R.id.txtRemark);

        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        // Integer 4:3 height from the screen width, matching the 4:3 preview sizes the camera is
        // given. For example, a width of 1080 gives 1440.
        layoutParams.height = Singleton.ScreenWidth*4/3;
        mSurfaceView.setLayoutParams(layoutParams);

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.setKeepScreenOn(true);
        // The camera is opened only from surfaceCreated, so setPreviewDisplay in startCamera
        // always has a live surface.
        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera is released whether or not a preview is running, and surfaceCreated
                // opens it again. isPreview is cleared first so that later handlers treat the
                // camera as gone.
                if ( camera != null ) {
                    isPreview = false;
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        });
        // Releases the current camera and reopens the other one on the same surface. startCamera
        // also refreshes photoDegree for the new camera.
        findViewById(R.id.btnCameraChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( camera != null ) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                // Front goes to the back id, and any other id goes to the front id.
                if ( cameraLocation == cameraIds[0] ) cameraLocation = cameraIds[1];
                else cameraLocation = cameraIds[0];
                startCamera();
            }
        });
        findViewById(R.id.btnCameraCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released here only while a preview runs. Otherwise it is left for
                // surfaceDestroyed or onDestroy, both of which release a non-null camera.
                if ( camera != null && isPreview ) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                // -3 is the cancel code, the same one onBackPressed sets.
                setResult(-3);
                finish();
            }
        });
        findViewById(R.id.btnPhotoRetake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoRetake();
            }
        });

        findViewById(R.id.btnPhotoFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on the captured JPEG. It decodes, rotates and scales it, runs the face
                // checks with fixed pixel limits, and on success writes the cache file and
                // finishes with a code that tells which camera was used.
                if ( imgData == null ) {
                    Toast.makeText(PgUserModelCamera.this, "未获得照片！", Toast.LENGTH_LONG).show();
                    return;
                }

                //region 矫正照片
                int result = 0;
                // Fixed cache path, deleted and rewritten on every successful finish.
                final File f = new File(Singleton.CachePath + "temp.jpg");
                try {
                    Bitmap bmp = BitmapFactory.decodeByteArray(imgData,0, imgData.length);
                    if ( bmp == null ) {
                        Toast.makeText(PgUserModelCamera.this, "照片保存时出错！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    int bw = bmp.getWidth(), bh = bmp.getHeight();
                    // Sets the target width so the longer side of the stored bitmap becomes 500.
                    // For example, a 4000x3000 capture gives targetBw 500 and a scale of 0.125,
                    // which after a 90 degree rotation yields 375x500. A 3000x4000 capture gives
                    // 3000*500/4000 = 375, the same scale of 0.125.
                    int targetBw = 500;
                    if ( bw <= bh ) {
                        targetBw = bmp.getWidth() * 500 / bmp.getHeight();
                    }

                    Matrix matrix = new Matrix();
                    // The scale is computed from the unrotated width. Because it is uniform,
                    // applying it after the rotation gives the same size either way.
                    if (photoDegree != 0 ) matrix.setRotate(photoDegree);
                    float scale = targetBw * 1.0f / bmp.getWidth();
                    matrix.postScale(scale, scale);
                    Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    // The original is recycled because only the scaled copy is used from here on.
                    bmp.recycle();
                    bmp = scaled;

                    String json = PgMain.GetFacePoint(bmp);
                    // A null reply or one shorter than 10 characters is treated as a system error.
                    if (json == null || json.length() < 10 ) {
                        // Each rejection shows a dialog whose button calls PhotoRetake and then
                        // returns. No file is written and the activity stays open.
                        new AlertDialog.Builder(PgUserModelCamera.this).setMessage("系统错误，请重试！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PhotoRetake();
                            }
                        }).show();
                        return;
                    }

                    try {
                        JSONObject jo = new JSONObject(json);
                        // A negative ResultCode means no face was found.
                        if (jo.getInt("ResultCode") < 0){
                            new AlertDialog.Builder(PgUserModelCamera.this).setMessage("图中未找到人脸，可能是光照不均匀，请重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoRetake();
                                }
                            }).show();
                            return;
                        }

                        // Array of [x, y] pairs indexed by point number. Points up to index 47 are
                        // read, so a shorter array throws and lands in the catch below.
                        JSONArray ja = jo.getJSONArray("Points");

                        //必须是正脸
                        JSONArray jawLeft, jawRight;
                        {
                            // Averages points 36 to 41 and 42 to 47 into two eye centres and
                            // measures each one's distance from point 0 and point 16. If either
                            // distance is over 1.4 times the other, the photo is rejected. For
                            // example, 140 against 95 gives a rate of 1.47 and fails, while 110
                            // against 95 gives 1.16 and passes.
                            float xLeftEye = 0, yLeftEye = 0, xRightEye = 0, yRightEye = 0;
                            for (int ii = 36; ii < 42; ii++) {
                                JSONArray jindex = ja.getJSONArray(ii);
                                xLeftEye += jindex.getInt(0);
                                yLeftEye += jindex.getInt(1);
                            }
                            for (int ii = 42; ii < 48; ii++) {
                                JSONArray jindex = ja.getJSONArray(ii);
                                xRightEye += jindex.getInt(0);
                                yRightEye += jindex.getInt(1);
                            }
                            jawLeft = ja.getJSONArray(0);
                            jawRight = ja.getJSONArray(16);
                            double dis1 = Math.sqrt(Math.pow(jawLeft.getInt(0) - xLeftEye / 6, 2) + Math.pow(jawLeft.getInt(1) - yLeftEye / 6, 2));
                            double dis2 = Math.sqrt(Math.pow(jawRight.getInt(0) - xRightEye / 6, 2) + Math.pow(jawRight.getInt(1) - yRightEye / 6, 2));
                            double rate = dis1 / dis2;
                            if (rate > 1.4f || 1.0 / rate > 1.4f) {
                                new AlertDialog.Builder(PgUserModelCamera.this).setMessage("侧脸了，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PhotoRetake();
                                    }
                                }).show();
                                return;
                            }
                        }

                        // region 计算头部姿态角
                        JSONArray jaNose1, jaNose2, jaLeftEye, jaLeftEye2, jaRightEye, jaRightEye2;
                        JSONArray noseTop, noseBottom;

                        jaNose1 = ja.getJSONArray(28);
                        jaNose2 = ja.getJSONArray(29);
                        jaLeftEye = ja.getJSONArray(39);
                        jaRightEye = ja.getJSONArray(42);
                        noseTop = ja.getJSONArray(30);
                        noseBottom = ja.getJSONArray(33);
                        JSONArray jaLeftCheek = ja.getJSONArray(1);
                        JSONArray jaRightCheek = ja.getJSONArray(15);
                        jaLeftEye2 = ja.getJSONArray(36);
                        jaRightEye2 = ja.getJSONArray(45);
                        double angleA3;
                        {
                            // pt1 is the midpoint of points 28 and 29, and pt3 and pt4 are points
                            // 1 and 15.
                            PointF pt1 = new PointF((jaNose1.getInt(0) + jaNose2.getInt(0)) / 2.0f, (jaNose1.getInt(1) + jaNose2.getInt(1)) / 2.0f);

                            PointF pt3 = new PointF(jaLeftCheek.getInt(0), jaLeftCheek.getInt(1));
                            PointF pt4 = new PointF(jaRightCheek.getInt(0), jaRightCheek.getInt(1));


                            PointF pt5 = new PointF(pt4.x - pt3.x, pt4.y - pt3.y);
                            //侧脸判断
                            PointF pt10 = new PointF(pt1.x - pt3.x, pt1.y - pt3.y);
                            //region 以鼻子中间点和左右脸颊的两个点，形成夹角，判断侧脸
                            double angleA1 = AngPoints(pt3,pt4,pt1);
                            double angleA2 =  AngPoints(pt4,pt3,pt1);
                            angleA3 = angleA1 + angleA2;
                            //endregion

                            if ( pt5.x * pt10.y - pt5.y * pt10.x > 0 ) {
                                //偏右
                                angleA3 = -angleA3;
                            }
                        }
                        //endregion

                        //region 抬头和低头的角度判断
                        {
                            //鼻尖到鼻底的向量
                            double[] diff = new double[2];
                            // diff runs from point 33 to point 30, and diff2 from the midpoint of
                            // points 39 and 42 to point 33.
                            diff[0] = noseTop.getInt(0) - noseBottom.getInt(0);
                            diff[1] = noseTop.getInt(1) - noseBottom.getInt(1);

                            //鼻底到双眼内角中点的向量
                            double diff2[] = new double[2];
                            diff2[0] = noseBottom.getInt(0) - (jaLeftEye.getInt(0) + jaRightEye.getInt(0)) / 2.0;
                            diff2[1] = noseBottom.getInt(1) - (jaLeftEye.getInt(1) + jaRightEye.getInt(1)) / 2.0;
                            // noseRatio is a length ratio, not an angle. It divides the length from
                            // point 30 to point 33 by the length from point 33 to the midpoint of
                            // points 39 and 42.
                            double noseRatio =Math.sqrt(diff[0] * diff[0] + diff[1] * diff[1]) / Math.sqrt(diff2[0] * diff2[0] +diff2[1]* diff2[1]);

                            // This is a linear threshold on the ratio and the signed angle. For
                            // example, noseRatio = 0.8 with angleA3 = 0 gives 1.009, which is over
                            // 1.00 and is rejected as head raised.
                            if (1.2615 * noseRatio + 0.0216 * angleA3> 1.00) {
                                new AlertDialog.Builder(PgUserModelCamera.this).setMessage("抬头了，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PhotoRetake();
                                    }
                                }).show();
                                return;
                            }

                            //region 判断头部姿态，低头
                            {
                                // angleA1 is the angle at point 0 between points 16 and 36, and
                                // angleA2 is the angle at point 16 between points 45 and 0.
                                // Example: angleA3 = -40, angle sum 60 and noseRatio 0.7 give
                                // 5.388 + 0.924 - 8.201 = -1.89, so this test passes. The raised
                                // test above gives 0.883 - 0.864 = 0.019, so it passes too.
                                PointF pt1 = new PointF(jawLeft.getInt(0), jawLeft.getInt(1));
                                PointF pt2 = new PointF(jawRight.getInt(0), jawRight.getInt(1));
                                PointF pt3 = new PointF(jaLeftEye2.getInt(0), jaLeftEye2.getInt(1));
                                PointF pt4 = new PointF(jaRightEye2.getInt(0), jaRightEye2.getInt(1));

                                double angleA1 = AngPoints(pt1, pt2, pt3);
                                double angleA2 = AngPoints(pt2, pt4, pt1);

                                // This is the head-lowered test. It combines the signed angle, the
                                // two jaw-to-eye angles and noseRatio with fixed weights against
                                // 0.8373.
                                if (angleA3 * -0.1347 + (angleA1 + angleA2) * 0.0154 - noseRatio * 11.7159 > 0.8373) {
                                    new AlertDialog.Builder(PgUserModelCamera.this).setMessage("低头了，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PhotoRetake();
                                        }
                                    }).show();
                                    return;
                                }
                            }
                            //endregion

                        }
                        //endregion

                        int minX=bmp.getWidth(),minY=bmp.getHeight(),maxX=0,maxY=0;
                        for (int ii = 0; ii < ja.length(); ii++) {
                            JSONArray jindex = ja.getJSONArray(ii);
                            int tempX = jindex.getInt(0);
                            int tempY = jindex.getInt(1);
                            if (tempX < minX) minX = tempX;
                            if (tempY < minY) minY = tempY;
                            if (tempX > maxX) maxX = tempX;
                            if (tempY > maxY) maxY = tempY;
                        }
                        //脸过小
                        if(( maxX - minX < 150  ) || ( maxY - minY < 150  )){
                            new AlertDialog.Builder(PgUserModelCamera.this).setMessage("脸部太小，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoRetake();
                                }
                            }).show();
                            return;
                        }
                        //脸过大
                        if(( minX <50 &&  maxX>325 ) || ( minY <100 &&  maxY>450 )){
                            new AlertDialog.Builder(PgUserModelCamera.this).setMessage("脸部太大，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoRetake();
                                }
                            }).show();
                            return;
                        }
                        //水平方向太靠近画面
                        if( minX <50  || maxX>325  ){
                            new AlertDialog.Builder(PgUserModelCamera.this).setMessage("脸部离左右边框太近，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoRetake();
                                }
                            }).show();
                            return;
                        }
                        //垂直方向太靠近画面
                        if( minY <100 || maxY>450){
                            new AlertDialog.Builder(PgUserModelCamera.this).setMessage("脸部离上下边框太近，请对准提示框重新拍照！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoRetake();
                                }
                            }).show();
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        new AlertDialog.Builder(PgUserModelCamera.this).setMessage("检查图片时出错！").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PhotoRetake();
                            }
                        }).show();
                        return;
                    }


                    if (f.exists()) f.delete();
                    f.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(f);
                    // JPEG at quality 90, written to the cache file.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    result = 1;
                } catch (Exception e) {
                    result = -2;
                    e.printStackTrace();
                }
                //endregion
                if ( camera != null ) {
                    camera.release();
                    camera = null;
                }
                // On success the code becomes 2 for the front camera and 3 otherwise. The caller's
                // own intent is returned with it.
                if ( result > 0 ) {
                    if ( cameraLocation == cameraIds[0] ) result = 2;
                    else result = 3;
                }
                setResult(result, getIntent());
                finish();
            }
        });

        findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a camera is open but its preview is stopped, this tap only restarts the
                // preview and hides the panel, acting as a retake.
                if ( camera != null && isPreview == false ) {
                    // 重新启动预览
                    viewBottom2.setVisibility(View.GONE);
                    camera.startPreview();
                    isPreview = true;
                    return;
                }
                if ( camera == null ) {
                    Toast.makeText(PgUserModelCamera.this, "未启动相机！", Toast.LENGTH_LONG).show();
                    return;
                }
                if ( safeToTakePicture ) {
                    safeToTakePicture = false;
                    // Only the JPEG callback is given, so data holds encoded JPEG bytes. The
                    // preview is stopped and marked off, the panel is shown, the circle is hidden
                    // and the shutter is re-armed.
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera2) {
                            if ( data == null ) {
                                Toast.makeText(PgUserModelCamera.this, "未获得照片！", Toast.LENGTH_LONG).show();
                                return;
                            }
                            imgData = data;
                            viewBottom2.setVisibility(View.VISIBLE);
                            camera2.stopPreview();
                            isPreview = false;
                            imgCircle.setVisibility(View.GONE);
                            safeToTakePicture = true;
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取夹角
     * @param com_point 中心点
     * @param point1 点1
     * @param point2 点2
     * @return 以中心点为顶点的夹角（角度）
     */
    private  double AngPoints(PointF com_point, PointF point1, PointF point2){
        // Uses the law of cosines with the vertex at com_point and returns degrees. For example, a
        // vertex at (0,0) with points at (3,0) and (0,4) has legs 3 and 4 and a far side of 5, so
        // a = (9 + 16 - 25)/24 = 0, giving 90. The cosine is clamped to [-1, 1] against rounding.
        // A near-zero leg makes it NaN or infinite, and the later check replaces the result with
        // 180.
        double x,y,x1,y1,x2,y2;
        double len1;
        //算两点长度
        x1 = com_point.x - point1.x ;
        y1 = com_point.y - point1.y ;
        len1 = Math.sqrt (x1 * x1 + y1 * y1 );
        x2 = com_point.x - point2.x ;
        y2 = com_point.y - point2.y ;
        double len2 = Math.sqrt (x2 * x2 + y2 * y2 );
        x = point1.x - point2.x ;
        y = point1.y - point2.y ;
        double len12 = Math.sqrt (x * x + y * y );
        double a,b; //求夹角
        a = (len1 * len1 + len2 * len2 - len12 * len12)/(2 * len1 * len2 ); //余弦定理
        if(a>1)
            a=1;
        if(a<-1)
            a=-1;
        b = Math.acos(a);
        b =Math.abs( b);
        if(len1*len2<0.0001f){
            b = Math.PI;
        }
        b=b*180/Math.PI;
        return b ;
    }

    /**
     * With no camera, or a preview already marked running, it goes through startCamera. Otherwise
     * it restarts the stopped preview and falls back to reopening the camera if that throws. The
     * panel is hidden in every case.
     */
    private void PhotoRetake() {
        if ( camera == null || isPreview == true ) {
            startCamera();
        } else {
            // 重新启动预览
            try {
                imgCircle.setVisibility(View.VISIBLE);
                camera.startPreview();
                isPreview = true;
            } catch (Exception e) {
                // 重新启动相机
                startCamera();
            }
        }
        viewBottom2.setVisibility(View.GONE);
    }

    /**
     * Registers for whichever of the two sensors the device has, at UI rate, so the tilt check
     * runs only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (magnetometer != null)
                sensorManager.registerListener(MySensor_listener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            if (accelerometer != null)
                sensorManager.registerListener(MySensor_listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        sensorManager.unregisterListener(MySensor_listener);
        super.onPause();
    }

    /**
     * Called from both the tilt listener and the frame handler. The shutter state is recomputed
     * from both flags on each call, so the newest value of either takes effect right away.
     */
    private void setCameraInfo(String strInfo){
        btnCamera.setEnabled(isFaceOK && isSensorOK);
        txtRemark.setText(strInfo);
    }

    /**
     * A later front camera overwrites an earlier one, while the first back camera found is kept.
     * For example, cameras 0 back, 1 front and 2 back give {1, 0}.
     */
    private int[] getAllCameraID() {
        int[] arrCamera = new int[]{ -1, -1 };
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                arrCamera[0] = i;
            } else if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                if ( arrCamera[1] == -1 ) arrCamera[1] = i;
            }
        }
        return arrCamera;
    }
    /**
     * Opens the camera id in cameraLocation, applies the 4:3 sizes, focus and display rotation,
     * and starts the preview on the surface, its frames going to the face checks of
     * GetCameraData. Any failure shows the permission toast and leaves isPreview unchanged.
     */
    private void startCamera(){
        try {
            imgCircle.setVisibility(View.VISIBLE);
            camera = Camera.open(cameraLocation);
            setCameraParameters();
            setCameraDisplayOrientation(this, cameraLocation, camera);
            camera.setPreviewDisplay(mSurfaceView.getHolder());
            // Each open installs a new GetCameraData. The busy flag it checks is shared through
            // the activity field.
            camera.setPreviewCallback(new GetCameraData());
            camera.startPreview();
            isPreview = true;
        } catch (Exception e) {
            Log.e("surfaceCreated", e.toString());
            Toast.makeText(PgUserModelCamera.this, "无法启动相机，可能是权限不足！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the smallest 4:3 preview and picture sizes whose longer side is at least 500, the best
     * focus mode and a central focus area. Any exception is swallowed, so startCamera carries on
     * with the camera's defaults.
     */
    public void setCameraParameters() {
        try {
            if ( camera != null ) {
                // 宽度：height=4：3
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size preSize = findFitPreResolution(parameters);
                parameters.setPreviewSize(preSize.width, preSize.height);

                Camera.Size picSize = findFitPicResolution(parameters);
                parameters.setPictureSize(picSize.width, picSize.height);

                parameters.setFocusMode(getFocusMode(parameters));
                camera.setParameters(parameters);
                setFocusMArea(parameters);
                // The preview is started here as well, before startCamera sets the display
                // surface.
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an exact float ratio of 4/3 and a longer side of at least 500, and keeps the smallest
     * width among matches. For example, 320x240 is skipped and 640x480 beats 1280x960. With no
     * match it returns the first supported size.
     */
    private Camera.Size findFitPreResolution(Camera.Parameters parameters) {
        Camera.Size fitPreSize = null;
        List<Camera.Size> supporSizeList = parameters.getSupportedPreviewSizes();
        for (Camera.Size size: supporSizeList) {
            if ( 1.0f * size.width / size.height == 4f / 3 ) {
                if ( (size.width > size.height ? size.width : size.height) >= 500 ) {
                    if ( fitPreSize == null || fitPreSize.width > size.width )
                        fitPreSize = size;
                }
            }
        }
        if ( fitPreSize == null ) return supporSizeList.get(0);
        return fitPreSize;
    }

    /**
     * Applies the same rule as the preview finder to the supported picture sizes, so the capture
     * keeps the 4:3 framing.
     */
    private Camera.Size findFitPicResolution(Camera.Parameters parameters) {
        Camera.Size fitPicSize = null;
        List<Camera.Size> supportSizeList = parameters.getSupportedPictureSizes();
        for (Camera.Size size: supportSizeList) {
            if ( 1.0f * size.width / size.height == 4f / 3 ) {
                if ( (size.width > size.height ? size.width : size.height) >= 500 ) {
                    if ( fitPicSize == null || fitPicSize.width > size.width )
                        fitPicSize = size;
                }
            }
        }
        if ( fitPicSize == null ) return supportSizeList.get(0);
        return fitPicSize;
    }

    /**
     * Prefers continuous-picture focus, then auto, and otherwise keeps the current mode.
     */
    private String getFocusMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        if ( modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if ( modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) return Camera.Parameters.FOCUS_MODE_AUTO;
        return parameters.getFocusMode();
    }

    private void setFocusMArea(Camera.Parameters parameters) {
        Camera.Size size = parameters.getPreviewSize();
        try {
            List < Camera.Area > areaList = new ArrayList < Camera.Area > ();
            // The focus area is a 40x40 preview-pixel rectangle in the middle, with weight 1000.
            // Camera.Area expects coordinates from -1000 to 1000 with 0 at the centre, so the
            // pixels are scaled by 2000 over the preview size. A rejected area is caught and logged.
            Rect areaRect1 = new Rect(-20 * 2000 / size.width, -20 * 2000 / size.height, 20 * 2000 / size.width, 20 * 2000 / size.height);
            areaList.add(new Camera.Area(areaRect1, 1000));
            parameters.setFocusAreas(areaList);
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e("FocusArea", e.getMessage());
        }
    }


    /**
     * Sets the preview rotation from the sensor orientation and the display rotation, mirroring
     * for the front camera. For example, a front camera at 270 with display rotation 0 gives (360
     * - 270) % 360 = 90, and a back camera at 90 gives (90 - 0 + 360) % 360 = 90. photoDegree
     * keeps the raw sensor orientation.
     */
    private void setCameraDisplayOrientation ( Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        photoDegree = info.orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (photoDegree + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (photoDegree - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public void onBackPressed() {
        // Reports cancel with the same -3 as the cancel button.
        setResult(-3);
        super.onBackPressed();
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // Releases a camera still held when the activity is torn down.
        if ( camera != null) {
            try {
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Busy flag, so at most one frame is analysed at a time and frames that arrive meanwhile are
     * dropped. It is set in onPreviewFrame and cleared by the worker when data or the camera is
     * missing and by the handler on each of its exits.
     */
    boolean IsDealCameraData = false;
    /**
     * Starts a worker for a frame only when no analysis is running and the phone is held upright.
     */
    class GetCameraData implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (IsDealCameraData)
                return;
            else if(!isSensorOK){
                return;
            }
            IsDealCameraData = true;
            DealCameraData_Thread thread = new DealCameraData_Thread(data);
            thread.start();
        }
    }
    /**
     * Waits 100 ms, then converts the NV21 frame to JPEG and then to a bitmap, rotates it by
     * photoDegree, and calls GetFacePoint off the main thread. It sends the reply and the rotated
     * size to the handler.
     */
    class DealCameraData_Thread extends Thread {
        byte[] data;
        private DealCameraData_Thread(byte[] data) {
            this.data = data;
        }
        @Override
        public void run() {
            try {
                sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data == null || camera == null) {
                isFaceOK=false;
                IsDealCameraData = false;
                return;
            }

            // The preview size is read from the camera at this point, after the null check above,
            // because the NV21 data carries no dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width,size.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new  Rect (0, 0, size.width,size.height), 100, stream);
            data = stream.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(data,0, data.length);
            // 旋转图片
            if ( photoDegree != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(photoDegree);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                bmp.recycle();
                bmp = rotated;
            }

//region 人脸位置判断
            {
                String json = PgMain.GetFacePoint(bmp);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("json", json);
                b.putInt("width", bmp.getWidth());
                b.putInt("height", bmp.getHeight());
                msg.setData(b);
                handler.sendMessage(msg);
            }
//endregion
        }
        /**
         * The no-argument Handler binds to the looper of the thread that builds this object. That
         * happens inside onPreviewFrame, which the camera delivers on the thread that opened it,
         * here the main thread, so the view updates in handleMessage run there.
         */
        Handler handler = new Handler() {
            @Override
            public  void handleMessage(Message msg) {
                JSONObject jo;
                String json = msg.getData().getString("json");
                try {
                    jo = new JSONObject(json);
                    // Runs the same checks as the finish button, but a failure sets isFaceOK false
                    // and shows a hint instead of a dialog.
                    if (jo.getInt("ResultCode") < 0){
                        isFaceOK=false;
                        IsDealCameraData = false;
                        setCameraInfo("未找到人脸，可能光照不均匀！");
                        return;
                    }

                    JSONArray ja = jo.getJSONArray("Points");

                    //region 必须是正脸
                    JSONArray jawLeft, jawRight;
                    {
                        float xLeftEye = 0, yLeftEye = 0, xRightEye = 0, yRightEye = 0;
                        for (int ii = 36; ii < 42; ii++) {
                            JSONArray jindex = ja.getJSONArray(ii);
                            xLeftEye += jindex.getInt(0);
                            yLeftEye += jindex.getInt(1);
                        }
                        for (int ii = 42; ii < 48; ii++) {
                            JSONArray jindex = ja.getJSONArray(ii);
                            xRightEye += jindex.getInt(0);
                            yRightEye += jindex.getInt(1);
                        }
                        jawLeft = ja.getJSONArray(0);
                        jawRight = ja.getJSONArray(16);
                        double dis1 = Math.sqrt(Math.pow(jawLeft.getInt(0) - xLeftEye / 6, 2) + Math.pow(jawLeft.getInt(1) - yLeftEye / 6, 2));
                        double dis2 = Math.sqrt(Math.pow(jawRight.getInt(0) - xRightEye / 6, 2) + Math.pow(jawRight.getInt(1) - yRightEye / 6, 2));
                        double rate = dis1 / dis2;
                        if (rate > 1.4f || 1.0 / rate > 1.4f) {
                            isFaceOK=false;
                            setCameraInfo("侧脸了，请对准提示框！");
                            IsDealCameraData = false;
                            return;
                        }
                    }
                    // endregion

                    // region 判断左右旋转角

                    JSONArray jaNose1, jaNose2, jaLeftEye, jaLeftEye2, jaRightEye, jaRightEye2;
                    JSONArray noseTop, noseBottom;

                    jaNose1 = ja.getJSONArray(28);
                    jaNose2 = ja.getJSONArray(29);
                    jaLeftEye = ja.getJSONArray(39);
                    jaRightEye = ja.getJSONArray(42);

                    noseTop = ja.getJSONArray(30);
                    noseBottom = ja.getJSONArray(33);

                    JSONArray jaLeftCheek = ja.getJSONArray(1);
                    JSONArray jaRightCheek = ja.getJSONArray(15);
                    jaLeftEye2 = ja.getJSONArray(36);
                    jaRightEye2 = ja.getJSONArray(45);

                    double angleA3;
                    {
                        PointF pt1 = new PointF((jaNose1.getInt(0) + jaNose2.getInt(0)) / 2.0f, (jaNose1.getInt(1) + jaNose2.getInt(1)) / 2.0f);
                        PointF pt3 = new PointF(jaLeftCheek.getInt(0), jaLeftCheek.getInt(1));
                        PointF pt4 = new PointF(jaRightCheek.getInt(0), jaRightCheek.getInt(1));
                        PointF pt5 = new PointF(pt4.x - pt3.x, pt4.y - pt3.y);
                        //侧脸判断
                        PointF pt10 = new PointF(pt1.x - pt3.x, pt1.y - pt3.y);
                        //region 以鼻子中间点和左右脸颊的两个点，形成夹角，判断侧脸
                        double angleA1 = AngPoints(pt3,pt4,pt1);
                        double angleA2 =  AngPoints(pt4,pt3,pt1);
                        angleA3 = angleA1 + angleA2;
                        //endregion

                        if ( pt5.x * pt10.y - pt5.y * pt10.x > 0 ) {
                            //偏右
                            angleA3 = -angleA3;
                        }

                    }

                    //endregion


                    //region 抬头和低头的角度判断
                    {
                        //鼻尖到鼻底的向量
                        double[] diff = new double[2];
                        diff[0] = noseTop.getInt(0) - noseBottom.getInt(0);
                        diff[1] = noseTop.getInt(1) - noseBottom.getInt(1);

                        //鼻底到双眼内角中点的向量
                        double diff2[] = new double[2];
                        diff2[0] = noseBottom.getInt(0) - (jaLeftEye.getInt(0) + jaRightEye.getInt(0)) / 2.0;
                        diff2[1] = noseBottom.getInt(1) - (jaLeftEye.getInt(1) + jaRightEye.getInt(1)) / 2.0;
                        double noseRatio =Math.sqrt(diff[0] * diff[0] + diff[1] * diff[1]) / Math.sqrt(diff2[0] * diff2[0] +diff2[1]* diff2[1]);

                        if (1.2615 * noseRatio + 0.0216 * angleA3> 1.00) {
                            isFaceOK=false;
                            setCameraInfo("抬头了，请对准提示框！");
                            IsDealCameraData = false;
                            return;
                        }

                        //region 判断头部姿态，低头
                        {
                            PointF pt1 = new PointF(jawLeft.getInt(0), jawLeft.getInt(1));
                            PointF pt2 = new PointF(jawRight.getInt(0), jawRight.getInt(1));
                            PointF pt3 = new PointF(jaLeftEye2.getInt(0), jaLeftEye2.getInt(1));
                            PointF pt4 = new PointF(jaRightEye2.getInt(0), jaRightEye2.getInt(1));

                            double angleA1 = AngPoints(pt1, pt2, pt3);
                            double angleA2 = AngPoints(pt2, pt4, pt1);

                            if (angleA3 * -0.1347 + (angleA1 + angleA2) * 0.0154 - noseRatio * 11.7159 > 0.8373) {
                                isFaceOK=false;
                                setCameraInfo("低头了，请对准提示框！");
                                IsDealCameraData = false;
                                return;
                            }
                        }
                        //endregion

                    }
                    //endregion

                    int minX=10000,minY=10000,maxX=0,maxY=0;
                    for (int ii = 0; ii < ja.length(); ii++) {
                        JSONArray jindex = ja.getJSONArray(ii);
                        int tempX = jindex.getInt(0);
                        int tempY = jindex.getInt(1);
                        if (tempX < minX) minX = tempX;
                        if (tempY < minY) minY = tempY;
                        if (tempX > maxX) maxX = tempX;
                        if (tempY > maxY) maxY = tempY;
                    }
                    // Limits here scale with the frame size. For a 480x640 frame, a face narrower
                    // or shorter than 192 is too small, the side margin is 48 (minX < 48 or maxX >
                    // 432), and the top and bottom margin is 96 (minY < 96 or maxY > 544).
                    int Width = msg.getData().getInt("width");
                    int Height = msg.getData().getInt("height");
                    //脸过小
                    if(( maxX - minX < Width*0.4  ) || ( maxY - minY < Width*0.4  )){
                        isFaceOK=false;
                        setCameraInfo("脸部太小，请对准提示框！");
                        IsDealCameraData = false;
                        return;
                    }
                    //脸过大
                    if(( minX <Width*0.1 &&  maxX>Width - Width*0.1 ) || ( minY <Width*0.2 &&  maxY>Height - Width*0.2 )){
                        isFaceOK=false;
                        setCameraInfo("脸部太大，请对准提示框！");
                        IsDealCameraData = false;
                        return;
                    }
                    //水平方向太靠近画面
                    if( minX <Width*0.1  || maxX>Width - Width*0.1  ){
                        isFaceOK=false;
                        setCameraInfo("脸部偏离，请对准提示框！");
                        IsDealCameraData = false;
                        return;
                    }
                    //垂直方向太靠近画面
                    if( minY <Width*0.2 || maxY>Height - Width*0.2){
                        isFaceOK=false;
                        setCameraInfo("脸部偏离，请对准提示框！");
                        IsDealCameraData = false;
                        return;
                    }
                    // Reached only when every check passes, which re-enables the shutter if the
                    // tilt is also fine.
                    isFaceOK=true;
                    setCameraInfo( "姿态良好，请点击拍照！");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                IsDealCameraData = false;
            }
        };
    }
}
