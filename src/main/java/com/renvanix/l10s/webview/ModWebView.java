/*
 * Wraps a WebView with back, forward and reload buttons in a layout that contains them and starts
 * hidden. init must run once the children exist: it finds the views, wires the buttons, sets up
 * the WebView with JavaScript and a ModWebViewClient, and hides the layout. startLoad shows the
 * layout, clears cache and history, and loads a URL. Each clear sets rootPage, so the client drops
 * the first page from history when it finishes and back stays disabled there. After every finished
 * page the buttons are greyed out and made unclickable to match the WebView's history.
 */
package com.renvanix.l10s.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvanix.l10s.R;
import com.renvanix.l10s.common.Logger;

public class ModWebView extends LinearLayout {
    private Context context;
    private String TAG = this.getClass().getSimpleName();
    private WebView webview;
    private ImageView button_back;
    private ImageView button_forward;
    private ImageView button_reload;
    private RelativeLayout bottom_bar;
    /**
     * True from a clear until the next page finishes; while it is true, canGoBack reports false.
     */
    private boolean rootPage = false;
    private ModWebViewClient.OnJumpListener onJumpListener = null;
    /**
     * One-shot URL for the reload button, set by setNextUrl and cleared once loaded.
     */
    private String next_url = null;

    /**
     * Custom WebView
     * @param context
     * @param attrs
     */
    public ModWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Custom WebView の初期処理
     * @param onJumpListener. jump listener
     */
    public void init(ModWebViewClient.OnJumpListener onJumpListener) {
        // Stored before init() because initWebView passes it to the client; calling init() alone
        // leaves the client without a listener, so menu links then load in the WebView instead of
        // jumping.
        this.onJumpListener = onJumpListener;
        init();
    }

    /**
     * Custom WebView の初期処理
     */
    public void init() {
        // Order matters: find fills the view fields that setListener and initWebView use.
        find();
        setListener();
        // Creates a ModWebViewClient, whose constructor needs the context to be an Activity
        // holding the loading view.
        initWebView();
        setVisibility(View.GONE);
    }

    private void find() {
        webview = findViewById(R.id.webview);
        button_back = findViewById(R.id.button_left);
        button_forward = findViewById(R.id.button_right);
        button_reload = findViewById(R.id.button_reload);
        bottom_bar = findViewById(R.id.bottom_bar);
    }

    /**
     * The bottom bar gets an empty click handler so it consumes taps instead of passing them to
     * the views beneath it.
     */
    private void setListener() {
        // タッチを無視するlistener set
        bottom_bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 無視
            }
        });
        button_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoBack()) {
                    webview.goBack();
                }
            }
        });
        button_forward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoForward()) {
                    webview.goForward();
                }
            }
        });
        button_reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // リロード
                if (TextUtils.isEmpty(next_url)) {
                    // next urlが空の場合は 現在のurlを読み込む
                    webview.reload();
                } else {
                    // next urlが指定されている場合は next urlに遷移する
                    webview.loadUrl(next_url);
                    // next urlは破棄
                    next_url = null;
                }
            }
        });
    }

    public void show() {
        // Only clears the page and history; unlike startLoad and stopLoad it leaves visibility
        // unchanged.
        clearWebView();
    }

    public void stopLoad() {
        clearWebView();
        setVisibility(View.GONE);
    }

    private void clearWebView() {
        webview.stopLoading();

        // rootページに設定(戻るボタンは最初のページで非活性にするため)
        rootPage = true;
        // キャッシュの破棄
        webview.clearCache(true);
        // 表示のクリア
        webview.clearView();
        // 履歴の破棄
        webview.clearHistory();

        // Run after the history is cleared so both buttons grey out at once.
        setBackAndForwardButtonEnabled();
    }

    /**
     * WebViewの初期処理
     */
    private void initWebView() {

        if (webview == null) {
            return;
        }

        // 表示・履歴クリア
        clearWebView();

        // スクロールバーをコンテンツ内に重ねて表示
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // WebChromeClient を設定
        webview.setWebChromeClient(new WebChromeClient());

        // JavaScript を有効にする。
        webview.getSettings().setJavaScriptEnabled(true);

        // 縦のフェーディングエッジ無効
        webview.setVerticalFadingEdgeEnabled(false);
        // 横のフェーディングエッジ無効
        webview.setHorizontalFadingEdgeEnabled(false);

        // 背景の設定
        webview.setBackgroundColor(Color.TRANSPARENT);

        //カスタマイズした WebViewClientを設定
        ModWebViewClient webviewClient = new ModWebViewClient(context) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d(TAG, "onPageFinished() url = " + url);

                // The first page after a clear is the root: its history entry is dropped so back
                // is disabled there, and rootPage is reset so later pages keep their history.
                if (rootPage) {
                    // 戻るが非活性になるように、一番最初の履歴は破棄
                    webview.clearHistory();
                    rootPage = false;
                }

                setBackAndForwardButtonEnabled();
            }
        };
        webviewClient.setOnJumpListener(onJumpListener);
        webview.setWebViewClient(webviewClient);

        setBackAndForwardButtonEnabled();
    }

    /**
     * 「←戻る」「進む→」ボタンを制御する。
     */
    public void setBackAndForwardButtonEnabled() {
        if (button_back == null || button_forward == null) {
            // ボタンの見た目だけ制御しているので、必須ではない。
            return;
        }
        // A button is greyed out and unclickable only when the WebView has no history in that
        // direction.
        setGrayOut(button_back, !webview.canGoBack());
        setGrayOut(button_forward, !webview.canGoForward());

        // タッチ禁止も設定する
        button_back.setClickable(webview.canGoBack());
        button_forward.setClickable(webview.canGoForward());
    }

    private void setGrayOut(ImageView imageview, boolean isGrayOut) {
        // Clickable is the inverse of greyed out; e.g. isGrayOut true gives a grey tint and
        // refuses clicks.
        setGrayOut(imageview, isGrayOut, !isGrayOut);
    }

    private void setGrayOut(ImageView imageview, boolean isGrayOut, boolean isClickable) {

        imageview.setClickable(isClickable);

        if (isGrayOut) {
            // SRC_IN paints the icon's opaque pixels gray and keeps its shape.
            imageview.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        } else {
            imageview.setColorFilter(null);
        }
    }

    /**
     * 「←戻る」ボタンの制御
     * 最初のurlの場合は、falseを返す。
     */
    public boolean canGoBack() {
        // rootPage is checked first, so back is refused between a clear and the first finished
        // page even if the WebView still reports history.
        if (rootPage) {
            return false;
        } else if (webview == null) {
            return false;
        } else {
            return webview.canGoBack();
        }
    }

    /**
     * 「←戻る」ボタン押下処理
     */
    public void goBack() {
        if (webview == null) {
            return;
        }
        // Goes back without checking history; canGoBack above reports whether there is any.
        webview.goBack();
    }

    /**
     * load
     * @param url
     */
    public void startLoad(String url){
        if (webview == null){
            return;
        }

        // Shows the view, then clears it, which sets rootPage, then loads, so this URL becomes the
        // root page with no back history.
        Logger.i(TAG, "startLoad() url = " + url);

        // 表示
        setVisibility(View.VISIBLE);
        //クリアする
        clearWebView();
        //読み込み
        webview.loadUrl(url);
    }

    /**
     * 遷移先がわかっているボタン url
     *
     * @param next_url url
     */
    public void setNextUrl(String next_url) {
        // Used by the next reload tap, which loads it once instead of reloading the current page;
        // null or empty means a plain reload.
        this.next_url = next_url;
    }
}
