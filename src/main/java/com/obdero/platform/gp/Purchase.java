/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw string and the signature
 * beside the fields it extracts.
 */
package com.obdero.platform.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its JSON (INAPP_PURCHASE_DATA) and the
 * signature over that JSON.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException, which IabHelper turns into a bad-response result.
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives "" for a missing field, so getToken may be empty, and consumeAsync then
        // refuses the purchase with IABHELPER_MISSING_TOKEN.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
