/*
 * Stand-in for the Google Play in-app billing service: the v3 AIDL interface
 * com.android.vending.billing.IInAppBillingService and its Stub (the Play Store's service is not
 * rebuilt; only the members com.obdero.platform.gp.IabHelper calls). The Stub is the service: it
 * answers as Play does for an unpaid user (billing supported, no owned items, a buy intent for
 * the purchase screen, consume of an unowned token 8). Only a test's own call of setPaid adds an
 * owned purchase; it signs nothing, so the app's signature check refuses that purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        private final Context context;
        // sku -> purchase JSON of the items the user owns (in-app type only)
        private final Map<String, String> owned = new LinkedHashMap<String, String>();
        // purchase token -> sku
        private final Map<String, String> tokens = new LinkedHashMap<String, String>();
        private int orders;

        public Stub(Context context) {
            this.context = context.getApplicationContext();
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, whereas the generated AIDL Stub would
            // wrap it in a proxy.
            return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // apiVersion and packageName are only checked this far, and the other calls ignore
            // them.
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                                String developerPayload) {
            Bundle b = new Bundle();
            if (owned.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return b;
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("packageName", packageName)
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                                String continuationToken) {
            // continuationToken is ignored, and every owned item comes back in one bundle with no
            // INAPP_CONTINUATION_TOKEN, whereas Play may page the list.
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            // Subscriptions are never owned here, so "subs" always gives empty lists.
            if ("inapp".equals(type)) {
                for (Map.Entry<String, String> e : owned.entrySet()) {
                    skus.add(e.getKey());
                    data.add(e.getValue());
                    signatures.add("");
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            String sku = tokens.remove(purchaseToken);
            if (sku == null) {
                return RESULT_ITEM_NOT_OWNED;
            }
            owned.remove(sku);
            return RESULT_OK;
        }

        /**
         * For a test's own call only: the user now owns sku. Returns the data the purchase screen
         * hands back with RESULT_OK; its signature is empty, since the stand-in signs nothing.
         */
        public synchronized Intent setPaid(String sku, String developerPayload) {
            String json;
            try {
                orders++;
                json = new JSONObject()
                        .put("orderId", "GPA.standin-" + orders)
                        .put("packageName", context.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", "standin-token-" + orders)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.put(sku, json);
            tokens.put("standin-token-" + orders, sku);
            return new Intent()
                    .putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", "");
        }
    }
}
