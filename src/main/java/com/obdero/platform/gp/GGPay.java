/*
 * Singleton that runs in-app billing through the IabHelper and hands each purchase to a server for
 * checking before it is consumed. init must run first, because setupAndHandlePaid builds the
 * helper from the stored key, and pay and handleActivityResult use the helper that
 * setupAndHandlePaid creates. After a successful setup, the owned in-app purchases are queried and
 * each one is sent to the server. New purchases from pay come back through
 * mPurchaseFinishedListener. In both paths, handlePaid posts to the server on a worker thread and
 * queues consumption only when the server accepts. Outcomes reach the caller through
 * GGPayListener.
 */
package com.obdero.platform.gp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obdero.platform.R;
import com.obdero.platform.UiUtil;

import java.util.List;

public class GGPay {
    /**
     * Request code given to launchPurchaseFlow; the host activity's result must carry it back
     * through handleActivityResult so the helper can match it.
     */
    public static final int RC_REQUEST = 10086;
    private static final String TAG = "GGPay";
    /**
     * Set by init and read by GGPayServerUtil as the POST target for every purchase check.
     */
    public static String D9_GGPAY_NOTIFY_URL;

    private static String base64EncodedPublicKey;
    private static GGPay mGGPay;
    /**
     * Becomes true only when helper setup succeeds; pay refuses to launch a purchase until then,
     * and destroy leaves it unchanged.
     */
    private static boolean mIsSetup = false;

    // The helper object
    IabHelper mHelper;
    Activity mActivity;
    private GGPayListener mGGPayListener;

    /**
     * The latest purchase the server accepted, recorded in handlePaid just before consumption is
     * queued.
     */
    public Purchase mLastPurchase;

    /**
     * Created on the first call, and every later call returns that same object.
     */
    public static GGPay getInstance() {
        if (mGGPay == null) {
            mGGPay = new GGPay();
        }
        return mGGPay;
    }

    /**
     * Only stores the values: the key is used when setupAndHandlePaid builds the helper, so init
     * has to come first.
     */
    public void init(String ggKey, String d9NotiUrl, GGPayListener listener) {
        base64EncodedPublicKey = ggKey;
        D9_GGPAY_NOTIFY_URL = d9NotiUrl;
        mGGPayListener = listener;
    }

    /**
     * 初始化
     */
    public void setupAndHandlePaid(Activity activity) {
        mActivity = activity;
        // A new helper on every call; mActivity is also the activity used for toasts and UI-thread
        // posts.
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);// 调试用

        Log.d(TAG, "Starting setup. [base64EncodedPublicKey]=" + base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On failure the method returns with mIsSetup still false, so no inventory query
                // runs and pay shows the ggpay_no_env toast.
                if (!result.isSuccess()) {
                    return;
                } else {
                    mIsSetup = true;
                }

                // Querying right after setup sends purchases that are still owned to the server,
                // including ones whose earlier consumption never ran.
                checkOwnedProducts();
            }
        });
        Log.d(TAG, "Starting setup. end");
    }

    public void checkOwnedProducts() {
        Log.d(TAG, "Setup successful. Querying inventory.");

        Log.d(TAG, "to queryInventoryAsync, getIsInProgress=" + mHelper.getIsInProgress());
        // If another helper operation is running, the query is skipped and not retried here.
        if (!mHelper.getIsInProgress()) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }

        Log.d(TAG, "Setup successful. queryInventoryAsync end.");
    }

    /**
     * 购买
     */
    public void pay(String ggGoodsId, String userInfo) {
        // Completion is reported via mPurchaseFinishedListener
        Log.d(TAG, "to launchPurchaseFlow, getIsInProgress=" + mHelper.getIsInProgress());
        // A busy helper is checked before setup state, so the in-progress toast wins when both
        // apply.
        if (mHelper.getIsInProgress()) {
            UiUtil.showToast(mActivity, mActivity.getString(R.string.ggpay_in_progress));
        } else if (!mIsSetup) {
            UiUtil.showToast(mActivity, mActivity.getString(R.string.ggpay_no_env));
        } else {
            String payload = userInfo;
            try {
                // userInfo travels as the developer payload; if launching throws, the exception is
                // caught and no listener callback follows.
                mHelper.launchPurchaseFlow(mActivity, ggGoodsId, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * handleActivityResult 传递
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 关闭
     */
    public void destroy() {
        // Nulling the field lets a second destroy call skip dispose.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
            } else {
                Log.d(TAG, "Query inventory was successful. result=" + result);

                // Hand every owned in-app product over to the server
                List<String> allPaidSkus = inventory.getAllOwnedSkus("inapp");
                // Each owned SKU gets its own thread because handlePaid blocks on an HTTP post.
                // The listener receives GGPAY_SUCCESS with isRestore true, whatever handlePaid
                // returned.
                for (final String paidSku : allPaidSkus) {
                    final Purchase p = inventory.getPurchase(paidSku);
                    if (p != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handlePaid(p);
                                if (mGGPayListener != null) {
                                    mGGPayListener.onResult(GGPayListener.GGPAY_SUCCESS, true);
                                }
                            }
                        }).start();
                    }
                }
                Log.d(TAG, "Key.Initial inventory query finished; handled paid products: " + allPaidSkus.size());

                // These repeat queries only feed the logs; nothing below changes state.
                List<String> inapp = inventory.getAllOwnedSkus("inapp");
                Log.d(TAG, "inapp products:" + inapp.size());
                List<String> subs = inventory.getAllOwnedSkus("subs");
                Log.d(TAG, "subs products:" + subs.size());
                List<String> all = inventory.getAllOwnedSkus();
                Log.d(TAG, "all products:" + all.size());
                Log.d(TAG, "all products detail:" + all);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // Work moves to a worker thread because handlePaid blocks on the network. handlePaid runs
        // even for a failed result, returning false at once for a null purchase. Its outcome is
        // only logged; the toast and listener code depend on the billing result alone.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "xx Purchase finished: " + result + ", purchase: " + purchase);

                    boolean clientResultOk = result.isSuccess();
                    boolean d9ResultOk = handlePaid(purchase);
                    Log.d(TAG, "Purchase finished clientResult: " + result + ", d9ResultOk: " + d9ResultOk);
                    if (clientResultOk) {
                        UiUtil.showToast(mActivity, mActivity.getString(R.string.ggpay_buy_ok));
                        if (mGGPayListener != null) {
                            mGGPayListener.onResult(GGPayListener.GGPAY_SUCCESS, false);
                        }
                        return;
                    } else if (result.getResponse() == 7) { // item already owned
                        UiUtil.showToast(mActivity, mActivity.getString(R.string.ggpay_buy_failed_own));
                        if (mGGPayListener != null) {
                            mGGPayListener.onResult(GGPayListener.GGPAY_OWN, false);
                        }
                    } else {
                        UiUtil.showToast(mActivity, mActivity.getString(R.string.ggpay_buy_failed));
                        if (mGGPayListener != null) {
                            mGGPayListener.onResult(GGPayListener.GGPAY_FAIL, false);
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Returns true only when the server confirmed the purchase. For example, a null p gives false
     * with no network call, while a server reply containing success records mLastPurchase, queues
     * consumption and gives true.
     */
    private boolean handlePaid(Purchase p) {
        int result;
        Log.d(TAG, "handlePaid p:" + p);
        if (p == null) {
            result = GGPayListener.GGPAY_FAIL;
        } else {
            boolean d9ServerHandled = GGPayServerUtil.handleGGPayByServer(p);
            Log.d(TAG, "to consumeAsync d9ServerHandled=" + d9ServerHandled);
            if (d9ServerHandled) {
                Log.d(TAG, "to consumeAsync, getIsInProgress=" + mHelper.getIsInProgress());
                mLastPurchase = p;
                Log.d(TAG, "mLastPurchase recorded");
                // consumeAsync is posted to the UI thread because handlePaid runs on worker
                // threads. If the helper is busy at that moment, consumption is skipped, and the
                // purchase stays owned until the next setup resends it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mHelper.getIsInProgress()) {
                            mHelper.consumeAsync(p, mConsumeFinishedListener);
                        }
                    }
                });
                result = GGPayListener.GGPAY_SUCCESS;
            } else {
                result = GGPayListener.GGPAY_FAIL;
            }
            Log.d(TAG, "Key.handlePaid: type:" + p.getItemType() + " orderId:" + p.getOrderId() + " sku:" + p.getSku() + " result:" + d9ServerHandled);
        }
        return result == GGPayListener.GGPAY_SUCCESS;
    }

    /**
     * Only logs the outcome; consumption success or failure is never passed to GGPayListener.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption success");
            } else {
                Log.d(TAG, "Consumption fail");
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * isRestore is true for results from the setup inventory query and false for results of a pay
     * call.
     */
    public interface GGPayListener {
        final int GGPAY_FAIL = -1;
        final int GGPAY_SUCCESS = 0;
        final int GGPAY_OWN = 1;

        void onResult(int result, boolean isRestore);
    }

}
