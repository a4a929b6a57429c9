/*
 * Subclasses the com.tencent.smtt WebView so that every constructor passes the caller's context
 * through wrapContext before reaching the superclass.
 */
package com.baijiayun.brtm;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class ConfigContextWebView extends WebView {
    public ConfigContextWebView(Context context) {
        super(wrapContext(context));
    }

    public ConfigContextWebView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
    }

    public ConfigContextWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(wrapContext(context), attrs, defStyleAttr);
    }

    public ConfigContextWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(wrapContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    public static Context wrapContext(Context context) {
        // Builds a new Context through createConfigurationContext with an empty Configuration; the
        // WebView gets this derived context, not the one passed in.
        return context.createConfigurationContext(new Configuration());
    }
}
