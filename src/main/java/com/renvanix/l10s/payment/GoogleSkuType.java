/*
 * Maps each product type constant to its lowercase string form, "subs", which toString returns so
 * the constant can be used wherever a type string is needed.
 */
package com.renvanix.l10s.payment;

public enum GoogleSkuType {
    SUBS("subs");

    private final String skuType;

    GoogleSkuType(String skuType) {
        this.skuType = skuType;
    }

    @Override
    public String toString() {
        return this.skuType;
    }
}
