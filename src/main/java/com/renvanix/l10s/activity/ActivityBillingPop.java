/*
 * Shows a popup offering monthly and yearly subscriptions and runs the chosen purchase through
 * GoogleBillingManager. The purchase is then reported to a receipt API whose reply supplies an
 * akey. On success, the akey and valid_tm are stored in UtilProf and handed back to the caller
 * through setResult. If the profile holds no mail address, akey or backup of either, the receipt
 * step first asks the server to issue an account. That reply rebuilds the Purchase from the saved
 * charge JSON and signature and retries the receipt step. The billing connection opened in
 * onCreate is closed in onDestroy.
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
import android.view.View;
import android.view.Window;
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
import com.renvanix.l10s.model.PurchaseCompat;
import com.renvanix.l10s.payment.GoogleBillingItem;
import com.renvanix.l10s.payment.GoogleBillingManager;
import com.renvanix.libwnihttp.HttpListener;
import com.renvanix.libwnihttp.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 定期購入を選択するポップアップ画面
 *
 */
public class ActivityBillingPop extends L10sActivityBase {
    private static final String TAG = "ActivityBillingPop";
    private FrameLayout mBSubsAnnual ;				//button to purchase subscription Annual
    private FrameLayout mBSubsMonthly ;			//button to purchase subscription Monthly
    private TextView mBCancel;
    private final int TICKET_BUY = 3333;
    private final String SUBSCRIPTION_ANNUAL = "qt_year";
    private final String SUBSCRIPTION_MONTH = "qt_monthly";
    private View loadingView;
    /**
     * Set in the constructor to the most recently created instance, and used as the Context for
     * toasts and for UtilProf inside the callbacks.
     */
    public static ActivityBillingPop ref;

	/**
	 * 商品IDごとの料金
	 */
    private Map<String, String> item_price_list = new HashMap<String, String>();
    /**
     * Fills item_price_list keyed by product id. When Google Play is reported available, prices
     * are stored as returned, including null. Otherwise, a null price is stored as "---".
     */
    private void checkPurchaseList(){
		mBillingService.getProductDetailsList((availableGooglePlay, list) -> {
				if (availableGooglePlay) {
					if (list!=null) {
						for(ProductDetails product:list){
							item_price_list.put(product.getProductId(), GoogleBillingManager.getPrice(product));
						}
					}
				}else{
					if(list!=null){
						for(ProductDetails product:list){
							//商品コードに対応した料金を取得
							String price = GoogleBillingManager.getPrice(product);
							if (price == null) {
								price = "---"; // 料金が取れなかった場合は "---" とする
							}
							item_price_list.put(product.getProductId(),price );
						}
					}
				}
		});
	}

    private UtilProf utilProf = null;
	/**
	 * ユーザの属性を収集
	 */
    private UtilCountLog utilcount = null;

	/**
	 * GooglePlayの支払いモジュール
	 */
    private GoogleBillingManager mBillingService;

    private String mailaddress = "";
    private String password = "";
    private String encodedStr = "";

    public ActivityBillingPop() {
        ref = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.billingpop);

        utilProf = new UtilProf(this);

        utilcount = new UtilCountLog();

        //ボタンをフィールドに登録
        setupWidgets();

        //Googleストアからの購入イベントのリスナーの設定
        setListener();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        mBillingService = new GoogleBillingManager(this);

		//Serviceと接続する
		mBillingService.startConnection(is_connected -> {
				// Prices are fetched only after the connection reports success. The null check
				// covers a callback arriving after onDestroy has cleared the manager.
				if(is_connected) {
					//とりあえず購入リストをとっとく
					if (mBillingService != null) {
						checkPurchaseList();
					}
				}
		});

		//intentの値を取得
		setValue(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setValue(intent);
    }

	/**
	 * intentの値を取得
	 */
    private void setValue(Intent intent){
    	// The catch absorbs the NullPointerException raised when no "status" extra exists. Only
    	// the value "920" swaps the explanation text.
    	try{
    		String status = intent.getStringExtra("status");
    		if(status.equals("920")){
    			TextView explain = findViewById(R.id.explain);
    			explain.setText(R.string.billing_msg2);
    		}
    	}catch(Exception e){}
    	// These may become null. Later checks use TextUtils.isEmpty, which treats null as empty
    	// and falls back to the profile's stored values.
    	mailaddress = intent.getStringExtra("mailaddress");
    	password = intent.getStringExtra("password");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume(){
    	super.onResume();
    }

    @Override
    protected void onStop(){
    	super.onStop();
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
	    //Google PlayのIABのServiceと切断し、参照を切る
		if (mBillingService != null) {
			// The field is nulled after disconnecting so the connection callback's null check
			// skips the price fetch.
			mBillingService.endConnection();
	        mBillingService = null;
	    }
    }

	/**
	 * ボタンをフィールドに登録
	 */
    private void setupWidgets() {
		//年間課金
        mBSubsAnnual = findViewById(R.id.billing_type_annual_button);

        //月額課金
        mBSubsMonthly = findViewById(R.id.billing_type_monthly_button);

        //キャンセルボタン
        mBCancel = findViewById(R.id.cancel);

        // loading中表示
        loadingView = findViewById(R.id.loading);
    }

	/**
	 * Googleストアからの購入イベントのリスナーの設定
	 */
    private void setListener() {

		//最初にdiviceid取得
    	DeviceId.init(this);
    	String deviceid = DeviceId.getDeviceId();

    	//deviceidをBase64エンコード
        try {
            // Base64.DEFAULT wraps lines and ends the output with a line break, so encodedStr
            // carries a trailing newline. If encoding throws, encodedStr stays "".
            byte[] encData = Base64.encode(deviceid.getBytes("UTF-8"), Base64.DEFAULT);
            encodedStr = new String(encData);
        }
        catch (Exception e) {}


        //月額課金ボタンが押下された場合
        mBSubsMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	String reason = utilProf.getLoginReason();

				//ログイン理由が950の場合は購入させない
				if(reason.equals("950")){
					Toast.makeText(ref, "有効なログインIDでログインしてください", Toast.LENGTH_LONG).show();
					return ;
				}

            	// loading表示 => レスポンスが成功で次画面へ遷移 or 失敗（ユーザーキャンセル）でloading消す
            	loadingView.setVisibility(View.VISIBLE);
            	// service側の実装へ丸投げ...
				mBillingService.purchase(ActivityBillingPop.this, GoogleBillingItem.MONTHLY, (is_purchased, product, purchases) -> {
						if (is_purchased) {
								// Only the first purchase is used. Its original JSON and signature
								// are saved before sending so makeAutoAccount can rebuild the same
								// Purchase later.
								final Purchase p = purchases.get(0);
								if (p != null) {
									utilProf.setChargeJson(p.getOriginalJson());
									utilProf.setChargeSignature(p.getSignature());
									sendParchaseData(p);
								}
						} else {
							loadingView.setVisibility(View.GONE);
						}
				});

        		// 属性情報収集
        		utilcount.sendLog(ref, "regist_m");
            }
        });

        //年間課金ボタンが押下された場合
        mBSubsAnnual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	String reason = utilProf.getLoginReason();

				//ログイン理由が950の場合は購入させない
				if(reason.equals("950")){
					Toast.makeText(ref, "有効なログインIDでログインしてください", Toast.LENGTH_LONG).show();
					return ;
				}

            	// loading表示 => レスポンスが成功で次画面へ遷移 or 失敗（ユーザーキャンセル）でloading消す
            	loadingView.setVisibility(View.VISIBLE);
            	// service側の実装へ丸投げ...
				mBillingService.purchase(ActivityBillingPop.this, GoogleBillingItem.YEARLY, (is_purchased, product, purchases) -> {
						if (is_purchased) {
								final Purchase p = purchases.get(0);
								if (p != null) {
									utilProf.setChargeJson(p.getOriginalJson());
									utilProf.setChargeSignature(p.getSignature());
									sendParchaseData(p);
								}
						} else {
							loadingView.setVisibility(View.GONE);
						}
				});

        		// 属性情報収集
        		utilcount.sendLog(ref, "regist_y");
            }
        });

        //キャンセルボタンが押下された場合
        mBCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	finish();
            }
        });
    }

    /**
     * アカウント自動発行のリトライ回数
     */
    private int retry_make_account = 3;

	/**
	 * サーバーに購入情報を記録
	 */
    private void sendParchaseData(final Purchase p) {

    	if (p == null) {
    		return ;
    	}
    	// The account-issuing path is taken only when all four stored identifiers are empty. Any
    	// one of them present lets the receipt be sent directly.
    	if (TextUtils.isEmpty(utilProf.getMailAddress())
    			&& TextUtils.isEmpty(utilProf.getMailAddressBackup())
    			&& TextUtils.isEmpty(utilProf.getAkey())
    			&& TextUtils.isEmpty(utilProf.getAkeyBackup())) {
    		if (retry_make_account >= 0) {
    			retry_make_account--;
    			makeAutoAccount();
    		} else {
    			loadingView.setVisibility(View.GONE);
    			Toast.makeText(ref, "情報を正常に送信できませんでした。ウェザーニュースへお問い合わせください。", Toast.LENGTH_LONG).show();
    		}
    		return ;
    	}

		String orderId = p.getOrderId();
		// The first product id of the purchase is what gets stored and posted.
		String productId = p.getSkus().get(0);
		String purchaseTime = PurchaseCompat.getPurchaseTime(p);
		String purchaseState = PurchaseCompat.getPurchaseState(p);
		String developerPayload = p.getDeveloperPayload();
		String purchaseToken = p.getPurchaseToken();

		if(!TextUtils.isEmpty(productId)){
			utilProf.setProductId(productId);
		}

		//サーバに購入情報を送信してAkeyを取得
		HttpPostTask task = new HttpPostTask(this, new HttpListener.OnHttpTaskListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish(HttpListener.HttpResult res, String response) {
				// Only an OK result with a non-null body is parsed. Any exception from a missing
				// key is caught and printed.
				if (res == HttpListener.HttpResult.RES_OK) {
        	   		if (response == null) {
        	   			return ;
        	   		}

					UtilProf prof = new UtilProf(ref);

        	   		try {
        	   			JSONObject json = new JSONObject(response);
        	   			// Example: {"status":"OK","akey":"k","valid_tm":30,"charge_type":"c"}
        	   			// stores akey "k", valid_tm "30", charge type "c" and an empty login
        	   			// reason, then finishes with akey and valid_tm 30 in the result.
        	   			if (json.getString("status").equals("OK")) {
        	   				String akey = json.getString("akey");
        	   				prof.setAkey(akey);

        	   				int valid_tm = json.getInt("valid_tm");
        	   				prof.setValidTm(String.valueOf(valid_tm));

        	   				prof.setLoginReason("");

        	   				String charge_type = json.getString("charge_type");
        	   				prof.setChargeType(String.valueOf(charge_type));

        	   				if (prof.getChargeJson() != null) {
        	   					// The saved charge JSON is removed once the server accepts it, so
        	   					// makeAutoAccount will not rebuild and resend it.
        	   					prof.delChargeJson();
        	   				}

							// loading off
							loadingView.setVisibility(View.GONE);
        	   				// 結果を持って呼び出し元に戻る
        	   				Intent result = new Intent();
        	   				result.putExtra("akey", akey);
        	   				result.putExtra("valid_tm", valid_tm);
        	   				setResult(RESULT_OK, result);
        	   				finish();
        	   			}
        	   			// エラー: 理由を保存し、その旨を表示する。
        	   			else {
        	   				// The server's reason is stored through setLoginReason. The purchase
        	   				// buttons read the login reason before starting a purchase.
        	   				String reason = json.getString("reason");
        	   				prof.setLoginReason(reason);
        					Toast.makeText(ref, "情報を正常に送信できませんでした。ウェザーニュースへお問い合わせください。", Toast.LENGTH_LONG).show();
        	   			}
        	   		} catch (Exception e) {
        	   			e.printStackTrace();
        	   		}
				}
			}
		});

		// リクエストのPostのタスクを開始
		String api_url = getString(R.string.api_send_receipt);
		UtilProf prof = new UtilProf(this);
		String akey = prof.getAkey();
		// An empty akey falls back to the backup akey.
		if (TextUtils.isEmpty(akey)){
			// バックアップのakeyを使う
			akey = prof.getAkeyBackup();
		}
		task.setPostValue("akey", akey);
		String mailAddress = mailaddress;
		// A mail address passed in the intent takes precedence and is also written to the profile.
		// Otherwise the stored address is posted. The password below follows the same rule.
		if(TextUtils.isEmpty(mailAddress)){
			mailAddress = prof.getMailAddress();
		}else{
			prof.setMailAddress(mailAddress);
		}
		task.setPostValue("login", mailAddress);
		String mailPw = password;
		if(TextUtils.isEmpty(mailPw)){
			mailPw = prof.getPassword();
		}else{
			prof.setPassword(mailPw);
		}
		task.setPostValue("password", mailPw);
		task.setPostValue("carrier", "GOOG");
		task.setPostValue("orderId", orderId);
		task.setPostValue("productId", productId);
		task.setPostValue("purchaseTime", purchaseTime);
		task.setPostValue("purchaseState", purchaseState);
		task.setPostValue("developerPayload", developerPayload);
		task.setPostValue("purchaseToken", purchaseToken);
		//ユーザの属性情報
		String strGmail = prof.getAccountlist(this);
		task.setPostValue("gmail", strGmail);
		// An empty head makes this plain versionName, or "0" when the package cannot be found.
		String appVer = getVersionNumber("", this);
		task.setPostValue("app_ver", appVer);
		String strOS = android.os.Build.VERSION.RELEASE;
		task.setPostValue("os_ver", strOS);
		task.start(api_url);
    }

    /**
     * AndroidManifest.xmlに記載されたversionNumberを整形して得る
     * @param head 先頭に付ける文字列
     * @param context
     * @return versionNumberの文字列
     */
    public static String getVersionNumber(String head, Context context) {
    	// Returns head followed by versionName. For example, head "v" with versionName "2.1" gives
    	// "v2.1", and a NameNotFoundException gives "v0".
    	String versionNumber;
    	PackageManager pm = context.getPackageManager();

    	try {
    		PackageInfo pkg = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		versionNumber = head + pkg.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		versionNumber = head + "0";
    	}

    	return versionNumber;
    }

	/**
	 * アカウント情報がない場合にサーバにアカウントの自動発行をリクエスト
	 */
    public void makeAutoAccount() {
    	//サーバにアカウントの自動発行をリクエスト
    	HttpPostTask task = new HttpPostTask(this, new HttpListener.OnHttpTaskListener() {

    		@Override
    		public void onStart() {

    		}

    		@Override
    		public void onFinish(HttpListener.HttpResult res, String response) {
    			// A non-OK result or an empty body shows the failure toast. A JSON error is only
    			// printed.
    			if (res == HttpListener.HttpResult.RES_OK
    					&& !TextUtils.isEmpty(response)) {

					try {
        	   			JSONObject json = new JSONObject(response);
        	   			String status = json.getString("status");
        	   			if (!TextUtils.isEmpty(status)) {
        	   				if (status.equals("OK")) {
        	   					String mail = json.getString("login");
        	   					String pass = json.getString("password");
        	   					// Both values must be non-empty before they are saved. The saved
        	   					// charge JSON and signature are then turned back into a Purchase
        	   					// and sent again, so the identifier check in sendParchaseData can
        	   					// now pass.
        	   					if (!TextUtils.isEmpty(mail) &&
        	   							!TextUtils.isEmpty(pass)) {
        	   						utilProf.setMailAddress(mail);
        	   						utilProf.setPassword(pass);

        	   						String chargeJson = utilProf.getChargeJson();
        	   						String sign = utilProf.getChargeSignature();
        	   						if (Strings.isNotEmpty(chargeJson) && Strings.isNotEmpty(sign)) {
        	   							final Purchase p = new Purchase(chargeJson, sign);
        	   							sendParchaseData(p);
        	   						}
        	   					}
        	   				}
        	   			}
        	   		} catch (Exception e) {
        	   			e.printStackTrace();
        	   		}
    			} else {
    				// 失敗表示と処理を中断
		        	Toast.makeText(ref, "処理が正常に終了できませんでした。ウェザーニュースへお問い合わせください。", Toast.LENGTH_LONG).show();
		        }
    		}
    	});

    	// リクエストのPostのタスクを開始
    	String url = getString(R.string.url_auto_publish_account);
    	// These are the current stored akey and mail address, which on this path were found empty
    	// in the profile.
    	task.setPostValue("akey", utilProf.getAkey());
    	task.setPostValue("login", utilProf.getMailAddress());
    	task.setPostValue("carrier", "GOOG");
    	//ユーザの属性情報
    	String strGmail = utilProf.getAccountlist(this);
    	task.setPostValue("gmail", strGmail);
    	String appVer = getVersionNumber("", this);
    	task.setPostValue("app_ver", appVer);
    	String strOS = android.os.Build.VERSION.RELEASE;
    	task.setPostValue("os_ver", strOS);

    	task.start(url);
    }

}
