package com.renvanix.l10s.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvanix.l10s.R;

import java.util.HashMap;

public class ModWebViewClient extends WebViewClient {
    public enum JUMPTO {
        L10S,
        QUAKE,
        TSUNAMI,
        /**
         * Has no jumpMap entry, so no URL maps to it here.
         */
        CHISHO,
        KUNREN,
        COLUMN,
        PROFILE,
        ABOUT,
        INFO,
        /**
         * Not a jumpMap value; only checkProfileKunren returns it.
         */
        PROFILE_KUNREN
    };
    private Context context;
    private ProgressBar loading;
    private OnJumpListener onJumpListener;
    private Handler handler = null;

    private final static String KUNREN = "kunren";
    private final static String SEPARATOR = "#";
    /**
     * Keys are URL prefixes, and none is a prefix of another, so at most one key matches and
     * HashMap's unordered iteration does not change the result.
     */
    private final static HashMap<String, JUMPTO> jumpMap = new HashMap<String, JUMPTO>();

    static {
        jumpMap.put("l10s://Last10sec", JUMPTO.L10S);
        jumpMap.put("l10s://Quake", JUMPTO.QUAKE);
        jumpMap.put("l10s://Tsunami", JUMPTO.TSUNAMI);
        jumpMap.put("l10s://Kunren", JUMPTO.KUNREN);
        jumpMap.put("l10s://Column", JUMPTO.COLUMN);
        jumpMap.put("l10s://Profile", JUMPTO.PROFILE);
        jumpMap.put("l10s://About", JUMPTO.ABOUT);
        jumpMap.put("l10s://Info", JUMPTO.INFO);
    }

    public interface OnJumpListener {
        public void onJump(JUMPTO jumpTo);
    }

    public ModWebViewClient(Context context) {
        this.context = context;
        // The cast needs an Activity context whose layout holds the progress bar, which stays
        // hidden until a page starts.
        this.loading = ((Activity) context).findViewById(R.id.loading);
        this.loading.setVisibility(View.GONE);
        // Bound to the looper of the thread that constructs the client; jump posts its callbacks
        // here.
        handler = new Handler();
    }

    public void setOnJumpListener(OnJumpListener listener) {
        this.onJumpListener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // WebViewページの読み込み開始(読み込み中プログレスを表示)
        this.loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // WebViewページの読み込み終了(読み込み中プログレスを消す)
        this.loading.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // WebViewページの読み込みエラー(読み込み中プログレスを消す)
        this.loading.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        /**
         * メニュー
         */
        JUMPTO jumpTo = checkMenu(url);
        // メニューに該当する場合は jump する
        if (null != jumpTo) {
            // PROFILE の場合は kunren 指定の有無を確認する
            if (jumpTo == JUMPTO.PROFILE) {
               jumpTo = checkProfileKunren(url);
            }

            // true stops the WebView from loading the menu URL; false, when no listener is set,
            // lets it load.
            return jump(jumpTo);
        }


        /** 外部アプリで開く */

        // 音楽や動画を再生させたい
        else if ( url.startsWith("opensafari") )
        {
            final String httpUrl = url.replaceAll("opensafari", "http");

            // Tested on the original URL, so a.mp3?x=1 does not end with .mp3 and falls to the
            // plain link branch.
            if ( url.endsWith(".mp3") ) { //音声
                // audioにマッチするアプリ
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The audio wildcard type lets the system offer audio players for the http URL.
                intent.setDataAndType(Uri.parse(httpUrl), "audio/*");
                // With no app for the type the link is dropped, as for the app scheme below.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else if ( url.endsWith(".mp4") || url.endsWith(".m4v") || url.endsWith(".3gp") ) {
                // videoにマッチするアプリ
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(httpUrl), "video/*");
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else {
                // Sent with no type, so any app that handles http links may open it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
                context.startActivity(intent);
                return true;
            }
        }


        /** weathernewsアプリ起動用スキームを処理する */

        else if (url.startsWith("renvanix")) {
            // Any failure, including no app for the scheme, is swallowed and true is still
            // returned, so the WebView does not load a renvanix URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                return true;
            }

            return true;
        } else {
            // 通常リンク
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * jump
     * @param jumpTo 遷移先
     * @return true:リスナーに通知した場合 false:リスナー未設定の場合
     */
    private boolean jump(final JUMPTO jumpTo) {

        // Without a listener the jump is not consumed, and the caller lets the WebView load the
        // URL.
        if (null == onJumpListener) return false;

        // Posting defers onJump until after shouldOverrideUrlLoading has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onJumpListener.onJump(jumpTo);
            }
        });
        return true;
    }
    /**
     * メニューをチェック
     * @param url
     * @return 該当するメニューの JUMPTO、該当しない場合は null
     */
    private JUMPTO checkMenu(final String url) {

        // A null or empty URL matches no menu.
        if (null == url || "".equals(url)) return null;

        for (String key : jumpMap.keySet()) {
            if (url.startsWith(key)) {
                return jumpMap.get(key);
            }
        }

        return null;
    }

    private JUMPTO checkProfileKunren(final String url) {

        // A URL with no # is a plain profile jump.
        if (-1 == url.indexOf(SEPARATOR)) {
            return JUMPTO.PROFILE;
        }

        String[] split = url.split(SEPARATOR);
        if (null == split || split.length<2) {
            return JUMPTO.PROFILE;
        }
        // Only the exact text kunren after the first # selects PROFILE_KUNREN; #kunren#x still
        // does, while #Kunren stays PROFILE.
        if (split[1].equals(KUNREN)) {
            return JUMPTO.PROFILE_KUNREN;
        } else {
            return JUMPTO.PROFILE;
        }
    }
}
