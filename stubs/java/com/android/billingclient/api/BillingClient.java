/*
 * Stand-in for Google Play Billing's client (the Play Store's billing service is not on these machines).
 * The store answers unpaid: it lists the two subscriptions and their prices, holds no purchases, and a
 * purchase flow ends without a purchase. Only code among the tests may set `checkout` or add to `owned`.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
    }

    /** What a purchase flow buys; the stand-in store sells nothing. */
    interface Checkout {
        Purchase buy(ProductDetails productDetails);
    }

    static Checkout checkout = productDetails -> null;
    static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Reports OK at once on the calling thread, whereas Play Billing binds to the Play Store
        // and reports later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            purchases.addAll(owned);
        }
        // Even when not connected, this lists what is owned along with SERVICE_DISCONNECTED,
        // whereas Play Billing then gives an empty list.
        responseListener.onQueryPurchasesResponse(result(), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String price = ProductDetails.PRICES.get(product.productId);
            if (price != null) {
                list.add(new ProductDetails(product.productId, price));
            }
        }
        responseListener.onProductDetailsResponse(result(), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result();
        }
        // Runs synchronously with no purchase screen, so the listener hears the outcome before
        // this returns.
        Purchase purchase = checkout.buy(params.productDetailsParamsList.get(0).productDetails);
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            synchronized (owned) {
                owned.add(purchase);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // The token is ignored, and no purchase is marked acknowledged.
        responseListener.onAcknowledgePurchaseResponse(result());
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
