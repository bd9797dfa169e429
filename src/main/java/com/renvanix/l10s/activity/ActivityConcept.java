/*
 * Sells monthly and yearly subscriptions through Google Play Billing and reports each completed
 * purchase to the app's server. onCreate connects GoogleBillingManager and caches a price string
 * per product id. Each plan button checks the stored login reason, launches the purchase, saves
 * the receipt JSON and signature in UtilProf, and hands the Purchase to sendParchaseData. When
 * neither a mail address nor an akey is stored, sendParchaseData calls makeAutoAccount first; that
 * request's reply stores new credentials and resends the saved receipt through sendParchaseData.
 * On a server OK the activity returns akey and valid_tm to its caller with RESULT_OK and finishes.
 */
package com.renvanix.l10s.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.DeviceId;
import com.renvanix.l10s.common.Strings;
import com.renvanix.l10s.common.UtilCountLog;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.model.PurchaseCompat;
import com.renvanix.l10s.payment.GoogleBillingItem;
import com.renvanix.l10s.payment.GoogleBillingManager;
import com.renvanix.libwnihttp.HttpListener;
import com.renvanix.libwnihttp.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *  アカウントを持っていない方がアカウントの作成を行う画面
 */
public class ActivityConcept extends L10sActivityBase {

    private final int TICKET_BUY = 3333;

    private final String SUBSCRIPTION_ANNUAL = "qt_year";
    private final String SUBSCRIPTION_MONTH = "qt_monthly";

    private CommonTopbar common_topbar = null;                        // ヘッダ部
    private TextView button_kiyaku = null;                            // 利用規約
    private TextView button_inquire = null;                            // お問い合わせ
    private FrameLayout button_monthly = null;                        // 月契約
    private FrameLayout button_annual = null;                        // 年契約

    /**
     * Loading overlay made visible on a plan tap. The purchase callback hides it, and so do the OK
     * and non-OK status branches of the receipt reply.
     */
    private View webviewLoading;

    /**
     * Price strings keyed by product id, filled asynchronously once the billing connection
     * delivers product details.
     */
    private Map<String, String> item_price_list = new HashMap<String, String>();
    private UtilProf utilProf = null;
    private UtilCountLog utilcount = null;
    /**
     * Base64 of the device id's UTF-8 bytes, set in setListener; it stays empty if encoding
     * throws.
     */
    private String encodedStr = "";
    /**
     * Copied from UtilProf just before each receipt upload. The upload's reply handler reads mail
     * and pw from these fields to store them after a successful response.
     */
    private String akey = "";
    private String mail = "";
    private String pw = "";

    /** ボタンの２重起動を防止するためのIntent */
    private Intent antiDoubleTapIntent = null;

    /**
     * Budget for automatic account creation. sendParchaseData proceeds while it is >= 0 and
     * decrements before each call, so starting from 3 it allows four makeAutoAccount calls (at 3,
     * 2, 1, 0) and shows the failure toast once it reaches -1.
     */
    private int retry_make_account = 3;
    /**
     * Alias of this activity, used inside anonymous listeners where this would refer to the
     * listener.
     */
    public ActivityConcept ref = this;

    /**
     * Created in onCreate, then ended and nulled in onDestroy; the connection callback tests it
     * for null before use.
     */
    GoogleBillingManager mBillingService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // タイトルバーを表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView, because the window rejects
        // feature requests once content has been added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept);
        utilProf = new UtilProf(this);
        utilcount = new UtilCountLog();

        // find must run before setListener, which dereferences every view it assigns.
        find();
        setListener();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mBillingService = new GoogleBillingManager(ActivityConcept.this);

        // Product details are requested only after a successful connection, so a failed connection
        // leaves item_price_list empty.
        mBillingService.startConnection(isConnectionSuccess -> {
            if (isConnectionSuccess && mBillingService != null) {

                mBillingService.getProductDetailsList((success, productDetailsList) -> {
                    if (success) {
                        //接続できたら、値段を取得できる
                        for (ProductDetails productDetails : productDetailsList) {
                            item_price_list.put(productDetails.getProductId(), GoogleBillingManager.getPrice(productDetails));
                        }
                    } else {
                        /**
                         * 値段を取得できない場合は "---" とする
                         */
                        for (ProductDetails productDetails : productDetailsList) {
                            // Even when the query reports failure, any returned details are
                            // recorded, so each returned product id gets an entry.
                            String price = GoogleBillingManager.getPrice(productDetails);
                            if (price == null)
                                price = "---";
                            item_price_list.put(productDetails.getProductId(), price);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBillingService != null) {
            // Releases the billing connection and drops the reference so the null checks in
            // callbacks see it gone.
            mBillingService.endConnection();
            mBillingService = null;
        }
    }

    /**
     * Viewの読み込み.
     */
    private void find() {
        common_topbar = findViewById(R.id.common_topbar);
        button_kiyaku = findViewById(R.id.button_kiyaku);
        button_inquire = findViewById(R.id.button_inquire);
        button_monthly = findViewById(R.id.type_monthly_button);
        button_annual = findViewById(R.id.type_annual_button);
        webviewLoading = findViewById(R.id.loading);
    }

    private void setListener() {
        common_topbar.initCommonTopbar(getStr(R.string.use_first_time), new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        clickChangeTextColor(button_kiyaku, getResourceColor(R.color.lightgray), getResourceColor(R.color.navy));
        button_kiyaku.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startKiyaku();
            }
        });
        clickChangeBackground(button_inquire, R.drawable.zabu_c7_darkgray_solid, R.drawable.zabu_c7_lightgray_solid);
        button_inquire.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Shares its guard with startKiyaku: once an intent is set, taps on either link do
                // nothing until onWindowFocusChanged clears it.
                if (antiDoubleTapIntent != null) return;
                antiDoubleTapIntent = new Intent(ref, ActivityInquire.class);
                startActivity(antiDoubleTapIntent);
            }
        });

        DeviceId.init(this);
        String getDeviceId = DeviceId.getDeviceId();
        // Base64.DEFAULT wraps lines and appends a newline, so encodedStr ends with one; any
        // exception leaves it empty.
        try {
            byte[] idBtyes = Base64.encode(getDeviceId.getBytes("UTF-8"), Base64.DEFAULT);
            encodedStr = new String(idBtyes);
        } catch (Exception e) {
        }

        /** デバイスが低解像度のときは文字サイズ調整 */
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // densityDpi is the density bucket. For example, 160 on an mdpi device is below
        // DENSITY_HIGH, so the plan titles and trial labels shrink to 16dp and the bargain label
        // to 12dp.
        int dpi = dm.densityDpi;

        // 240dpi 未満であれば低解像度であると考える。
        if (dpi < DisplayMetrics.DENSITY_HIGH) {
            ((TextView) findViewById(R.id.type_monthly_trial)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            ((TextView) findViewById(R.id.type_monthly_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            ((TextView) findViewById(R.id.type_annual_trial)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            ((TextView) findViewById(R.id.type_annual_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            ((TextView) findViewById(R.id.type_annual_bargen)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        // 契約：毎月ボタンのイベント
        button_monthly.setOnClickListener(new FrameLayout.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sendParchaseData's error branch writes the server's reason field into this
                // value, so a rejection there can block later taps.
                String login_failure = utilProf.getLoginReason();

                if (login_failure.equals("950")) {
                    //ログイン出来ていないのでアカウント作成も出来ないのでショートメッセージをだして処理を終わる
                    Toast.makeText(ref, "有効なログインIDでログインしてください", Toast.LENGTH_LONG).show();
                } else {
                    // ＧＯＯＧＬＥ　ＰＬＡＹ　決済画面を表示
                    webviewLoading.setVisibility(View.VISIBLE);
                    // The overlay is shown before the purchase starts, and the callback hides it
                    // whether or not the purchase succeeded.
                    try {
                        mBillingService.purchase(ActivityConcept.this, GoogleBillingItem.MONTHLY,
                                (success, item, purchases) -> {
                                    if (success) {
                                        // Only the first purchase in the result list is handled.
                                        Purchase purchase = purchases.get(0);
                                        /** 購入情報を保存してからサーバへ送信する */
                                        if (purchase != null) {
                                            // The receipt JSON and signature are saved before
                                            // upload so that makeAutoAccount can rebuild the
                                            // Purchase from them if an account must be created
                                            // first.
                                            utilProf.setChargeJson(purchase.getOriginalJson());
                                            utilProf.setChargeSignature(purchase.getSignature());
                                            sendParchaseData(purchase);
                                        }
                                    }
                                    webviewLoading.setVisibility(View.GONE);
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs on every tap that passes the login check, whatever the purchase result
                    // and even if purchase throws.
                    utilcount.sendLog(ref, "regist_m");        // ★ログ送信
                }
            }
        });

        // 契約：毎年ボタンのイベント
        button_annual.setOnClickListener(new FrameLayout.OnClickListener() {
            @Override
            public void onClick(View v) {

                String login_failure = utilProf.getLoginReason();

                if (login_failure.equals("950")) {
                    //ログイン出来ていないのでアカウント作成も出来ないのでショートメッセージをだして処理を終わる
                    Toast.makeText(ref, "有効なログインIDでログインしてください", Toast.LENGTH_LONG).show();
                } else {
                    // ＧＯＯＧＬＥ　ＰＬＡＹ　決済画面を表示
                    webviewLoading.setVisibility(View.VISIBLE);
                    try {
                        mBillingService.purchase(ActivityConcept.this, GoogleBillingItem.YEARLY,
                                (success, item, purchases) -> {
                                    if (success) {
                                        Purchase purchase = purchases.get(0);
                                        /** 購入情報を保存してからサーバへ送信する */
                                        if (purchase != null) {
                                            utilProf.setChargeJson(purchase.getOriginalJson());
                                            utilProf.setChargeSignature(purchase.getSignature());
                                            sendParchaseData(purchase);
                                        }
                                    }
                                    webviewLoading.setVisibility(View.GONE);
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    utilcount.sendLog(ref, "regist_y");        // ★ログ送信
                }
            }
        });

    }

    /**
     * 利用規約へのリンク.
     */
    private void startKiyaku() {
        if (antiDoubleTapIntent != null) return;
        // Opens the terms page in ActivityWebView with url and title extras; the log is sent only
        // when the screen is actually started.
        antiDoubleTapIntent = new Intent(this, ActivityWebView.class);
        antiDoubleTapIntent.putExtra("url", "http://service.example/s/qt/kiyaku/");
        antiDoubleTapIntent.putExtra("title", "利用規約");
        startActivity(antiDoubleTapIntent);
        utilcount.sendLog(ActivityConcept.this, "kiyaku");    // ★ログ送信
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back once a started screen closes, which re-enables both link buttons;
        // losing focus leaves the guard set.
        if (!hasFocus) return;
        antiDoubleTapIntent = null;
    }


    private void sendParchaseData(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        /** アカウント情報が無い場合はアカウントを自動作成してから再送信する */
        if (TextUtils.isEmpty(utilProf.getMailAddress()) && TextUtils.isEmpty(utilProf.getAkey())) {

            if (retry_make_account >= 0) {
                retry_make_account--;
                // makeAutoAccount's success handler calls back into this method with the saved
                // receipt, so retry_make_account bounds that loop.
                makeAutoAccount();
            } else {
                webviewLoading.setVisibility(View.GONE);
                Toast.makeText(ref, "情報を正常に送信できませんでした。サンプル社へお問い合わせください。", Toast.LENGTH_LONG).show();
            }

            // Returns in both branches: the upload waits until credentials exist.
            return;
        }

        String orderId = purchase.getOrderId();
        // Only the first product id of the purchase is sent and saved.
        String productId = purchase.getSkus().get(0);
        // Purchase time and state come from PurchaseCompat as strings for the POST body.
        String purchaseTime = PurchaseCompat.getPurchaseTime(purchase);
        String purchaseState = PurchaseCompat.getPurchaseState(purchase);
        String developerPayload = purchase.getDeveloperPayload();
        String purchaseToken = purchase.getPurchaseToken();

        if (!TextUtils.isEmpty(productId)) {
            //UtilProfにプロダクトIDを保存する
            utilProf.setProductId(productId);
        }

        // The reply handler runs after start(url) below. It ignores non-OK HTTP results and null
        // bodies and leaves the screen as it is.
        HttpPostTask sendParchaseDataTask = new HttpPostTask(this, new HttpListener.OnHttpTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(HttpListener.HttpResult result, String json) {
                if (result == HttpListener.HttpResult.RES_OK) {
                    if (json != null) {
                        // A fresh UtilProf and a local akey shadow the fields of the same names
                        // inside this handler.
                        UtilProf utilProf = new UtilProf(ref);
                        JSONObject rootJo = null;
                        String akey = "";
                        int validTm = 0;

                        try {
                            rootJo = new JSONObject(json);
                            String status = rootJo.getString("status");
                            // On status OK, akey, valid_tm and charge_type are stored. A missing
                            // key throws into the catch below, which skips setResult and finish.
                            if (status.equals("OK")) {
                                akey = rootJo.getString("akey");
                                utilProf.setAkey(akey);

                                validTm = rootJo.getInt("valid_tm");
                                utilProf.setValidTm(String.valueOf(validTm));

                                utilProf.setChargeType(String.valueOf(rootJo.getString("charge_type")));

                                // mail and pw hold the values copied just before the request, and
                                // they are saved only when both are non-empty.
                                if (!TextUtils.isEmpty(mail) && !TextUtils.isEmpty(pw)) {
                                    utilProf.setMailAddress(mail);
                                    utilProf.setPassword(pw);
                                }

                                /** レシートの保存を削除 */
                                if (utilProf.getChargeJson() != null) {
                                    // The stored receipt JSON is deleted only after the server
                                    // accepted it, so it stays available for resending until then.
                                    utilProf.delChargeJson();
                                }

                                // The caller receives akey and valid_tm (an int) as extras with
                                // RESULT_OK.
                                webviewLoading.setVisibility(View.GONE);
                                Intent intent = new Intent();
                                intent.putExtra("akey", akey);
                                intent.putExtra("valid_tm", validTm);
                                setResult(RESULT_OK, intent);
                                finish();

                            } else {
                                // Any other status stores the server's reason as the login reason,
                                // which the plan buttons compare with "950" on the next tap.
                                String login_failure = rootJo.getString("reason");

                                utilProf.setLoginReason(login_failure);
                                webviewLoading.setVisibility(View.GONE);
                                Toast.makeText(ref, "情報を正常に送信できませんでした。サンプル社へお問い合わせください。", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });

        String url = getString(R.string.api_send_receipt);

        UtilProf utilProf = new UtilProf(this);
        String akey = utilProf.getAkey();
        String login = utilProf.getMailAddress();
        String password = utilProf.getPassword();
        String api_platform = "GOOG";
        // Copied into the fields after the listener is built but before start, so they are in
        // place when the reply handler reads them.
        this.akey = akey;
        this.mail = login;
        this.pw = password;

        sendParchaseDataTask.setPostValue("akey", akey);
        sendParchaseDataTask.setPostValue("login", login);
        sendParchaseDataTask.setPostValue("password", password);
        sendParchaseDataTask.setPostValue("carrier", api_platform);
        sendParchaseDataTask.setPostValue("orderId", orderId);
        sendParchaseDataTask.setPostValue("productId", productId);
        sendParchaseDataTask.setPostValue("purchaseTime", purchaseTime);
        sendParchaseDataTask.setPostValue("purchaseState", purchaseState);
        sendParchaseDataTask.setPostValue("developerPayload", developerPayload);
        sendParchaseDataTask.setPostValue("purchaseToken", purchaseToken);
        // The account list from UtilProf is sent under the gmail key.
        String accountlist = utilProf.getAccountlist(this);
        sendParchaseDataTask.setPostValue("gmail", accountlist);

        // An empty prefix makes this just the package versionName.
        String api_app_ver = getVersionNumber("", this);
        sendParchaseDataTask.setPostValue("app_ver", api_app_ver);
        String api_os_ver = android.os.Build.VERSION.RELEASE;
        sendParchaseDataTask.setPostValue("os_ver", api_os_ver);

        sendParchaseDataTask.start(url);
    }


    /**
     * @param pfix 文字頭に付け足したい文字列があれば指定する
     * @param context
     * @return pfixと組み合わせたバージョン番号
     */
    public static String getVersionNumber(String pfix, Context context) {
        // Reads versionName of the calling package. For example, pfix "v" with versionName "2.1"
        // gives "v2.1", and a package that is not found gives "v0".
        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        String version_number;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version_number = pfix + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version_number = pfix + "0";
        }

        return version_number;
    }

    /** アカウントを自動作成し、保存済みのレシートを再送信する */
    public void makeAutoAccount() {

        // A status of OK with non-empty login and password stores them and resends the saved
        // receipt. An HTTP failure or empty body shows a toast, and any other status or empty
        // credential ends with no message.
        HttpPostTask sendParchaseDataTask = new HttpPostTask(this, new HttpListener.OnHttpTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(HttpListener.HttpResult result, String json) {
                if (result == HttpListener.HttpResult.RES_OK && !TextUtils.isEmpty(json)) {
                    try {
                        JSONObject rootJo = new JSONObject(json);
                        String status = rootJo.getString("status");

                        if (!TextUtils.isEmpty(status) && status.equals("OK")) {
                            String printable_login = rootJo.getString("login");
                            String password = rootJo.getString("password");

                            if (!TextUtils.isEmpty(printable_login) && !TextUtils.isEmpty(password)) {
                                utilProf.setMailAddress(printable_login);
                                utilProf.setPassword(password);

                                //保存しておいたレシートを再送信する
                                String receipt_orderId = utilProf.getChargeJson();
                                // The Purchase is rebuilt through the library constructor that
                                // takes the original JSON and a signature. Because a mail address
                                // is now stored, sendParchaseData goes on to upload.
                                String receipt_purchaseToken = utilProf.getChargeSignature();

                                if (Strings.isNotEmpty(receipt_orderId) && Strings.isNotEmpty(receipt_purchaseToken)) {
                                    sendParchaseData(new Purchase(receipt_orderId, receipt_purchaseToken));
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ref, "処理が正常に終了できませんでした。サンプル社へお問い合わせください。", Toast.LENGTH_LONG).show();
                }
            }
        });

        String url = getString(R.string.url_auto_publish_account);
        // When called from sendParchaseData, akey and login are both empty here.
        sendParchaseDataTask.setPostValue("akey", utilProf.getAkey());
        sendParchaseDataTask.setPostValue("login", utilProf.getMailAddress());
        sendParchaseDataTask.setPostValue("carrier", "GOOG");
        sendParchaseDataTask.setPostValue("gmail", utilProf.getAccountlist(this));
        sendParchaseDataTask.setPostValue("app_ver", getVersionNumber("", this));
        sendParchaseDataTask.setPostValue("os_ver", android.os.Build.VERSION.RELEASE);
        sendParchaseDataTask.start(url);
    }
}
