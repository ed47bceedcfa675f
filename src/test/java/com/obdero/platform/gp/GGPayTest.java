/*
 * Tests GGPay's Google Play purchase path against an IInAppBillingService.Stub bound through
 * Robolectric and a PayNotifyServer started for each test. It also pins IabHelper's result codes
 * and how GGPayServerUtil reads the notify server's answer. Before each test, setUp resets GGPay's
 * static mIsSetup by reflection and builds a new activity. It then inits the singleton with the
 * public key, the notify server's address and a listener that queues "result,isRestore" strings.
 * The inventory query finishes on another thread, so setupAndWait polls the log while idling the
 * looper and nextResult waits on the queue. tearDown destroys GGPay and stops the server.
 */
package com.obdero.platform.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.paynotify.PayNotifyServer;

@RunWith(RobolectricTestRunner.class)
public class GGPayTest {
    // Only the public half of a fresh key: nothing signs purchases with it.
    private static String publicKey;

    private Activity activity;
    /**
     * The billing service the app binds to. setPaid marks an item as owned for a payload and
     * returns the purchase Intent that the purchase screen would return.
     */
    private IInAppBillingService.Stub billing;
    private PayNotifyServer notifyServer;
    private GGPay ggPay;
    /**
     * Filled from the listener, possibly off the main thread, so a blocking queue lets nextResult
     * wait with a timeout.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // An RSA-2048 key pair is made on the first setUp only. Since publicKey is static, every
        // later test reuses its Base64 public half.
        if (publicKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        }
        // mIsSetup is a static field of GGPay, as set(null, …) shows, so it outlives a test. It is
        // reset to false before each test.
        isSetupField().set(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new IInAppBillingService.Stub(activity);
        notifyServer = new PayNotifyServer(publicKey);
        ggPay = GGPay.getInstance();
        // start() gives the address used as the notify URL; serverAnswerDecidesHandled later puts
        // a local HTTP URL in the same place.
        ggPay.init(publicKey, notifyServer.start(), new GGPay.GGPayListener() {
            @Override
            public void onResult(int result, boolean isRestore) {
                results.add(result + "," + isRestore);
            }
        });
    }

    @After
    public void tearDown() {
        // destroy is where GGPay drops its billing service connection, as the unbound count in
        // payEndsFailedForUnpaidUserAndDestroyDisposes shows.
        ggPay.destroy();
        notifyServer.stop();
    }

    private static Field isSetupField() throws NoSuchFieldException {
        Field isSetup = GGPay.class.getDeclaredField("mIsSetup");
        isSetup.setAccessible(true);
        return isSetup;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installBilling() {
        // Answers a bind to the Play billing intent with the stub. Tests that skip this have no
        // billing service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** setupAndHandlePaid, waiting until its inventory query has been handled. */
    private void setupAndWait() throws InterruptedException {
        // Clears the log so that a "Query inventory finished" line from an earlier setup can't end
        // the wait early.
        ShadowLog.clear();
        ggPay.setupAndHandlePaid(activity);
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 s, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GGPay")) {
                if (item.msg.startsWith("Query inventory finished")) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("inventory query did not finish");
    }

    private String nextResult() throws InterruptedException {
        // Waits up to 5 s, then idles so that a toast posted with the result is shown before the
        // caller checks it.
        String result = results.poll(5, TimeUnit.SECONDS);
        idle();
        return result;
    }

    @Test
    public void setupSucceedsAndRestoresNothingForUnpaidUser() throws Exception {
        installBilling();
        setupAndWait();
        // mIsSetup is true after a successful setup.
        assertTrue((Boolean) isSetupField().get(null));
        // No item is owned, so nothing is restored and nothing is sent to the notify server.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(notifyServer.received().isEmpty());
    }

    @Test
    public void payEndsFailedForUnpaidUserAndDestroyDisposes() throws Exception {
        installBilling();
        setupAndWait();
        ggPay.pay("diamond_60", "uid=42");
        // pay launches the purchase screen through an IntentSender, with RC_REQUEST as the request
        // code.
        assertEquals(GGPay.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The unpaid user leaves the purchase screen without buying.
        assertTrue(ggPay.handleActivityResult(GGPay.RC_REQUEST, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1)));
        // A cancel with RESPONSE_CODE 1 reports -1, with isRestore false.
        assertEquals("-1,false", nextResult());
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());

        ggPay.destroy();
        // destroy leaves exactly one unbound service connection, the billing binding.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void payForOwnedItemReportsOwn() throws Exception {
        // The item is marked owned before setup. pay then reports 1 and the owned toast straight
        // away, with no activity result.
        billing.setPaid("diamond_60", "uid=42");
        installBilling();
        setupAndWait();
        ggPay.pay("diamond_60", "uid=42");
        assertEquals("1,false", nextResult());
        assertEquals("You already own this item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payRefusedWithoutBillingOrWhileBusy() throws Exception {
        // No billing service on this device.
        ggPay.setupAndHandlePaid(activity);
        // Without installBilling the bind finds no service, so setup fails and pay only shows a
        // toast.
        idle();
        ggPay.pay("diamond_60", "uid=42");
        idle();
        assertEquals("Google Play billing is not available", ShadowToast.getTextOfLatestToast());

        installBilling();
        setupAndWait();
        ggPay.pay("diamond_60", "uid=42");
        // The second pay arrives while the first purchase screen is still open, so it is refused
        // with the busy toast.
        ggPay.pay("diamond_120", "uid=42");
        idle();
        assertEquals("A purchase is in progress, please wait", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        installBilling();
        setupAndWait();
        ggPay.pay("diamond_60", "uid=42");
        // The test's own call: the user pays; the stand-in signs nothing.
        Intent paid = billing.setPaid("diamond_60", "uid=42");
        // The returned purchase does not verify against the key, so -1 is reported.
        ggPay.handleActivityResult(GGPay.RC_REQUEST, Activity.RESULT_OK, paid);
        assertEquals("-1,false", nextResult());
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());

        // Nor is the owned purchase restored at the next start.
        ggPay.destroy();
        // Setting up again meets the owned purchase, yet the empty queue and notify log show that
        // it is not restored.
        setupAndWait();
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(notifyServer.received().isEmpty());
    }

    @Test
    public void purchaseResultsMapToResponseCodes() {
        installBilling();
        // A helper built directly, outside GGPay, so the raw IabResult codes can be seen.
        IabHelper helper = new IabHelper(activity, publicKey);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            }
        });
        idle();
        final List<Integer> codes = new ArrayList<Integer>();
        IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                codes.add(result.getResponse());
            }
        };
        // A paid Intent whose signature is replaced with one that does not match its data.
        Intent tampered = billing.setPaid("diamond_60", "uid=42")
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        // Four cases, paired by index: OK with no data, cancel with RESPONSE_CODE 1, OK with
        // RESPONSE_CODE 6, and OK with the tampered signature.
        int[] resultCodes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        Intent[] data = {null, new Intent().putExtra("RESPONSE_CODE", 1),
                new Intent().putExtra("RESPONSE_CODE", 6), tampered};
        for (int i = 0; i < data.length; i++) {
            helper.launchPurchaseFlow(activity, "diamond_120", 5, listener, "uid=42");
            // A request code other than the one the flow was launched with (5) is not handled.
            // Code 5 is handled and reports to the listener.
            assertFalse(helper.handleActivityResult(6, resultCodes[i], data[i]));
            assertTrue(helper.handleActivityResult(5, resultCodes[i], data[i]));
        }
        // Traced case by case: no data gives -1002, the cancel gives -1005, the error code 6
        // passes through as 6, and the failed signature check gives -1003.
        assertEquals("[-1002, -1005, 6, -1003]", codes.toString());
        helper.launchPurchaseFlow(activity, "diamond_60", 5, listener, "uid=42");
        // diamond_60 was marked owned by setPaid above, so launching it reports 7 straight away as
        // the fifth code, with no activity result.
        assertEquals(7, (int) codes.get(4));
    }

    @Test
    public void serverAnswerDecidesHandled() throws Exception {
        Purchase p = new Purchase("inapp",
                "{\"orderId\":\"GPA.1\",\"productId\":\"diamond_60\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        // The notify server checks the signature against the app's key: refused.
        assertFalse(GGPayServerUtil.handleGGPayByServer(p));
        // The purchase is refused, yet the server received one notification, so the call did reach
        // it.
        assertEquals(1, notifyServer.received().size());

        // answer[0] is the HTTP status and answer[1] the body the local server sends back. The
        // handler reads both on each request, so each case below only changes the array.
        final Object[] answer = new Object[2];
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The second init points the server util at the local server. Null is passed as the
        // listener, since no purchase results are expected.
        ggPay.init(publicKey, "http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
        try {
            answer[0] = 200;
            answer[1] = "result=success";
            // Only status 200 with the body result=success counts as handled. A 500, or a 200 with
            // an empty body, does not.
            assertTrue(GGPayServerUtil.handleGGPayByServer(p));
            answer[0] = 500;
            assertFalse(GGPayServerUtil.handleGGPayByServer(p));
            answer[0] = 200;
            answer[1] = "";
            assertFalse(GGPayServerUtil.handleGGPayByServer(p));
        } finally {
            server.stop(0);
        }
    }
}
