/*
 * Groups the callback interfaces through which Google Play Billing steps report completion:
 * connection, product-detail queries, purchases, consumption and restores. Each reports a success
 * flag and, where relevant, the item or lists it produced.
 */
package com.renvanix.l10s.payment;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class GoogleBillingCallback {
    public interface ConnectionListener {
        void onFinishConnection(boolean status);
    }

    public interface ProductDetailsListener {
        void onFinishProductDetails(boolean status, List<ProductDetails> productDetailsList);
    }

    public interface PurchaseListener {
        /**
         * purchaseItem ties the outcome to a GoogleBillingItem entry and is passed alongside the
         * raw Purchase objects.
         */
        void onFinishPurchase(boolean status, GoogleBillingItem purchaseItem, List<Purchase> purchaseList);
    }

    public interface ConsumeListener {
        void onFinishConsume(boolean status);
    }

    public interface RestoreListener {
        void onFinishRestore(boolean status, List<Purchase> purchaseList);
    }
}
