package com.weldazo.cs.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.weldazo.cssdk.main.CSAPIFactory;
import com.weldazo.cssdk.main.CSService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.cs.CsServer;

/**
 * The device's part for the CS job tests, a rule around each test: the manifest's permissions
 * granted, the stand-in CS server running, started and stopped services delivered to one
 * CSService, main looper idled.
 */
public class CsDevice extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CsServer server = new CsServer();
    public Activity activity;
    private ServiceController<CSService> service;
    private int startId;

    @Override
    protected void before() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // another test run on this machine may hold the ports for a while
        for (int i = 0; ; i++) {
            try {
                server.start();
                break;
            } catch (BindException e) {
                if (i == 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Delivers services and runs the main looper until the condition holds (about 20 s at most). */
    public void settle(Callable<Boolean> until) throws Exception {
        for (int round = 0; round < 400; round++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (until.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(CSService.class, i).create();
            }
            service.withIntent(i).startCommand(0, ++startId);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Waits until the user is online at the server and in the SDK. */
    public void awaitOnline(final String user) throws Exception {
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return server.isOnline(user) && ChatClient.getInstance().isOnline();
            }
        });
    }

    /** Waits until the user is offline at the server and in the SDK. */
    public void awaitOffline(final String user) throws Exception {
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return !server.isOnline(user) && !ChatClient.getInstance().isOnline();
            }
        });
    }

    @Override
    protected void after() {
        try {
            CSAPIFactory.getCSAPI().releaseCS(app);
        } catch (Exception e) {
        }
        deliver();
        if (service != null) {
            service.destroy();
        }
        server.stop();
        // requests still running fail now; their results reach the main looper before the next test
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
