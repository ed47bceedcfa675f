package com.weldazo.cs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.cssdk.main.CSService;
import com.weldazo.cssdk.main.exception.CSInitialException;
import com.weldazo.cssdk.main.exception.CSUnValidateOperationException;
import com.weldazo.cssdk.ui.ClientChatActivity;
import com.weldazo.voice.callback.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSApiImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CSApiImpl api = new CSApiImpl();

    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.SYSTEM_ALERT_WINDOW};

    private void expectInitFails(String name, Class<? extends Exception> type, String text) {
        try {
            api.init(app, name);
            fail("init passed");
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void permissionsAreCheckedInOrder() {
        expectInitFails("u1", CSInitialException.class, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[2], PERMISSIONS[3]);
        expectInitFails("u1", CSInitialException.class, Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    @Test
    public void nameLongerThan40IsRefused() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        expectInitFails("12345678901234567890123456789012345678901", CSInitialException.class, "40");
        assertEquals("1234567890123456789012345678901234567890",
                api.init(app, "1234567890123456789012345678901234567890"));
        assertEquals("cs_app_key_ifh", AppConfig.appKey);
    }

    @Test
    public void emptyNameGetsAndroidId() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", api.init(app, ""));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CSService.ACTION_INIT, start.getAction());
        assertEquals("a1b2c3", start.getStringExtra("CS_USER_NAME"));
    }

    @Test
    public void refusedWhileChatScreenIsOpen() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        DatabaseManager.getInstance().open(app, "cssdk", "u2");
        ClientChatActivity screen = new ClientChatActivity();
        try {
            ChatClient.getInstance().attachChatActivity(screen);
            // init and releaseCS are both refused
            expectInitFails("u2", CSUnValidateOperationException.class, "");
            try {
                api.releaseCS(app);
                fail("release passed");
            } catch (CSUnValidateOperationException expected) {
            }
        } finally {
            ChatClient.getInstance().detachChatActivity(screen);
        }
    }
}
