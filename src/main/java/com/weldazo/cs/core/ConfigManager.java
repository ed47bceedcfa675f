/*
 * Runs the SDK's connect-and-login sequence and keeps its settings. login sets state 2 and starts
 * a thread that opens a socket to the configured L host and sends a login request; each socket
 * gets a reader thread that feeds responses to PacketDispatcher, which hands ServerAddressResponse
 * and RegisterResponse back to onPacket. A good address reply installs the session key, connects
 * to the named U server and registers; a good register reply sets state 3 and goes online. State
 * changes and swaps of the current link happen under the SessionState monitor, and the current
 * link decides whether a closed link counts as lost.
 */
package com.weldazo.cs.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.weldazo.app.net.upload.download.GetWelcomeMsgRequest;
import com.weldazo.app.packet.MessageType;
import com.weldazo.app.packet.Packet;
import com.weldazo.app.packet.PacketEvent;
import com.weldazo.app.packet.PacketListener;
import com.weldazo.app.net.ConnectionManager;
import com.weldazo.app.net.KeepAliveReceiver;
import com.weldazo.app.net.MessageRegistry;
import com.weldazo.app.net.PacketDispatcher;
import com.weldazo.app.net.TcpConnection;
import com.weldazo.app.type.ElementType;
import com.weldazo.chat.session.ChatDispatcher;
import com.weldazo.chat.session.SessionManager;
import com.weldazo.cssdk.main.CSService;
import com.weldazo.image.util.ByteReader;
import com.weldazo.image.util.Logger;
import com.weldazo.protocol.request.LoginRequest;
import com.weldazo.protocol.request.RegisterRequest;
import com.weldazo.protocol.response.BaseResponse;
import com.weldazo.protocol.response.RegisterResponse;
import com.weldazo.protocol.response.ServerAddressResponse;
import com.weldazo.voice.callback.AppConfig;
import com.weldazo.voice.callback.SessionState;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Holds the SDK's context and settings and runs the login flow: login request to the L server,
 * register with the session key at the U server it names, then online. States are changed under
 * the SessionState lock.
 */
public class ConfigManager implements PacketListener {

    private static final String TAG = ConfigManager.class.getSimpleName();

    private static final String SDK_VERSION = "1.0";

    private static ConfigManager instance;

    private Context context;

    /**
     * Guards the one-time setup, so repeated init calls do not register the message types or add
     * the listeners twice.
     */
    private boolean registered = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 当前连接，被替换或主动关闭的连接静默结束
    private TcpConnection current;

    private String user;

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Called on the main thread: the dispatchers' handlers bind to the thread that first touches
     * them.
     */
    public synchronized void init(Context context) {
        // The application context is kept, so the long-lived singleton does not pin an activity.
        this.context = context.getApplicationContext();
        // Settings are read again on every init, so manifest values replace the AppConfig values
        // each time.
        readSettings(this.context);
        if (!registered) {
            registered = true;
            MessageRegistry.registerGlobal(MessageType.DEFUALT);
            PacketDispatcher.addListener(ChatDispatcher.getInstance());
            PacketDispatcher.addListener(this);
        }
    }

    public Context getContext() {
        return context;
    }

    // manifest中的服务器地址
    private static void readSettings(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            if (meta == null) {
                return;
            }
            // Each value keeps its current AppConfig setting when its key is absent.
            AppConfig.loginHost = readString(meta, "QPLUS_CS_LOGIN_HOST", AppConfig.loginHost);
            // A port that is not a number throws NumberFormatException, caught below: the login
            // host set just above stays, while the port and every later value keep their old
            // settings.
            AppConfig.loginPort = Integer.parseInt(readString(meta, "QPLUS_CS_LOGIN_PORT",
                    String.valueOf(AppConfig.loginPort)));
            AppConfig.serverUrl = readString(meta, "QPLUS_CS_SERVER_URL", AppConfig.serverUrl);
            AppConfig.baseUrl = readString(meta, "QPLUS_CS_FILE_URL", AppConfig.baseUrl);
            AppConfig.IMG_HOST = readString(meta, "QPLUS_CS_IMG_HOST", AppConfig.IMG_HOST);
        } catch (Exception e) {
            Logger.error(TAG, "read settings failed: " + e);
        }
    }

    private static String readString(Bundle meta, String key, String def) {
        // meta.get returns the raw object, which may be an Integer for a numeric manifest value;
        // toString covers both cases.
        Object value = meta.get(key);
        return value == null ? def : value.toString();
    }

    /**
     * Starts the login flow on its own thread. Ignored for an empty name, while logging in, or when
     * this user is already online.
     */
    public void login(final String username) {
        // A null or empty name returns before any state change.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        synchronized (SessionState.getInstance()) {
            // State 2 means a login is under way; state 3 with the same name means this user is
            // online. A different name while online goes ahead.
            if (SessionState.state == 2
                    || (SessionState.state == 3 && username.equals(user))) {
                return;
            }
            // State and user are set under the lock before the thread starts, so a second login
            // call arriving meanwhile is refused.
            SessionState.state = 2;
            user = username;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                loginToL(username);
            }
        }, "cs-login").start();
    }

    private void loginToL(String username) {
        PacketDispatcher dispatcher = PacketDispatcher.getInstance();
        TcpConnection conn = null;
        try {
            synchronized (SessionState.getInstance()) {
                // Checked again because logout, cancelLogin or a login for another user may have
                // run before this thread started; the stale attempt then stops without touching
                // the link.
                if (SessionState.state != 2 || !username.equals(user)) {
                    return;
                }
                // The old link is closed and cleared first, so its reader's linkLost finds it no
                // longer current and stays silent.
                closeQuietly(current);
                current = null;
                // Dispatcher contents and the key left from an earlier session are reset before
                // the new link starts.
                dispatcher.clearAll();
                PacketDispatcher.setSecretKey(null);
                dispatcher.setStarted(true);
            }
            conn = connect(AppConfig.loginHost, AppConfig.loginPort);
            // Null means the login was cancelled while connecting; connect has already closed the
            // socket.
            if (conn == null) {
                return;
            }
            // The request body comes from the message type's template and is filled here, with the
            // name sent as an ELT_USERNAME element.
            LoginRequest req = (LoginRequest) MessageType.C2L_REQ_LOGIN.getBody();
            req.buildLogin(Packet.versionTag, ElementType.ELT_USERNAME.ordinal(), username,
                    AppConfig.appKey, deviceId(), SDK_VERSION);
            dispatcher.send(req);
            Logger.debug(TAG, "login L " + AppConfig.loginHost + ":" + AppConfig.loginPort);
        } catch (Exception e) {
            Logger.error(TAG, "login failed: " + e);
            // When connect throws, conn is still null and current is null too, so the equality
            // check passes and linkLost takes the offline path.
            linkLost(conn);
        }
    }

    private String deviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; an empty string is sent then.
        return id == null ? "" : id;
    }

    /**
     * Opens a socket, makes it the current link and starts its reader; returns null when the login
     * was cancelled meanwhile (the new socket is closed then).
     */
    private TcpConnection connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        // Blocks for up to 30,000 ms; a timeout or refusal throws IOException to the caller.
        socket.connect(new InetSocketAddress(host, port), 30 * 1000);
        synchronized (SessionState.getInstance()) {
            // Checked after the blocking connect, because a logout or cancel may have run while it
            // waited.
            if (SessionState.state != 2) {
                socket.close();
                return null;
            }
            TcpConnection old = current;
            // The new link becomes current before the old one is closed, so the old reader's
            // linkLost finds it superseded and returns quietly.
            current = ConnectionManager.create(socket, PacketDispatcher.getInstance());
            closeQuietly(old);
            startReader(current);
            return current;
        }
    }

    private void startReader(final TcpConnection conn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(conn.getInputStream());
                    // Each frame is a 5-byte header and then a body; byte 0 is passed on as the
                    // encryption flag, and ByteReader reads the body length and message id from
                    // the header.
                    byte[] header = new byte[5];
                    for (; ; ) {
                        in.readFully(header);
                        int len = ByteReader.readShortAt1(header);
                        int id = ByteReader.readShortAt3(header);
                        byte[] body = new byte[len];
                        // The body is always read, even for an unknown id, so the next read starts
                        // at the next header.
                        in.readFully(body);
                        BaseResponse resp = MessageRegistry.getInstance().findPacket(id);
                        if (resp == null) {
                            // An id with no registered response is skipped.
                            continue;
                        }
                        resp.setEncrypt(header[0]);
                        resp.setBody(body);
                        PacketDispatcher.getInstance().onPacketReceived(resp);
                    }
                } catch (Exception e) {
                    // Any end of the stream, including EOF or a close from this class, lands here
                    // and then in linkLost, which decides whether it counts as a loss.
                    Logger.debug(TAG, "link closed: " + e);
                }
                linkLost(conn);
            }
        }, "cs-reader").start();
    }

    /**
     * Loss of the current link (connect error, EOF, reply timeout) or a refused login: offline,
     * state 1, queues and session cleared. A superseded or deliberately closed link ends silently.
     */
    private void linkLost(TcpConnection conn) {
        synchronized (SessionState.getInstance()) {
            // Returns for a link that is no longer current or when the state is neither 2 nor 3,
            // so a superseded link, a logout or a cancel never sends a second offline report.
            if (conn != current || (SessionState.state != 2 && SessionState.state != 3)) {
                return;
            }
            Logger.info(TAG, "offline");
            current = null;
            closeQuietly(conn);
            SessionState.state = 1;
            KeepAliveReceiver.stop(context);
            PacketDispatcher.getInstance().setStarted(false);
            ChatClient.getInstance().setOnline(false);
            // The error packet goes through the dispatcher, so its listeners learn the link was
            // lost.
            PacketDispatcher.getInstance().onPacketReceived(
                    (BaseResponse) MessageType.ERROR_PACKET.getBody());
        }
    }

    @Override
    public void onPacket(PacketEvent event) {
        BaseResponse packet = event.getPacket();
        if (packet instanceof ServerAddressResponse) {
            onServerAddress((ServerAddressResponse) packet);
        } else if (packet instanceof RegisterResponse) {
            onRegistered((RegisterResponse) packet);
        }
    }

    private void onServerAddress(ServerAddressResponse resp) {
        TcpConnection conn = current;
        // Address replies outside state 2, such as after a cancel, are ignored.
        if (SessionState.state != 2) {
            return;
        }
        // A refusal or a missing address closes the L link through linkLost, which sets state 1.
        if (!resp.isSuccess() || resp.getServerAddress() == null) {
            Logger.error(TAG, "login refused");
            linkLost(conn);
            return;
        }
        try {
            byte[] key = resp.getSessionKey();
            long uid = resp.getUid();
            AppConfig.uid = String.valueOf(uid);
            // toHex example: key bytes 0x0a and 0xff give "0aff".
            AppConfig.ukey = toHex(key);
            // The key is installed before connecting to U and is also passed into the register
            // request.
            PacketDispatcher.setSecretKey(key);
            // Connecting to U makes that link current and closes the L link; the L reader's
            // linkLost then returns silently.
            conn = connect(resp.getServerAddress().getHostAddress(), resp.getPort());
            if (conn == null) {
                return;
            }
            RegisterRequest req = (RegisterRequest) MessageType.C2U_REQ_LOGIN.getBody();
            req.buildRegister(Packet.versionTag, "android", key, uid);
            PacketDispatcher.getInstance().send(req);
            Logger.debug(TAG, "register U " + resp.getServerAddress() + ":" + resp.getPort());
        } catch (Exception e) {
            Logger.error(TAG, "register failed: " + e);
            // If connect threw, conn is still the L link and still current, so linkLost takes the
            // offline path.
            linkLost(conn);
        }
    }

    private void onRegistered(RegisterResponse resp) {
        TcpConnection conn = current;
        // A nonzero code closes the current link and goes offline through linkLost.
        if (resp.getCode() != 0) {
            Logger.error(TAG, "register refused " + resp.getCode());
            linkLost(conn);
            return;
        }
        synchronized (SessionState.getInstance()) {
            // A reply after logout or cancel leaves the state as that call set it.
            if (SessionState.state != 2) {
                return;
            }
            // Only here does the state become 3, which lets login skip a repeat for this user.
            SessionState.state = 3;
            ChatClient.getInstance().setOnline(true);
            KeepAliveReceiver.start(context);
        }
        Logger.info(TAG, "online");
        // The welcome-message request is started on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new GetWelcomeMsgRequest(AppConfig.appKey).execute();
            }
        });
        // 离线时提交的绑定
        if (CSService.toBeBind) {
            // A bind requested while offline is sent now, routed back through CSService.
            CSLauncher.bindAccount(context, CSService.bindAccount);
        }
    }

    public void logout() {
        disconnect(0);
    }

    public void cancelLogin() {
        disconnect(1);
    }

    /**
     * logout leaves state 0 and cancelLogin state 1. Both end with no current link, the dispatcher
     * stopped and cleared, no key, no session and the client offline.
     */
    private void disconnect(int state) {
        synchronized (SessionState.getInstance()) {
            TcpConnection conn = current;
            // current is cleared before the close, so the reader's linkLost sees a non-current
            // link and returns without reporting a loss.
            current = null;
            closeQuietly(conn);
            // context is null until init, so a disconnect before init skips stopping the
            // keep-alive.
            if (context != null) {
                KeepAliveReceiver.stop(context);
            }
            PacketDispatcher dispatcher = PacketDispatcher.getInstance();
            dispatcher.setStarted(false);
            dispatcher.clearAll();
            PacketDispatcher.setSecretKey(null);
            SessionManager.getInstance().clearSession();
            ChatClient.getInstance().setOnline(false);
            SessionState.state = state;
        }
    }

    private static void closeQuietly(TcpConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (Exception e) {
            // If close fails, the raw socket is closed directly and any further error is dropped.
            try {
                conn.getSocket().close();
            } catch (Exception e1) {
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns a negative byte into 0 to 255, so 0xff prints as "ff" and is not
            // sign-extended.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
