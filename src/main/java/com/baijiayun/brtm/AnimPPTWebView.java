/*
 * Hosts the animated slides page and acts as a two-way JSON bridge to it. The page calls send
 * through the "bridge" JavaScript interface; each message is posted to the UI thread and handed to
 * the presenter's onJSCallBack. Outgoing commands are JSON objects with a "name" field, passed
 * into the page by calling bridge.receive. Until onClassRoomConnect runs, callJS keeps commands in
 * pendingJs and replays them in order on connect. setCurrentPageAndStep stores the position that
 * sendGotoPage uses to keep the step when the page is unchanged.
 */
package com.baijiayun.brtm;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimPPTWebView extends ConfigContextWebView implements BRTMAnimatedPPTContract.View {

    /**
     * Commands issued before the room connects, in call order. onClassRoomConnect flushes and
     * clears them.
     */
    private List<String> pendingJs = new ArrayList<>();
    /**
     * Set only by onClassRoomConnect and never set back to false here.
     */
    private boolean connected;
    /**
     * currentPage and currentStep are written by setCurrentPageAndStep and read only by
     * sendGotoPage.
     */
    private int currentPage;
    private int currentStep;
    private AnimatedPPTPresenter controller;

    public AnimPPTWebView(Context context) {
        this(context, null);
    }

    public AnimPPTWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimPPTWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }


    /**
     * 初始化WebView
     */
    private void initWebView() {
        getSettings().setJavaScriptEnabled(true);//和js交互
        // Exposes this object to page scripts as "bridge". Of its methods, only send carries
        // @JavascriptInterface.
        addJavascriptInterface(this, "bridge");//通道
        //隐藏右侧的滚动条
        setVerticalScrollBarEnabled(false);

        getSettings().setDomStorageEnabled(true);
        // 8 MiB app cache, stored in the application's cache directory.
        getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        // Fixed at 100%, so the system font scale does not resize text in the slides.
        getSettings().setTextZoom(100);
        String appCachePath = getContext().getApplicationContext().getCacheDir().getAbsolutePath();
        getSettings().setAppCachePath(appCachePath);
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        // Lets slide audio and video start without a user tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Fully transparent, so only the page content covers what is behind the view.
        setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load http resources.
            getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
                                        String capture) {
                super.openFileChooser(valueCallback, acceptType, capture);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

        });


        setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Non-http(s) schemes are handed to the system as a browsable VIEW intent instead
                // of loading in the page. The component and selector are cleared so the intent
                // can't be aimed at one specific app component. A link that no app handles is
                // dropped.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        BRTMLogger.e("no app for " + url);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView webView,
                                      String url,
                                      Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView,
                                       String url) {
                super.onPageFinished(webView, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedSslError(WebView webView,
                                           SslErrorHandler sslErrorHandler,
                                           SslError sslError) {
                // Any certificate error cancels the load; the load does not proceed.
                sslErrorHandler.cancel();
            }


            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }
        });

    }

    public void setController(AnimatedPPTPresenter controller) {
        this.controller = controller;
    }


    @JavascriptInterface
    public void send(final String message) {
        // JavaScript interface calls arrive off the UI thread, so the message is posted to it
        // before it reaches the presenter.
        post(() -> {

            // Messages that arrive after destroy has cleared the controller are dropped.
            if (!TextUtils.isEmpty(message) && controller != null)
                controller.onJSCallBack(message);
        });

    }

    @Override
    public void callJS(String json) {
        // Before connect the raw string is queued unparsed. It is checked only when sent, so
        // malformed JSON is logged and dropped at that point.
        if (!connected) {
            pendingJs.add(json);
        } else {
            try {
                BRTMLogger.e("callJs " + json);
                // Parsing and reprinting the JSON makes the text passed to bridge.receive an
                // object literal rather than a quoted string.
                loadUrl("javascript:bridge.receive(" + new JSONObject(json) + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClassRoomConnect() {
        // Set before the replay, so each callJS in the loop sends at once instead of adding to the
        // list being iterated. Appending while iterating would throw
        // ConcurrentModificationException.
        this.connected = true;
        for (String json : pendingJs) {
            callJS(json);
        }
        pendingJs.clear();
    }


    public void setCurrentPageAndStep(int currentPage, int currentStep) {
        this.currentPage = currentPage;
        this.currentStep = currentStep;
    }


    public void sendGotoPage(String docId, int page) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "goto_page");
            object.put("doc_id", docId);
            object.put("page", page);
            // Keeps the stored step only for the same page. For example, with page 4 at step 2,
            // goto 4 sends step 2, while goto 5 sends step 0.
            if (page == this.currentPage) {
                object.put("step", this.currentStep);
            } else {
                object.put("step", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS(object.toString());
    }

    /**
     * 这里是向web发送 下一页命令
     */
    public void sendNextPage() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "next_page");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS(object.toString());
    }


    /**
     * 这里是向web发送 上一页命令
     */
    public void sendPrevPage() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "prev_page");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS(object.toString());
    }


    public void sendNextStep() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "next_step");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS(object.toString());
    }

    public void sendPrevStep() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "prev_step");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS(object.toString());
    }


    public void sendSizeChange() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "size_change");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS(object.toString());
    }

    @Override
    public void destroy() {
        super.destroy();
        // Clearing the controller makes any send message still posted to the queue find null and
        // be dropped.
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }
}
