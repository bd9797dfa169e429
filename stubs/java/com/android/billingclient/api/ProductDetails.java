/* Stand-in for Google Play Billing (see BillingClient): a subscription with one offer of one price. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductDetails {

    /** The subscriptions the stand-in store lists, with their prices. */
    static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("qt_monthly", "¥300");
        PRICES.put("qt_year", "¥3,000");
    }

    private final String productId;
    private final SubscriptionOfferDetails offer;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.offer = new SubscriptionOfferDetails(productId, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Always exactly one offer holding one pricing phase, unlike Play Billing, which lists every
     * offer a subscription has.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(offer);
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, String formattedPrice) {
            // Made from the product ID, where Play Billing hands out opaque tokens.
            this.offerToken = productId + ".offer";
            this.pricingPhases = new PricingPhases(formattedPrice);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(String formattedPrice) {
            this.list = Collections.singletonList(new PricingPhase(formattedPrice));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
