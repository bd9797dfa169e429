package com.android.billingclient.api;

import org.json.JSONObject;

/** Test code's hold on the billing stand-in: what the store sells and holds. */
public final class Store {

    private Store() {
    }

    /** A purchase's order JSON as the store makes it. */
    public static Purchase purchase(String productId, String token, long purchaseTime) throws Exception {
        JSONObject json = new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseTime", purchaseTime).put("purchaseState", 0).put("purchaseToken", token);
        return new Purchase(json.toString(), "sig-" + token);
    }

    /** From now on a purchase flow buys what it is asked for, under this token. */
    public static void sell(String token) {
        BillingClient.checkout = details -> {
            try {
                return purchase(details.getProductId(), token, System.currentTimeMillis());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static void own(Purchase purchase) {
        synchronized (BillingClient.owned) {
            BillingClient.owned.add(purchase);
        }
    }

    public static void reset() {
        BillingClient.checkout = details -> null;
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
        }
    }
}
