/*
 * Turns Purchase fields into plain decimal strings, returning an empty string for a null purchase,
 * unreadable JSON or a missing state.
 */
package com.renvanix.l10s.model;

import com.android.billingclient.api.Purchase;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCompat {

    public static String getPurchaseTime(Purchase purcahse) {
        if (null == purcahse) return "";
        // toPlainString gives the millisecond value as digits without exponent notation.
        return new BigDecimal(purcahse.getPurchaseTime()).toPlainString();
    }

    public static String getPurchaseState(Purchase purcahse) {
        if (null == purcahse) return "";
        String purchaseJson = purcahse.getOriginalJson();
        try {
            JSONObject json = new JSONObject(purchaseJson);
            // -1 stands for an absent key, so a stored state of -1 also yields an empty string.
            int purchaseTime = json.optInt("purchaseState", -1);
            if(purchaseTime == -1) return "";
            return new BigDecimal(purchaseTime).toPlainString();
        } catch (JSONException e) {
            return "";
        }
    }

}
