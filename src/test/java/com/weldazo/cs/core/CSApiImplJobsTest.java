package com.weldazo.cs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.weldazo.app.net.upload.download.BaseRequest;
import com.weldazo.app.net.upload.download.GetCsInfoRequest;
import com.weldazo.app.net.upload.download.GetWelcomeMsgRequest;
import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.app.net.upload.UploadStateListener;
import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.chat.session.SessionManager;
import com.weldazo.cssdk.main.CSAPIFactory;
import com.weldazo.cssdk.main.ICSAPI;
import com.weldazo.cssdk.main.IUnReadMessageListener;
import com.weldazo.cssdk.ui.CSEnterButton;
import com.weldazo.cssdk.ui.ClientChatActivity;
import com.weldazo.image.util.BitmapLoader;
import com.weldazo.message.model.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.cs.CsServer;

@RunWith(RobolectricTestRunner.class)
public class CSApiImplJobsTest {
    private final ICSAPI api = CSAPIFactory.getCSAPI();
    @Rule
    public final CsDevice device = new CsDevice();

    private void login(String user) throws Exception {
        assertEquals(user, api.init(device.activity, user));
        device.awaitOnline(user);
    }

    @Test
    public void bindAccountIsStoredAtTheServer() throws Exception {
        login("bind-user");
        api.bindAccount(device.activity, "player-42");
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return "player-42".equals(device.server.boundAccount("bind-user"));
            }
        });
    }

    @Test
    public void unreadListenersHearEachIncomingMessageUntilRemoved() throws Exception {
        final List<Integer> counts = new ArrayList<Integer>();
        IUnReadMessageListener listener = new IUnReadMessageListener() {
            public void onUnReadMessageChanged(int unRead) {
                counts.add(unRead);
            }
        };
        api.addUnReadMessageListener(listener);
        login("unread-user");
        device.server.pushMessage("unread-user", "one");
        device.server.pushMessage("unread-user", "two");
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return counts.contains(2);
            }
        });
        api.removeUnReadMessageListener(listener);
        counts.clear();
        device.server.pushMessage("unread-user", "three");
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().getUnreadCount() == 3;
            }
        });
        assertTrue(counts.isEmpty());
    }

    @Test
    public void popEntryDragsShowsUnreadAndOpensChat() throws Exception {
        login("pop-user");
        api.setShowPopEnter(device.activity, true);
        final CSEnterButton button = api.getPopButton(device.activity);
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return button.getParent() != null;
            }
        });
        device.server.pushMessage("pop-user", "hello");
        final TextView badge = (TextView) button.getChildAt(0);
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = lp.x;
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 130, 100);
        touch(button, MotionEvent.ACTION_MOVE, 160, 120);
        touch(button, MotionEvent.ACTION_UP, 160, 120);
        device.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        device.deliver();
        assertEquals(x + 30, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        assertNull(shadowOf(device.app).getNextStartedActivity());

        touch(button, MotionEvent.ACTION_DOWN, 160, 120);
        touch(button, MotionEvent.ACTION_UP, 160, 120);
        final Intent[] started = new Intent[1];
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(device.app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(ClientChatActivity.class.getName(), started[0].getComponent().getClassName());

        api.setShowPopEnter(device.activity, false);
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return button.getParent() == null;
            }
        });
    }

    @Test
    public void welcomeTextComesFromTheServerOncePerAgent() throws Exception {
        login("welcome-user");
        assertEquals(CsServer.WELCOME, GetWelcomeMsgRequest.getWelcomeMsg());
        SessionManager.getInstance().requestCustomerService(new byte[] {'t'});
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().getMaxId() == 1;
            }
        });
        Cursor c = DatabaseManager.getInstance().queryHistory(1, 1, true);
        assertTrue(c.moveToFirst());
        assertEquals(CsServer.WELCOME, ((TextMessage) com.weldazo.message.model.Message.fromCursor(c)).getText());
        c.close();

        // same user, same agent: no second welcome
        SessionManager.getInstance().endSession();
        SessionManager.getInstance().requestCustomerService(new byte[] {'t'});
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return SessionManager.getInstance().getSession() != null;
            }
        });
        assertEquals(1, DatabaseManager.getInstance().getMaxId());
    }

    @Test
    public void assignedAgentsInfoAndHeadAreFetched() throws Exception {
        login("info-user");
        SessionManager.getInstance().requestCustomerService(new byte[] {'t'});
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().getCustomerService(501) != null;
            }
        });
        assertEquals("客服小美", DatabaseManager.getInstance().getCustomerService(501).getName());

        final List<Integer> whats = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        String head = DatabaseManager.getInstance().getCustomerService(501).getHead();
        assertNull(BitmapLoader.getInstance().loadBitmap(head, true, handler));
        device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return whats.contains(5566);
            }
        });
        assertNotNull(BitmapLoader.getInstance().loadBitmap(head, true, handler));
    }

    @Test
    public void changedAgentInfoReplacesTheStoredOne() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.open(device.app, "cssdk", "agent-user");
        CustomerService cs = new CustomerService();
        cs.setCsId(7);
        cs.setName("old");
        db.insertOrUpdateCustomerService(cs);
        cs.setName("new");
        cs.setLevel(3);
        db.insertOrUpdateCustomerService(cs);
        assertEquals("new", db.getCustomerService(7).getName());
        assertEquals(3, db.getCustomerService(7).getLevel());
    }

    @Test
    public void infoListenerHearsOnlyEachRequestsOutcome() throws Exception {
        login("outcome-user");
        final List<String> heard = new ArrayList<String>();
        UploadStateListener listener = new UploadStateListener() {
            public void onUploadInfo(BaseRequest request) {
                heard.add("info");
            }
            public void onUploaded(String id) {
                heard.add("uploaded");
            }
            public void onFailed() {
                heard.add("failed");
            }
            public void onCancelled() {
                heard.add("cancelled");
            }
        };
        // the server knows agent 501 only
        for (long csId : new long[] {501, 502}) {
            GetCsInfoRequest request = new GetCsInfoRequest(csId);
            request.setListener(listener);
            request.executeDefaultSync(request);
        }
        assertEquals(Arrays.asList("info", "failed"), heard);
    }

    private static void touch(View v, int action, float rawX, float rawY) {
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
        // inside the button; only the raw (screen) position moves
        e.offsetLocation(5 - rawX, 5 - rawY);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
