/*
 * Holds app-wide static state set by Init, plus the helpers built on it. Init has to run first: it
 * fills in screen metrics, the cache path, the base URL, the version and the two install IDs, then
 * loads UserInfo. Every server call builds its URL with getApiUrl, which appends the identity
 * parameters, and fetches through request, which returns null on any failure. The async variants
 * run on a shared cached thread pool and post their results to the main looper.
 */
package net.fenvofen.clothing;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局数据与工具：屏幕尺寸、缓存目录、服务器地址，以及访问服务器接口的方法。
 * 异步方法的回调都在UI线程执行；出错时字符串回调得到""，图片回调得到null。
 */
public class Singleton {

    /**
     * Used later for prefs and assets. UpdateInit treats null here as a sign that Init has not run
     * in this process.
     */
    public static Context ctx;//主界面PgMain
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static float ScreenDpScale;
    public static String CachePath;//缓存目录，以"/"结尾
    public static String BaseUrl;//服务器地址，以"/"结尾：系统属性 clothing.base_url，没有时取设置 R.string.base_url
    public static int VersionCode;
    public static String SN = "";//本机安装的标识
    public static String Token = "";//登录时交给服务器的标识
    public static int IsLook = 0;//是否同意了隐私政策

    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, so concurrent
     * image loads do not wait behind each other.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    //启动时初始化
    public static void Init(Context c) {
        ctx = c;
        measure(c);
        CachePath = c.getCacheDir().getAbsolutePath() + "/";
        BaseUrl = System.getProperty("clothing.base_url", c.getString(R.string.base_url));
        try {
            // If the package lookup fails, VersionCode keeps its value, initially 0, and that
            // value is sent in every API URL.
            VersionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Both IDs live in the same prefs file as UserInfo. The first run creates and stores them,
        // and later runs read them back.
        SN = installID(sp, "User-SN");
        Token = installID(sp, "User-Token");
        // This has to follow the ctx assignment, because LoadInstonce reads prefs through
        // Singleton.ctx.
        UserInfo.LoadInstonce();
    }

    //全屏后重新取屏幕尺寸；程序被系统回收后从其它界面恢复时重新初始化
    public static void UpdateInit(Activity a) {
        // Init runs again only when ctx has been lost. measure then runs again with this activity
        // to get the full-screen size.
        if (ctx == null) Init(a);
        measure(a);
    }

    //同意隐私政策后初始化分享
    public static void InitSDK(Context c) {
        com.umeng.socialize.UMShareAPI.get(c);
    }

    private static void measure(Context c) {
        DisplayMetrics dm = new DisplayMetrics();
        // An activity gives the real display metrics, which include the system bars. Other
        // contexts get the resource metrics, which can be smaller.
        if (c instanceof Activity) ((Activity) c).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        else dm = c.getResources().getDisplayMetrics();
        ScreenWidth = dm.widthPixels;
        ScreenHeight = dm.heightPixels;
        ScreenDpScale = dm.density;
    }

    private static String installID(SharedPreferences sp, String key) {
        String id = sp.getString(key, "");
        if (id.length() == 0) {
            // A new random UUID with the dashes removed, 32 hex characters. It is stored with
            // apply, so the write happens in the background.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).apply();
        }
        return id;
    }

    //用户操作日志
    public static void AddUserLog(String msg) {
        AddUserLog(msg, false);
    }

    public static void AddUserLog(String msg, boolean important) {
        try {
            // Fire-and-forget: the message is URL-encoded, important is sent as 1 or 0, and any
            // failure is ignored.
            getApiByAsyn("API_User.ashx", "UserLog=yes&Log=" + URLEncoder.encode(msg, "UTF-8") + "&Important=" + (important ? 1 : 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int dpTopx(int dp) {
        // Rounds to the nearest pixel. With density 2.75, 10 dp gives 27.5, which becomes 28.
        return Math.round(dp * ScreenDpScale);
    }

    //单位是dp；宽为0时占满，高为0时自适应，负数（MATCH_PARENT、WRAP_CONTENT）原样使用
    public static LinearLayout.LayoutParams getLayoutParams(int w, int h, int left, int top, int right, int bottom) {
        // Example at density 2: arguments (0, 40, 8, 0, 8, 0) give width MATCH_PARENT, height 80
        // px, and left and right margins of 16 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                w == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : w < 0 ? w : dpTopx(w),
                h == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : h < 0 ? h : dpTopx(h));
        lp.setMargins(dpTopx(left), dpTopx(top), dpTopx(right), dpTopx(bottom));
        return lp;
    }

    //边距动画：side 1 左边距，3 右边距；margin 为最终的像素值
    public static void startTranslateAnimation(final View v, final int side, int margin, int duration) {
        // The view must already have MarginLayoutParams, or this cast throws. The same params
        // object is changed and set again on each frame so that the view is laid out again.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Any side other than 1 animates the right margin.
        ValueAnimator animator = ValueAnimator.ofInt(side == 1 ? lp.leftMargin : lp.rightMargin, margin);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (side == 1) lp.leftMargin = (Integer) animation.getAnimatedValue();
                else lp.rightMargin = (Integer) animation.getAnimatedValue();
                v.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    //--------------------------------------服务器接口------------------------------------

    public static String getApiUrl(String file, String params) {
        // Example: file A.ashx with params x=1 gives BaseUrl +
        // A.ashx?x=1&UserID=..&Token=..&Platform=1&VersionCode=..&SN=... With empty params the URL
        // starts directly at ?UserID=.
        return BaseUrl + file + "?" + (params.length() > 0 ? params + "&" : "") + "UserID=" + UserInfo.UserID
                + "&Token=" + Token + "&Platform=1&VersionCode=" + VersionCode + "&SN=" + SN;
    }

    //访问接口，body不为null时POST；出错返回null
    private static byte[] request(String url, byte[] body, int timeout) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(false);
            // The timeout applies to the connect step and to each read, so a slow stream can take
            // longer than timeout overall.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            // A non-200 status returns null, just like a network error, so callers cannot tell the
            // two apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) bos.write(buffer, 0, len);
            is.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(byte[] data) {
        // Turns a failed request into an empty string, which is how string callbacks learn about
        // errors.
        return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void runOnUi(Runnable r) {
        // Posting to the main looper makes each callback run on the UI thread, whichever pool
        // thread did the work.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void callBack(final CallBackString cb, final String s) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                cb.getString(s);
            }
        });
    }

    public static void downloadStringByApi(String file, String params, CallBackString cb) {
        downloadStringByApi(file, params, 0, 10000, cb);
    }

    public static void downloadStringByApi(String file, String params, int delay, CallBackString cb) {
        downloadStringByApi(file, params, delay, 10000, cb);
    }

    //delay：请求前等待的毫秒数，timeout：超时毫秒数
    public static void downloadStringByApi(final String file, final String params, final int delay, final int timeout, final CallBackString cb) {
        // The URL is built on the calling thread, so it uses the UserID and Token current when the
        // method is called.
        final String url = getApiUrl(file, params);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay is spent on the pool thread. An interrupt only cuts the wait
                    // short, and the request still runs.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                callBack(cb, text(request(url, null, timeout)));
            }
        });
    }

    //同步，只在线程中调用
    public static String getApiResult(String file, String params) {
        // Blocks until the reply arrives or the 10 s timeout passes. On the main thread, Android
        // rejects network calls.
        return text(request(getApiUrl(file, params), null, 10000));
    }

    public static byte[] getApiData(String file, String params) {
        return request(getApiUrl(file, params), null, 10000);
    }

    public static String postDataToNet(String file, String params, byte[] data) {
        // Sends data as a raw POST body with a 20 s timeout and returns "" on failure.
        return text(request(getApiUrl(file, params), data, 20000));
    }

    //不需要结果的请求
    public static void getApiByAsyn(String file, String params) {
        final String url = getApiUrl(file, params);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                request(url, null, 10000);
            }
        });
    }

    public static void uploadImageToApi(String file, String params, final byte[] data, final CallBackString cb) {
        final String url = getApiUrl(file, params);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                callBack(cb, text(request(url, data, 20000)));
            }
        });
    }

    //--------------------------------------图片------------------------------------

    public static void downloadImage(String path, String folder, CallBackImage cb) {
        loadImage(path, folder, true, cb);
    }

    public static void downloadImageWithNoCache(String path, String folder, CallBackImage cb) {
        loadImage(path, folder, false, cb);
    }

    //图片缓存为 CachePath + 分类小写 + "_" + 路径；路径为http开头时直接下载
    private static void loadImage(final String path, final String folder, final boolean useCache, final CallBackImage cb) {
        // Slashes in the path are flattened: folder Clothes with path a/b.jpg gives CachePath +
        // clothes_a_b.jpg.
        final File cache = new File(CachePath + folder.toLowerCase() + "_" + path.replace("/", "_"));
        // Paths that do not start with http go through the download API, using the folder as the
        // parameter name, for example Clothes=a/b.jpg.
        final String url = path.startsWith("http") ? path : getApiUrl("API_Download.ashx", folder + "=" + path);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                // An empty path skips all I/O and delivers null.
                if (path.length() > 0) {
                    // A cached file that fails to decode falls through to a new download.
                    if (useCache && cache.isFile()) bmp = BitmapFactory.decodeFile(cache.getAbsolutePath());
                    if (bmp == null) {
                        byte[] data = request(url, null, 10000);
                        if (data != null) {
                            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // Bytes are written only when they decode to a bitmap, so undecodable
                            // replies never reach the cache. With useCache false, nothing is read
                            // from or written to the cache.
                            if (bmp != null && useCache) {
                                try {
                                    FileOutputStream fos = new FileOutputStream(cache);
                                    fos.write(data);
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                final Bitmap result = bmp;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs once per call. It gets null for an empty path, a
                        // network failure or data that does not decode.
                        cb.getImage(result);
                    }
                });
            }
        });
    }

    private static void showImage(final ImageView v, String path, String folder) {
        downloadImage(path, folder, new CallBackImage() {
            @Override
            public void getImage(Bitmap bmp) {
                // On failure the view keeps whatever image it already showed.
                if (bmp != null) v.setImageBitmap(bmp);
            }
        });
    }

    public static void ShowClothesImageThread(ImageView v, String path) {
        showImage(v, path, "Clothes");
    }

    public static void ShowModelImageThread(ImageView v, String path) {
        showImage(v, path, "Model");
    }

    public static void ShowClothesSceneImageThread(ImageView v, String path) {
        showImage(v, path, "ClothesScene");
    }

    public static void ShowHeadImageThread(ImageView v, String path) {
        showImage(v, path, "Head");
    }

    public static BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Returns new options each time, asking for 32-bit ARGB decoding.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    public static Bitmap getImageFromAssetsFile(String fileName) {
        try {
            // This reads through ctx, so Init must have run. A missing asset or a decode failure
            // returns null.
            InputStream is = ctx.getAssets().open(fileName);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    //--------------------------------------用户------------------------------------

    public static String getPhoneModel() {
        try {
            // Encoded so the model name can go straight into a URL query. If encoding fails, it
            // returns "".
            return URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    //VIP有效期（yyyyMMdd）不早于今天
    public static boolean IsVIP() {
        // This works because yyyyMMdd numbers grow in calendar order. An end day equal to today
        // still counts as VIP, and 0 is always below today.
        return UserInfo.VIPEndTime >= Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    //从服务器刷新登录用户的资料，网络出错时保留原来的资料
    public static void RefreshUserInfo() {
        // Does nothing when logged out.
        if (UserInfo.UserID <= 0) return;
        downloadStringByApi("API_User.ashx", "UserInfo=yes", new CallBackString() {
            @Override
            public void getString(String result) {
                try {
                    // The reply is applied only when it names the current UserID. An error reply
                    // such as "" fails to parse and is caught, and a reply for a different user is
                    // skipped, so local data stays as it was.
                    if (new JSONObject(result).getInt("UserID") == UserInfo.UserID) UserInfo.setValueFromJson(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
