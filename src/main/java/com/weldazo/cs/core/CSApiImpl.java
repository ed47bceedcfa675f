/*
 * Implements the SDK's public API. init prepares config, storage and the launcher, then checks
 * manifest permissions, username length, the manifest app key and that the chat screen is closed.
 * When no username is given it assigns a device-based ID, then starts the launcher. A started
 * flag, set by init and cleared by releaseCS, decides whether startCS opens anything. Listener
 * registration and pop-entry visibility go straight to the ChatClient singleton, and bindAccount
 * validates an ID before handing it to CSLauncher.
 */
package com.weldazo.cs.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.weldazo.voice.callback.AppConfig;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StoragePaths;
import com.weldazo.cssdk.main.ICSAPI;
import com.weldazo.cssdk.main.IUnReadMessageListener;
import com.weldazo.cssdk.main.exception.CSInitialException;
import com.weldazo.cssdk.main.exception.CSUnValidateOperationException;
import com.weldazo.cssdk.ui.CSEnterButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * Public entry point for the customer-service SDK. init must succeed before startCS does anything,
 * and neither init nor releaseCS is allowed while the chat screen is open.
 */
public class CSApiImpl implements ICSAPI {

    // 是否已调用init
    private boolean started = false;

    /*
     * (非 Javadoc)
     *
     * @see
     * com.weldazo.cssdk.main.ICSAPI#init(android.content.Context, java.lang.String)
     */
    @Override
    public synchronized String init(Context context, String username)
            throws CSInitialException, CSUnValidateOperationException {
        // 配置文件
        ConfigManager.getInstance().init(context);
        // 文件管理
        ChatClient.getInstance();
        // These setup calls run before any validation below, so an init that later throws has
        // already made them.
        StoragePaths.init(context);
        CSLauncher.prepare(context);
        // 权限
        checkPermissions(context);
        // username
        checkUserName(username);
        // app key
        AppConfig.appKey = readAppKey(context);
        // 是否已经启动
        checkChatNotOpen();
        // 分配ID
        if (TextUtils.isEmpty(username)) {
            // A null or empty username reaches here, because checkUserName only rejects non-null
            // names longer than 40 characters. resolveUserId can still return null or empty, and
            // the next check turns that into an init failure.
            username = resolveUserId(context);
            Logger.info("", "username是空字符串，自动分配ID:" + username);
            if (TextUtils.isEmpty(username)) {
                throw new CSInitialException("username：用户名不能为空！");
            }
        }
        // 启动
        CSLauncher.start(context, username);
        // started becomes true only after CSLauncher.start returns normally; any earlier exception
        // leaves it at its previous value.
        started = true;
        // The caller gets back either its own username or the resolved device ID, so it can reuse
        // that ID later.
        return username; // 返回userID
    }

    /*
     * (非 Javadoc)
     *
     * @see com.weldazo.cssdk.main.ICSAPI#startCS(android.content.Context,
     * java.lang.String)
     */
    @Override
    public void startCS(Context activity, String tag) {
        // Before a successful init, or after releaseCS, the call only logs a warning and opens
        // nothing.
        if (started) {
            CSLauncher.startChat(activity, tag);
        } else {
            Logger.warn("", "没有在startCS之前调用init");
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.weldazo.cssdk.main.ICSAPI#addUnReadMessageListener(com.weldazo.cssdk.main.
     * IUnReadMessageListener)
     */
    @Override
    public void addUnReadMessageListener(IUnReadMessageListener listener) {
        // Registration goes directly to the ChatClient singleton and does not depend on started.
        ChatClient.getInstance().addUnReadMessageListener(listener);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.weldazo.cssdk.main.ICSAPI#removeUnReadMessageListener(com.weldazo.cssdk.main
     * .IUnReadMessageListener)
     */
    @Override
    public void removeUnReadMessageListener(IUnReadMessageListener listener) {
        ChatClient.getInstance().removeUnReadMessageListener(listener);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.weldazo.cssdk.main.ICSAPI#setShowPopEnter(android.content.Context,
     * boolean)
     */
    @Override
    public void setShowPopEnter(Context context, boolean isShow) {
        // Without overlay permission, the request is silently dropped and the entry stays
        // unchanged.
        if (hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            ChatClient.getInstance().setShowPopEnter(isShow);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.weldazo.cssdk.main.ICSAPI#getPopButton(android.content.Context)
     */
    @Override
    public CSEnterButton getPopButton(Context context) {
        // The button is obtained with the application context rather than the context passed in.
        return CSEnterButton.getInstance(context.getApplicationContext());
    }

    /**
     * 获取客户的UUID
     */
    private synchronized String resolveUserId(Context context) {
        // ANDROID_ID is returned on every API level except 8. On level 8 that value is discarded
        // and the ID comes from the SharedPreferences key "ids", then from the serialized config
        // file. Only when both are empty is a random UUID generated and written to both, so later
        // calls on that device return the same value.
        int versionSdk = Build.VERSION.SDK_INT;
        String ids = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (versionSdk == 8) {
            SharedPreferences sp = context.getSharedPreferences("cssdkcdg", Context.MODE_PRIVATE);
            ids = sp.getString("ids", "");
            if (TextUtils.isEmpty(ids)) {
                ids = loadObject(StoragePaths.getConfigFile().getAbsolutePath());
                if (TextUtils.isEmpty(ids)) {
                    ids = UUID.randomUUID().toString();// 生成一个随机的UUID
                    SharedPreferences.Editor editor = sp.edit();// 获取编辑器
                    editor.putString("ids", ids);
                    editor.commit();// 提交修改
                    saveObject(ids, StoragePaths.getConfigFile().getAbsolutePath());
                }
            }
        }
        return ids;
    }

    /**
     * Serializes t to path, replacing any existing content. Returns true only when both the write
     * and the flush succeed; exceptions are printed rather than thrown.
     */
    private static <T> boolean saveObject(T t, String path) {
        boolean success = false;
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(path));
            oos.writeObject(t);
            oos.flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * createNewFile makes a missing file exist, so a first read sees an empty file: the
     * ObjectInputStream constructor throws, the exception is printed and null is returned, which
     * resolveUserId treats as no stored ID. Because the cast is unchecked, a stored object of
     * another type fails at the caller's assignment, outside this method's catch.
     */
    @SuppressWarnings("unchecked")
    private static <T> T loadObject(String path) {
        T t = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        File file = new File(path);
        try {
            file.createNewFile();
            fis = new FileInputStream(path);
            ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();
            ois.close();
            t = (T) obj;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fis != null) {
                // the object stream failed on an empty file and never took the file stream over
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return t;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.weldazo.cssdk.main.ICSAPI#releaseCS(android.content.Context)
     */
    @Override
    public synchronized void releaseCS(Context context) throws CSUnValidateOperationException {
        // 是否已经启动
        checkChatNotOpen();
        // releaseCS refuses while the chat screen is open. Otherwise it hides the pop-up entry
        // when overlay permission is held, stops the launcher and clears started, so startCS does
        // nothing until init runs again.
        if (hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            setShowPopEnter(context, false);
        }
        CSLauncher.stop(context);
        started = false;
    }

    /**
     * 检查权限
     */
    private void checkPermissions(Context context) throws CSInitialException {
        // The checks run in a fixed order and the first missing permission throws, so the message
        // names only that one. For example, with both INTERNET and RECORD_AUDIO missing, INTERNET
        // is reported.
        Logger.debug("", "check permission");
        if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            throw new CSInitialException("缺少权限：" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(context, Manifest.permission.INTERNET)) {
            throw new CSInitialException("缺少权限：" + Manifest.permission.INTERNET);
        }
        if (!hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            throw new CSInitialException("缺少权限：" + Manifest.permission.RECORD_AUDIO);
        }
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            throw new CSInitialException("缺少权限：" + Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            throw new CSInitialException("缺少权限：" + Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        Logger.debug("", "check permission success");
    }

    /**
     * checkCallingOrSelfPermission counts a grant held by either the calling process or this app.
     */
    private boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 检测用户ID
    private void checkUserName(String username) throws CSInitialException {
        // Null passes here and is resolved later in init. A 40-character name is allowed; 41
        // characters throw.
        if (username != null) {
            if (username.length() > 40) {
                throw new CSInitialException("method init: param username'lenth must less-than 40");
            }
        }
    }

    /**
     * Unlike checkUserName, both null and empty throw here. The length test comes before the empty
     * test, so a 41-character ID reports the length error.
     */
    private void checkPertainId(String id) throws CSInitialException {
        if (id == null) {
            throw new CSInitialException("method bindAccount: param pertainID null");
        } else {
            if (id.length() > 40) {
                throw new CSInitialException(
                        "method bindAccount: param pertainID'lenth must less-than 40");
            } else {
                if (id.equals("")) {
                    throw new CSInitialException(
                            "method bindAccount: param pertainID null string");
                }
            }
        }
    }

    // 读取manifest中配置的APP_KEY
    private String readAppKey(Context context) throws CSInitialException {
        Logger.debug("", "check app key");
        ApplicationInfo appInfo = null;
        Object appKey = null;
        // 全局键是否配置
        try {
            // A NameNotFoundException for the app's own package is rethrown as CSInitialException
            // carrying its message.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new CSInitialException("init error : " + e.getMessage());
        }

        try {
            // A missing metaData bundle and a missing key both cause a NullPointerException in
            // this block, so both are reported as an invalid APP_KEY rather than with the
            // not-found message below. A numeric meta-data value is accepted and converted to its
            // decimal string.
            appKey = appInfo.metaData.get("QPLUS_CS_APP_KEY");
            appKey = appKey.toString();
        } catch (Exception e) {
            throw new CSInitialException("init error : 不合法的APP_KEY");
        }

        // This is reached only when a value exists, and it rejects a value whose string form is
        // empty.
        if (TextUtils.isEmpty(appKey.toString())) {
            throw new CSInitialException(
                    "init error : meta-data[QPLUS_CS_APP_KEY] in manifest <application> tag is empty or not found");
        }
        Logger.debug("", "check app key success");
        return appKey.toString();
    }

    private void checkChatNotOpen() throws CSUnValidateOperationException {

        // An open chat screen blocks both init and releaseCS.
        if (ChatClient.getInstance().isChatOpen()) {
            throw new CSUnValidateOperationException(
                    "客服界面已经启动，调用初始化无效，只有在客服界面finish()后才有效");
        }
    }

    /**
     * bindAccount does not look at started; it only validates the ID before passing it on.
     */
    @Override
    public void bindAccount(Context context, String pertainID)
            throws CSInitialException {
        checkPertainId(pertainID);
        CSLauncher.bindAccount(context, pertainID);
    }

}
