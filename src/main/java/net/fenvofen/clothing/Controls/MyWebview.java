/*
 * A WebView subclass that only forwards the constructor used for XML inflation, so it can be named
 * in layouts.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebview extends WebView {

    public MyWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
