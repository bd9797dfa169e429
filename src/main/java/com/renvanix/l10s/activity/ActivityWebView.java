/*
 * Loads the URL given in the launching intent into a ModWebView under the shared top bar, whose
 * button stops loading and closes the activity. The web view is initialised before the load
 * starts. The back key walks back through the page history before it closes the screen.
 */
package com.renvanix.l10s.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.webview.ModWebView;

public class ActivityWebView extends L10sActivityBase {
    private CommonTopbar common_topbar;
    private ModWebView mod_webview;

    private String url = null;
    private String title = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        common_topbar = findViewById(R.id.common_topbar);
        mod_webview = findViewById(R.id.mod_webview);
        getIntentParams();

        common_topbar.initCommonTopbar(title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mod_webview.stopLoad();
                ActivityWebView.this.finish();
            }
        });

        // init must run before startLoad, which gets the url read from the extras; the url is null
        // when the extras are not valid.
        startWebView();
    }

    private void startWebView(){
        mod_webview.init();
        mod_webview.startLoad(url);
    }

    private void getIntentParams(){
        IntentExtra extra = new IntentExtra(getIntent());
        if(!extra.isValid()) return ;
        this.url = extra.getString("url");
        this.title = extra.getString("title");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps the activity open while the web view still
        // has history to go back to.
        if(keyCode == KeyEvent.KEYCODE_BACK && mod_webview.canGoBack()){
            mod_webview.goBack();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
}
