/*
 * Wraps the Play Billing client for subscription products: connecting, listing products, buying,
 * restoring and acknowledging purchases. Each public call first checks billingClient.isReady, so
 * startConnection must succeed before the others do anything but report failure. A purchase stores
 * the item and listener, fetches product details, launches the billing flow and then waits for
 * onPurchasesUpdated, which reports once through notifyFinishPurchase and then acknowledges the
 * purchases. Every listener result is handed to handler.runOnUiThread.
 */
package com.renvanix.l10s.payment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.renvanix.l10s.app.MainHandler
import com.renvanix.l10s.payment.GoogleBillingCallback.ConnectionListener
import com.renvanix.l10s.payment.GoogleBillingCallback.ProductDetailsListener
import com.renvanix.l10s.payment.GoogleBillingCallback.PurchaseListener
import com.renvanix.l10s.payment.GoogleBillingCallback.RestoreListener

private const val TAG = "GoogleBillingManager"

@Suppress("PropertyName", "LocalVariableName")
class GoogleBillingManager constructor(context: Context) : PurchasesUpdatedListener {
    companion object {
        @JvmStatic
        fun getPrice(productDetails: ProductDetails): String? {
            val subscriptionOfferDetails = productDetails.subscriptionOfferDetails ?: return null

            if (subscriptionOfferDetails.isEmpty()) return null

            val pricingPhases = subscriptionOfferDetails[0].pricingPhases
            val pricingPhaseList = pricingPhases.pricingPhaseList
            if (pricingPhaseList.isEmpty()) return null

            return pricingPhaseList[0].formattedPrice
        }

        private fun logger(format: String, vararg args: Any) {
        }
    }

    /**
     * Carries every listener callback in this class through runOnUiThread.
     */
    private val handler: MainHandler = MainHandler(context)

    /**
     * 課金リスナー
     */
    private var purchaseListener: PurchaseListener? = null

    /**
     * 課金アイテム
     */
    private var billingItem: GoogleBillingItem? = null

    /**
     * 課金クライアント
     */
    private var billingClient: BillingClient

    init {
        // ユーザーの購入が行われた際に呼ばれるコールバック
        val billingClientBuilder = BillingClient.newBuilder(context)
            .setListener(this) //アプリ内購入時のコールバックを登録
            .enablePendingPurchases()
        // Because setListener(this) is called, results of any launched billing flow arrive in
        // onPurchasesUpdated rather than in a per-call callback.
        billingClient = billingClientBuilder.build()
    }

    /**
     * 接続
     * @param listener 接続結果リスナー
     */
    fun startConnection(listener: ConnectionListener) {
        logger("startConnection() 開始")
        // An already ready client reports success at once without reconnecting, so calling this
        // twice is harmless.
        if (billingClient.isReady) {
            logger("startConnection() 終了 接続済み")
            handler.runOnUiThread {
                listener.onFinishConnection(true)
            }
            return
        }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logger(
                    "startConnection() 終了 : %s",
                    if (isOK(billingResult)) "OK" else "NG"
                )
                handler.runOnUiThread {
                    listener.onFinishConnection(isOK(billingResult))
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * 接続終了
     */
    fun endConnection() {
        logger("endConnection() 開始")
        if (billingClient.isReady) {
            billingClient.endConnection()
            logger("endConnection() 終了")
        }
        // Dropping the listener means a purchase still in progress when the connection ends
        // reports nothing, since notifyFinishPurchase returns early without a listener.
        this.purchaseListener = null
    }

    /**
     * 復元
     */
    fun restore(listener: RestoreListener) {
        logger("restore() 開始")
        if (!billingClient.isReady) {
            logger("restore() 失敗")
            handler.runOnUiThread {
                listener.onFinishRestore(false, null)
            }
            return
        }
        // Only subscription purchases are queried, matching the SUBS type used for product details
        // and purchases.
        val params: QueryPurchasesParams.Builder = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
        billingClient.queryPurchasesAsync(params.build())
        { billingResult, purchasesList ->
            if (isOK(billingResult) && !purchasesList.isEmpty()) {
                logger("restore() 終了")
                logger(purchasesList.toString())
                handler.runOnUiThread {
                    listener.onFinishRestore(true, purchasesList)
                }
            } else {
                logger("restore() 終了 リストア対象なし")
                handler.runOnUiThread {
                    listener.onFinishRestore(false, null)
                }
            }
        }
    }

    /**
     * 課金商品詳細リストを取得
     * @param listener 商品詳細リスナー
     */
    fun getProductDetailsList(listener: ProductDetailsListener) {
        logger("getSkuDetailList() 開始")
        if (!billingClient.isReady) {
            logger("getSkuDetailList() 失敗")
            handler.runOnUiThread {
                listener.onFinishProductDetails(false, null)
            }
            return
        }

        // Every SKU that GoogleBillingItem knows is requested in one query, each as a
        // subscription.
        val skuList = GoogleBillingItem.getSkuList()
        val products: List<QueryProductDetailsParams.Product> = skuList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params =
            QueryProductDetailsParams.newBuilder().setProductList(products)
        billingClient.queryProductDetailsAsync(params.build())
        { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
            handler.runOnUiThread {
                // The list is passed through even when the response code is not OK; only the
                // boolean reflects the result.
                listener.onFinishProductDetails(isOK(billingResult), productDetailsList)
            }
        }
    }

    /**
     * 課金実行
     * @param billingItem 課金商品
     * @param listener    課金リスナー
     */
    fun purchase(activity: Activity, billingItem: GoogleBillingItem, listener: PurchaseListener) {
        logger("purchase() 開始")
        // These are stored before the readiness check so that notifyFinishPurchase can report even
        // the not-ready failure to this listener.
        this.billingItem = billingItem
        this.purchaseListener = listener


        if (!billingClient.isReady) {
            logger("purchase() 失敗")
            notifyFinishPurchase(false, null)
            return
        }

        getProductDetailsList { success, list ->
            if (!success || list == null) {
                logger("GoogleBillingManager", "purchase() 終了 : 課金アイテムが取得できなかった")
                notifyFinishPurchase(false, null)
                return@getProductDetailsList
            }

            // Picks the product whose id equals the item's sku; if the query returned several
            // products, only the first match is used.
            val productDetails: ProductDetails? =
                list.firstOrNull { it.productId == billingItem.sku }
            if (productDetails != null) {
                launchBillingFlow(activity, productDetails)
            } else {
                logger("purchase() 終了 : 一致する課金アイテムがなかった")
                notifyFinishPurchase(false, null)
            }
        }
    }

    @SuppressLint("NewApi")
    private fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        // Uses the first subscription offer, the same one getPrice reads the price from.
        val offerToken =
            productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
        logger("launchBillingFlow() 開始")
        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        billingClient.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            ).build()
        )
    }

    /**
     * 課金完了
     * @param billingResult 課金結果
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult, purchaseList: MutableList<Purchase>?
    ) {
        logger("onPurchasesUpdated() 開始")

        // 課金結果を返す
        if (isOK(billingResult) && !purchaseList.isNullOrEmpty()) {
            logger("onPurchasesUpdated() 終了 : OK")
            logger(purchaseList.toString())
            notifyFinishPurchase(true, purchaseList)
        } else {
            // REMARK: 失敗の場合は処理無し
            logger("onPurchasesUpdated() 終了 : NG")
            notifyFinishPurchase(false, null)
            // Returning here also skips acknowledgement, so purchases are acknowledged only on the
            // success path.
            return
        }

        // 購入の承認
        purchaseList.forEach { handlePurchase(it) }
    }

    /**
     * 購入の承認
     * @param purchase 購入
     */
    private fun handlePurchase(purchase: Purchase) {
        logger("handlePurchase() 開始")
        // Pending purchases are skipped, and so are purchases that were already acknowledged, so
        // each token is sent for acknowledgement at most once per update.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        if (purchase.isAcknowledged) return

        val params =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
        billingClient.acknowledgePurchase(params.build())
        { billingResult ->
            logger(
                "handlePurchase() 終了 : %s",
                if (isOK(billingResult)) "OK" else "NG"
            )
        }
    }

    /**
     * 課金処理の完了を通知
     * @param result  課金結果
     * @param purchaseList 購入リスト
     */
    private fun notifyFinishPurchase(result: Boolean, purchaseList: MutableList<Purchase>?) {
        // Taking a local copy before clearing the field lets the posted block still reach the
        // listener, and the clearing on the last line makes each purchase() report once; later
        // updates without a new purchase() call are ignored.
        val purchaseListener = this.purchaseListener ?: return

        handler.runOnUiThread {
            purchaseListener.onFinishPurchase(result, this.billingItem, purchaseList);
        }
        this.purchaseListener = null
    }

    private fun isOK(billingResult: BillingResult): Boolean {
        // Any code other than OK, such as USER_CANCELED, counts as failure.
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }
}
