/*
 * A callback that receives a loaded bitmap. Singleton's image loaders call it once per request on
 * the main thread.
 */
package net.fenvofen.clothing.Controls;

import android.graphics.Bitmap;

//下载的图片，出错时为null
public interface CallBackImage {
    void getImage(Bitmap bmp);
}
