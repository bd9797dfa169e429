/*
 * Enumerates the purchasable subscription products, each with a numeric id, SKU type, store
 * product id and display text. It offers lookups by id, by product id and by type, plus a list of
 * all product ids for querying the store.
 */
package com.renvanix.l10s.payment;

import java.util.ArrayList;
import java.util.List;

public enum GoogleBillingItem {
    MONTHLY(1, GoogleSkuType.SUBS, "qt_monthly", "月額会員"),
    YEARLY(2, GoogleSkuType.SUBS, "qt_year", "年会費")
    ;

    /**
     * The list follows declaration order, so MONTHLY's product id comes before YEARLY's.
     */
    public static List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        for (GoogleBillingItem item : GoogleBillingItem.values()) {
            skuList.add(item.sku);
        }
        return skuList;
    }

    public static List<GoogleBillingItem> getItemList(GoogleSkuType skuType) {
        List<GoogleBillingItem> itemList = new ArrayList<>();
        for (GoogleBillingItem item : GoogleBillingItem.values()) {
            // Identity comparison is enough because each enum constant is a single instance.
            if (item.skuType == skuType) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * Linear scan that returns null for an unknown id, e.g. of(3) gives null.
     */
    public static GoogleBillingItem of(int id) {
        for (GoogleBillingItem item : GoogleBillingItem.values()) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches product ids exactly and case-sensitively. Null or an unknown id gives null.
     */
    public static GoogleBillingItem of(String sku) {
        for (GoogleBillingItem item : GoogleBillingItem.values()) {
            if (item.sku.equals(sku)) {
                return item;
            }
        }
        return null;
    }

    public final int id;
    public final GoogleSkuType skuType;
    public final String sku;
    public final String text;

    GoogleBillingItem(int id, GoogleSkuType skuType, String sku, String text) {
        this.id = id;
        this.skuType = skuType;
        this.sku = sku;
        this.text = text;
    }
}
