/*
 * Implements the public API by sending socket requests through an EventDispatcher session and HTTP
 * commands through the shared queue, and by relaying voice recording and stream playback
 * callbacks. The listener lists, the entered-room table and the sink list are created here and
 * handed to the dispatcher, so both sides see the same instances. Chat notifications raised here
 * are posted to the notify handler, while stream playback callbacks go straight to the stream
 * listener. Voice talk runs through the TalkSession singleton: direct talk starts recording at
 * once, but room talk first requests the mic and only records once onTalkRequestResult reports a
 * grant.
 */
package com.taldelor.api.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.StreamPlayer;
import com.taldelor.api.media.StreamPlayCallback;
import com.taldelor.api.media.TalkSession;
import com.taldelor.api.media.VoiceManager;
import com.taldelor.api.media.VoiceTalkCallback;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.BaseSessionListener;
import com.taldelor.api.net.CommandType;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.type.MessageType;
import com.taldelor.api.net.command.DownloadFileCommand;
import com.taldelor.api.net.command.GetChatMsgHistoryCommand;
import com.taldelor.api.net.command.GetKeywordCommand;
import com.taldelor.api.net.command.ModifyUserCommand;
import com.taldelor.api.net.command.ReportCommand;
import com.taldelor.api.net.command.RoomListCommand;
import com.taldelor.api.net.command.UserInfoCommand;
import com.taldelor.api.net.packet.EnterRoomRequest;
import com.taldelor.api.net.packet.LeaveRoomRequest;
import com.taldelor.api.net.packet.SendRoomMessageRequest;
import com.taldelor.api.net.packet.RoomVoiceCheckRequest;
import com.taldelor.api.net.packet.RoomUserListRequest;
import com.taldelor.api.net.packet.GrabMicRequest;
import com.taldelor.api.net.packet.ReleaseMicRequest;
import com.taldelor.api.net.packet.SendUserMessageRequest;
import com.taldelor.api.utils.Log;
import com.taldelor.api.utils.StringUtil;
import com.taldelor.api.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taldelor API implement class.
 * 
 */
public final class TaldelorApiImpl implements TaldelorAPI, TaldelorLoginListener, TaldelorRoomListener, EventSink, VoiceTalkCallback, StreamPlayCallback {

    /**
     * Flag values accepted by getUserState; any other flag yields null.
     */
    private static final String TALDELOR_SELF_USERID_FLAG = "taldelor_self_userid";

    private static final String TALDELOR_ENTERED_ROOMS_FLAG = "taldelor_entered_rooms";

    /**
     * Package-private so the fetch, notifier and registration classes can pass username and appKey
     * to listeners and to the registration key.
     */
    String username;

    String appKey;

    private AbsContext context;

    /**
     * Notify handler; fetch results, talk events and the registration outcome are all posted here.
     */
    AbsHandler handler;

    /**
     * Handed to the keyword fetch after a successful login.
     */
    private AbsHandler loginHandler;

    private AbsHttpQueue httpQueue;

    private AbsBundle config;

    /**
     * The EventDispatcher that carries every socket request sent by this class.
     */
    private BaseSessionListener session;

    /**
     * Set under this object's monitor in registerMachineOnce and cleared by RegMachineTask after
     * its attempt.
     */
    boolean registering = false;

    /**
     * Room id to RoomSession, shared with the dispatcher; getUserState copies its rooms out under
     * the table's lock.
     */
    private Hashtable<Long, EventDispatcher.RoomSession> enteredRooms = new Hashtable<Long, EventDispatcher.RoomSession>();

    /**
     * Bytes counted by sendVoiceChunk during one room talk. It is reset when a talk starts and
     * logged when it stops.
     */
    private long streamBytes = 0;

    /**
     * TaldelorAPI constructor.
     * 
     * @param context
     *            The Abstract Context you used in your application.
     * @param appKey
     *            The AppKey of the application.
     * @param username
     *            The username of Taldelor User in your application.
     * @param config
     *            Assigned config.
     * @param notifyPipe
     *            The Abs handler which receives event notifications.
     * @param httpQueue
     *            The Abs http queue.
     * @param loginPipe
     *            Abs handler
     */
    public TaldelorApiImpl(AbsContext context, String appKey, String username,
            AbsBundle config, AbsHandler notifyPipe, AbsHttpQueue httpQueue,
            AbsHandler loginPipe) {
        // Adding itself as sink and as login and room listener puts this object in the shared
        // lists before the dispatcher gets them. That is how onLogin and onTalkRequestResult reach
        // it.
        eventSinks.add(this);
        this.addRoomListener(this);
        this.addLoginListener(this);
        this.context = context;
        this.config = config;
        this.httpQueue = httpQueue;
        // The dispatcher receives the very list and table instances held here, so later add and
        // remove calls are visible to it.
        session = new EventDispatcher(context, this, config, enteredRooms,
                loginListeners, roomListeners, chatListeners, userListeners,
                eventSinks, httpQueue, notifyPipe);
        this.appKey = appKey;
        this.username = username;
        this.handler = notifyPipe;
        this.loginHandler = loginPipe;
        // The config must hold an integer string under this key, or Integer.parseInt throws
        // NumberFormatException. The value is set once on the TalkSession singleton and applies to
        // every later talk.
        int streamType = Integer.parseInt(config
                .getString("taldelor.app.streamType"));
        TalkSession.getInstance().setStreamType(streamType);
    }

    /**
     * Joins appKey and username with no separator.
     */
    private String getSessionKey() {
        return appKey + username;
    }

    // ---------------------------------------------- public methods
    // implements ----------------------------------------------
    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void login() {
        session.login();
    }

    @Override
    public void logout() {
        session.logout();
    }

    @Override
    public boolean isOnline() {
        return session.isOnline();
    }

    // ------------------------------- userstate processing
    // ---------------------------------------
    @Override
    public Object getUserState(String flag) {
        // For the rooms flag it returns a new list of the rooms now in the table. For the self-id
        // flag it returns the dispatcher's user id boxed as Long. Any other flag gives null.
        Object obj = null;

        if (TALDELOR_ENTERED_ROOMS_FLAG.equals(flag)) {
            // Hashtable's own methods lock the table, so holding its monitor keeps it unchanged
            // while the enumeration copies the rooms.
            synchronized (enteredRooms) {
                Enumeration<EventDispatcher.RoomSession> rooms = enteredRooms.elements();
                List<TaldelorRoom> r = new ArrayList<TaldelorRoom>();
                while (rooms.hasMoreElements()) {
                    r.add(rooms.nextElement().room);
                }
                obj = r;
            }
        }
        else if (TALDELOR_SELF_USERID_FLAG.equals(flag)) {
            obj = Long.valueOf(session.getUserId());
        }
        return obj;
    }

    // --------------------------------------- events dispatch
    // ---------------------------------------
    private ArrayList<TaldelorLoginListener> loginListeners = new ArrayList<TaldelorLoginListener>();

    ArrayList<TaldelorRoomListener> roomListeners = new ArrayList<TaldelorRoomListener>();

    ArrayList<TaldelorChatListener> chatListeners = new ArrayList<TaldelorChatListener>();

    ArrayList<TaldelorUserListener> userListeners = new ArrayList<TaldelorUserListener>();

    private ArrayList<EventSink> eventSinks = new ArrayList<EventSink>();

    @Override
    public void addLoginListener(TaldelorLoginListener l) {
        // Null listeners are ignored, and a listener already present is not added a second time.
        if (l != null) {
            synchronized (loginListeners) {
                if (!loginListeners.contains(l)) {
                    loginListeners.add(l);
                }
            }
        }
    }

    @Override
    public void removeLoginListener(TaldelorLoginListener l) {
        if (l != null) {
            synchronized (loginListeners) {
                loginListeners.remove(l);
            }
        }
    }

    // ---------------------------------------- room related
    // ----------------------------------------
    @Override
    public void enterRoom(TaldelorRoom room) {
        // Room ids must be positive; a null room or an id of zero or less throws before anything
        // is sent.
        if (room == null || room.getRoomID() <= 0) {
            throw new InvalidParameterException("invalid room." + room);
        }

        EnterRoomRequest req = (EnterRoomRequest) CommandType.C2U_REQ_ENTER_ROOM_API.newRequest();
        req.setRoomId(room.getRoomID());
        // A fresh RoomSession holding the room is attached to the request.
        EventDispatcher.RoomSession roomSession = new EventDispatcher.RoomSession();
        roomSession.room = room;
        req.setAttachment(roomSession);
        this.session.send(req);
    }

    @Override
    public void leaveRoom(TaldelorRoom room) {
        if (room == null || room.getRoomID() <= 0) {
            throw new InvalidParameterException("invalid room." + room);
        }

        LeaveRoomRequest req = (LeaveRoomRequest) CommandType.C2U_REQ_LEAVE_ROOM_API.newRequest();
        req.setRoomId(room.getRoomID());
        EventDispatcher.RoomSession roomSession = new EventDispatcher.RoomSession();
        roomSession.room = room;
        req.setAttachment(roomSession);
        this.session.send(req);
    }

    @Override
    public void sendMessageToTarget(TaldelorMessage msg) {
        // Only room and user targets are sent; any other target type falls to default and is
        // dropped silently. The message travels in the attachment map under the key message.
        TaldelorTargetType targetType = TaldelorTargetType.getTargetType(msg
                .getTarget());
        switch (targetType) {
            case TALDELOR_ROOM: {
                SendRoomMessageRequest req = (SendRoomMessageRequest) CommandType.C2U_REQ_ROOM_SENDMSG_API.newRequest();
                HashMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("message", msg);
                req.setAttachment(payload);
                session.send(req);
                break;
            }
            case TALDELOR_USER: {
                SendUserMessageRequest req = (SendUserMessageRequest) CommandType.C2U_REQ_SHORT_MSG_API.newRequest();
                HashMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("message", msg);
                req.setAttachment(payload);
                session.send(req);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void addChatListener(TaldelorChatListener l) {
        if (l != null) {
            synchronized (chatListeners) {
                if (!chatListeners.contains(l)) {
                    chatListeners.add(l);
                }
            }
        }
    }

    @Override
    public void removeChatListener(TaldelorChatListener l) {
        if (l != null) {
            synchronized (chatListeners) {
                chatListeners.remove(l);
            }
        }
    }

    @Override
    public void addRoomListener(TaldelorRoomListener l) {
        if (l != null) {
            synchronized (roomListeners) {
                if (!roomListeners.contains(l)) {
                    roomListeners.add(l);
                }
            }
        }
    }

    @Override
    public void removeRoomListener(TaldelorRoomListener l) {
        if (l != null) {
            synchronized (roomListeners) {
                roomListeners.remove(l);
            }
        }
    }

    // --------------------------------- download and registering
    // -------------------------------------
    @Override
    public TaldelorRequestFuture downloadRes(String downloadUrl, String filePath,
            TaldelorProgressListener listener) throws IOException {
        // A URL that StringUtil.isEmpty reports as empty throws IOException before any command is
        // built.
        if (StringUtil.isEmpty(downloadUrl)) {
            throw new IOException("downloadUrl is null");
        }
        DownloadFileCommand cmd = new DownloadFileCommand(appKey, username,
                downloadUrl, filePath, listener);
        TaldelorRequestFuture future;
        // Posting and setFuture run while holding the command's monitor, so any code that locks
        // the same command sees both as one step. Callers use the returned future to cancel, which
        // the notifiers check before notifying.
        synchronized (cmd) {
            future = httpQueue.postInqueue(cmd);
            cmd.setFuture(future);
        }

        return future;
    }

    @Override
    public TaldelorRequestFuture getRoomList(int pageNo) {
        // Negative pages are rejected; page 0 is the first.
        if (pageNo < 0) {
            throw new IllegalArgumentException("invalid pageNum." + pageNo);
        }
        RoomListCommand cmd = new RoomListFetch(this, username, pageNo);
        // Shifting by 4 multiplies by 16, so page 0 starts at 0 and page 3 at 48.
        cmd.setStart(pageNo << 4);
        TaldelorRequestFuture future;
        synchronized (cmd) {
            // This command is queued with post, while the other HTTP commands here use
            // postInqueue.
            future = httpQueue.post(cmd);
            cmd.setFuture(future);
        }

        return future;
    }

    @Override
    public TaldelorRequestFuture getUserInfo(TaldelorUser user) {
        if (user == null) {
            throw new IllegalArgumentException("invalid user." + user);
        }
        UserInfoCommand cmd = new UserInfoFetch(this, httpQueue);
        cmd.setUser(user);
        TaldelorRequestFuture future;
        synchronized (cmd) {
            future = httpQueue.postInqueue(cmd);
            cmd.setFuture(future);
        }
        return future;
    }

    @Override
    public TaldelorRequestFuture modifyUserInfo(TaldelorUser user, Bitmap avatar) {
        // Only the logged-in user's own profile can be modified; a user with any other username is
        // rejected.
        if (user == null || !user.getUsername().equals(username)) {
            throw new IllegalArgumentException("invalid user." + user);
        }
        ModifyUserCommand cmd = new UserModifyFetch(this);
        cmd.setUserInfo(user, avatar);
        TaldelorRequestFuture future;
        synchronized (cmd) {
            future = httpQueue.postInqueue(cmd);
            cmd.setFuture(future);
        }
        return future;
    }

    @Override
    public void getRoomUserList(TaldelorRoom room, int pageNumber) {
        // Unlike enterRoom, a room id of 0 passes here; only negative ids are rejected.
        if (room == null || room.getRoomID() < 0) {
            throw new IllegalArgumentException("invalid room." + room);
        }
        if (pageNumber < 0) {
            throw new IllegalArgumentException("invalid pageNum."
                    + pageNumber);
        }
        RoomUserListRequest req = (RoomUserListRequest) CommandType.C2U_REQ_USER_LIST_API.newRequest();
        // The page is narrowed to a byte for the packet, while the attachment keeps the original
        // int alongside the room.
        req.setPage(room.getRoomID(), (byte) pageNumber);
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("room", room);
        p.put("page", pageNumber);
        req.setAttachment(p);

        session.send(req);
    }

    @Override
    public TaldelorRequestFuture report(TaldelorUser reportTarget, int reportType,
            String reportContent, TaldelorMessage reportMsg) {
        // Checks run in this order: empty target username or null message, a message not aimed at
        // a room, a missing sender, then a sender whose name differs from the target's.
        if (StringUtil.isEmpty(reportTarget.getUsername())
                || reportMsg == null) {
            throw new NullPointerException(
                    "reportTarget's username is null");
        }
        if (!(reportMsg.getTarget() instanceof TaldelorRoom)) {
            throw new UnsupportedOperationException(
                    "only support report room message");
        }
        String content = StringUtil.escapeNull(reportContent);

        ReportCommand cmd = new ReportFetch(this, reportTarget);
        TaldelorUser sender = reportMsg.getSender();
        if (sender == null) {
            throw new IllegalArgumentException(
                    "message dont include sender");
        }
        if (!sender.getUsername().equals(reportTarget.getUsername())) {
            throw new IllegalArgumentException(
                    "message sender's username dont match reportTarget's username");
        }
        // Text reports carry the text itself, while voice and image reports carry the download
        // URL. Each also carries its message-type ordinal, the target's username and the message's
        // record id.
        if (reportMsg instanceof TaldelorTextMessage) {
            String reportedMsg = ((TaldelorTextMessage) reportMsg).getText();
            cmd.setReport(reportType, content, MessageType.EMT_TEXT.ordinal(), reportedMsg, reportTarget.getUsername(), reportMsg.getRecordID());
        }
        else if (reportMsg instanceof TaldelorVoiceMessage) {
            String reportedMsg = ((TaldelorVoiceMessage) reportMsg)
                    .getDownloadUrl();
            cmd.setReport(reportType, content, MessageType.EMT_VOICEFILE_EX.ordinal(), reportedMsg, reportTarget.getUsername(), reportMsg.getRecordID());
        }
        else if (reportMsg instanceof TaldelorImageMessage) {
            String reportedMsg = ((TaldelorImageMessage) reportMsg)
                    .getDownloadUrl();
            cmd.setReport(reportType, content, MessageType.EMT_PICEX.ordinal(), reportedMsg, reportTarget.getUsername(), reportMsg.getRecordID());
        }

        // Queued under the command's monitor in the same way as downloadRes.
        TaldelorRequestFuture future;
        synchronized (cmd) {
            future = httpQueue.postInqueue(cmd);
            cmd.setFuture(future);
        }
        return future;
    }

    @Override
    public void addUserListener(TaldelorUserListener l) {
        if (l != null) {
            synchronized (userListeners) {
                if (!userListeners.contains(l)) {
                    userListeners.add(l);
                }
            }
        }
    }

    @Override
    public void removeUserListener(TaldelorUserListener l) {
        if (l != null) {
            synchronized (userListeners) {
                userListeners.remove(l);
            }
        }
    }

    /**
     * True from a successful startTalkTo until the talk stops, is refused or ends. While true,
     * startTalkTo refuses a second talk.
     */
    private boolean talking = false;

    /**
     * Sends the mic request for room talk. Recording does not start here; it starts in
     * onTalkRequestResult once code 0 arrives.
     */
    private void beginRoomVoice(TaldelorRoom room) {
        if (room == null) {
            throw new InvalidParameterException("invalid room." + room);
        }

        GrabMicRequest req = (GrabMicRequest) CommandType.C2U_REQ_ROOM_VOICEBEGIN_API.newRequest();
        req.setRoomId(room.getRoomID());
        req.setAttachment(room);
        session.send(req);
    }

    private void endRoomVoice(TaldelorRoom room, Long requestId) {
        if (room == null) {
            throw new InvalidParameterException("invalid room." + room);
        }

        ReleaseMicRequest req = (ReleaseMicRequest) CommandType.C2U_REQ_ROOM_VOICEEND_API.newRequest();
        // A null request id is sent as 0.
        req.setVoiceEnd(room.getRoomID(), (requestId == null ? 0 : requestId));
        req.setAttachment(room);
        session.send(req);
    }

    /**
     * Sends one chunk to the voice server address and port held by the RoomSession, on its
     * channel, and returns the bytes to add to streamBytes. With no RoomSession, nothing is sent
     * and 0 is counted.
     */
    private int sendVoiceChunk(long seq, EventDispatcher.RoomSession roomSession, TaldelorRoom room, byte[] voiceData,
            int offset, int nbytes, long duration) {
        if (room == null) {
            throw new InvalidParameterException("invalid room." + room);
        }
        if (roomSession == null) {
            return 0;
        }

        RoomVoiceCheckRequest voiceReq = (RoomVoiceCheckRequest) CommandType.C2V_REQ_ROOM_SENDVOICE.newRequest();
        voiceReq.setAttachment(Long.valueOf(room.getRoomID()));
        // The third value is the duration divided by 20 with integer truncation, so 50 becomes 2.
        voiceReq.setVoice(roomSession.channelId, seq, (int) (duration / 20),
                voiceData, offset, nbytes);
        voiceReq.setHost(roomSession.serverAddress);
        voiceReq.setPort(roomSession.serverPort);
        session.send(voiceReq);
        // payload size plus packet header overhead
        return nbytes + 6 + 7;
    }

    /**
     * Clearing and then re-adding this object keeps onLogin, and with it device registration and
     * keyword fetching, working after callers drop all their listeners.
     */
    @Override
    public void removeAllLoginListener() {
        synchronized (loginListeners) {
            loginListeners.clear();
            TaldelorApiImpl.this.addLoginListener(this);
        }
    }

    @Override
    public void removeAllChatListener() {
        synchronized (chatListeners) {
            chatListeners.clear();
        }
    }

    /**
     * Re-adds this object after clearing, in the same way as the login list.
     */
    @Override
    public void removeAllRoomListener() {
        synchronized (roomListeners) {
            roomListeners.clear();
            TaldelorApiImpl.this.addRoomListener(this);
        }
    }

    @Override
    public void removeAllUserListener() {
        synchronized (userListeners) {
            userListeners.clear();
        }
    }

    /**
     * Chosen per talk in startTalkTo: true streams voice live to the room, false collects it into
     * a voice message.
     */
    private boolean roomTalk = false;

    /**
     * Receives playback callbacks relayed from StreamPlayer; it is replaced by each
     * startPlayStream.
     */
    private TaldelorStreamPlayListener streamPlayListener;

    @Override
    public TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, String msgId, int maxAmount,
            boolean backward) {
        // Only room targets are supported. The message id acts as the cursor, and it is configured
        // along with amount, direction, context and config.
        if (target == null) {
            throw new NullPointerException("TaldelorTargetable is null");
        }
        if (!(target instanceof TaldelorRoom)) {
            throw new UnsupportedOperationException(
                    "only support get room messagelist");
        }

        // HistoryFetch keeps target, cursor and direction so its notifier can hand them back to
        // chat listeners.
        GetChatMsgHistoryCommand cmd = new HistoryFetch(this, target, msgId, backward);

        cmd.configure(context, target, msgId, maxAmount, backward, config);
        TaldelorRequestFuture future;
        synchronized (cmd) {
            future = httpQueue.postInqueue(cmd);
            cmd.setFuture(future);
        }
        return future;
    }

    @Override
    public void startPlayStream(InputStream di, TaldelorStreamPlayListener listener) {
        // Stops any current playback first, then makes this object the player's listener so
        // onPlayStart, onPlaying and onPlayStop are relayed to the new listener.
        StreamPlayer.getInstance().stop();
        streamPlayListener = listener;
        // Stays true until onPlayStop clears it.
        VoiceManager.getInstance().setStreamPlaying(true);
        StreamPlayer.getInstance().setListener(this);
        StreamPlayer.getInstance().play(di);
    }

    @Override
    public void stopPlayStream() {
        StreamPlayer.getInstance().stop();
    }

    @Override
    public void onTalkStart(TalkSession session) {
        // Room talk only resets the byte counter. Direct talk creates an empty voice message with
        // a random id and zero duration, which onVoiceData then fills.
        VoiceManager.getInstance().setRecording(true);
        if (roomTalk) {
            streamBytes = 0;
        }
        else {
            TaldelorVoiceMessage msg = new TaldelorVoiceMessage(UUID
                    .randomUUID().toString(), TimeUtil
                    .getCurrentTime(), (TaldelorTargetable) session
                    .getTarget(), (TaldelorUser) session.getSender());
            session.setMessage(msg);
            msg.setDuration(0);
            msg.setVoiceData(new ByteArrayOutputStream());
        }

        // Target, mode and the room flag are captured now because the runnable runs later on the
        // notify handler, when the singleton session may already hold another talk.
        final TaldelorTargetable target = (TaldelorTargetable) session.getTarget();
        final WhineMode mode = (WhineMode) session.getWhineMode();
        final boolean isRoom = roomTalk;

        handler.postAbs(new Runnable() {
            @Override
            public void run() {
                synchronized (chatListeners) {
                    for (TaldelorChatListener l : chatListeners) {
                        try {
                            l.onStartTalkTo(appKey, username, target, mode, isRoom);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onVoiceData(TalkSession session, byte[] buff, int offset, int len, long dur) {
        // Room talk sends each buffer straight to the room. Direct talk appends len bytes to the
        // message and adds the chunk duration, so chunks of 40 and 60 total 100.
        if (roomTalk) {
            EventDispatcher.RoomSession roomSession = (EventDispatcher.RoomSession) TalkSession.getInstance().getRoomSession();
            long talkId = (Long) session.getTalkId();
            streamBytes += sendVoiceChunk(talkId, roomSession, (TaldelorRoom) session.getTarget(), buff, 0, len, dur);
        }
        else {
            TaldelorVoiceMessage msg = (TaldelorVoiceMessage) session.getMessage();
            msg.getVoiceData().write(buff, 0, len);
            msg.setDuration(msg.getDuration() + dur);
        }
    }

    @Override
    public void onTalkStop(TalkSession session, final Exception err) {
        // Clears the recording flag first. For room talk it then logs the byte total and releases
        // the mic using the talk id stored by the grant.
        VoiceManager.getInstance().setRecording(false);
        if (roomTalk) {
            Log.f("消息日志", "发送语音数据 , 结果 = " 
    					+ "抢麦成功" + " , 发送者 = " + new TaldelorUser(username) + " , 消息对象 = " 
    					+ session.getTarget() + " , 流量 = " + streamBytes + " bytes");
            
            endRoomVoice((TaldelorRoom) session.getTarget(), (Long) TalkSession.getInstance().getTalkId());
        }

        // All session values are read before posting, for the same reason as in onTalkStart.
        final TaldelorVoiceMessage voiceMessage = (TaldelorVoiceMessage) session
                .getMessage();
        final TaldelorTargetable target = (TaldelorTargetable) session.getTarget();
        final WhineMode mode = (WhineMode) session.getWhineMode();
        final boolean isRoom = roomTalk;
        final boolean canceled = (Boolean) session.getCanceled();
        final long dur = session.getDuration();
        final boolean discarded = session.isDiscarded();
        final boolean targetLeft = (Boolean) session.getTargetLeft();

        handler.postAbs(new Runnable() {
            @Override
            public void run() {
                // Code precedence: an error gives 600, otherwise a discard gives 505, otherwise a
                // cancel gives 504, and if none apply the code is 0. A target that left overrides
                // all of these with 304, so a talk both canceled and left reports 304.
                int code = 0;

                if (err != null) {
                    code = 600;
                }
                else {
                    if (discarded) {
                        code = 505;
                    }
                    else {
                        if (canceled) {
                            code = 504;
                        }
                    }
                }
                if (targetLeft) {
                    code = 304;
                }

                synchronized (chatListeners) {
                    for (TaldelorChatListener l : chatListeners) {
                        try {
                            l.onStopTalkTo(appKey, username, target, mode,
                                    isRoom, voiceMessage, dur, code);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Cleared here so startTalkTo can accept the next talk.
        talking = false;
    }

    @Override
    public void onPlayStart() {

        if (streamPlayListener != null) {
            streamPlayListener.onPlayStart();
        }

    }

    @Override
    public void onPlaying(float progress) {
        if (streamPlayListener != null) {
            streamPlayListener.onPlaying(progress);

        }
    }

    @Override
    public void onPlayStop() {
        // Clears the flag set in startPlayStream before telling the listener.
        VoiceManager.getInstance().setStreamPlaying(false);
        if (streamPlayListener != null) {
            streamPlayListener.onPlayStop();
        }
    }

    @Override
    public boolean startTalkTo(TaldelorTargetable target, WhineMode mode,
            boolean toRoom, long durOrNegtive) {
        // Returns false while a talk is active or the TalkSession is not ready. Otherwise it stops
        // any playback and resets every per-talk field on the singleton before choosing a path.
        if (talking || !TalkSession.getInstance().isReady()) {
            return false;
        }
        streamBytes = 0;
        StreamPlayer.getInstance().stop();
        talking = true;
        roomTalk = toRoom;
        TalkSession.getInstance().setTarget(target);
        TalkSession.getInstance().setSender(new TaldelorUser(username));
        TalkSession.getInstance().setTargetLeft(Boolean.valueOf(false));
        TalkSession.getInstance().setTalkId(Long.valueOf(0));
        TalkSession.getInstance().setCanceled(Boolean.valueOf(false));
        TalkSession.getInstance().setWhineMode(mode);
        TalkSession.getInstance().setPitch(mode.getPitch());
        TalkSession.getInstance().setTempo(mode.getTempo());
        // durOrNegtive is passed through unchanged as the maximum duration.
        TalkSession.getInstance().setMaxDuration(durOrNegtive);

        // A true return for room talk means only that the mic was requested; the session starts
        // later in onTalkRequestResult. Direct talk starts the session at once in non-room mode.
        if (toRoom) {
            beginRoomVoice((TaldelorRoom) target);
        }
        else {
            TalkSession.getInstance().setRoomMode(false);
            TalkSession.getInstance().start();
            TalkSession.getInstance().setCallback(this);
        }
        return true;
    }

    @Override
    public void stopTalk() {
        finishTalk(false);
    }

    /**
     * Records the canceled flag on the session. It releases the mic only for an active, uncanceled
     * room talk while the session is ready, then stops the session and clears talking.
     */
    private void finishTalk(boolean canceled) {
        TalkSession.getInstance().setCanceled(Boolean.valueOf(canceled));
        if (talking && roomTalk
                && TalkSession.getInstance().isReady() && !canceled) {
            endRoomVoice((TaldelorRoom) TalkSession.getInstance().getTarget(), (Long) TalkSession.getInstance().getTalkId());
        }
        TalkSession.getInstance().stop();
        talking = false;
    }

    /**
     * The room callbacks from the listener interface are received here but do nothing.
     */
    @Override
    public void onEnterRoom(String appKey, String username, TaldelorRoom room,
            String chatToken, int resultCode) {
    }

    @Override
    public void onLeaveRoom(String appKey, String username, TaldelorRoom room,
            int resultCode) {
    }

    @Override
    public void onGetRoomList(String appKey, String username, int pageNumber,
            List<TaldelorRoom> lst, int resultCode) {
    }

    @Override
    public void onGetRoomUserList(String appKey, String username, TaldelorRoom room,
            int pageNumber, List<TaldelorUser> lst, int resultCode) {
    }

    /**
     * Code 0 is a grant, and any other code is a refusal. Both are acted on only while a room talk
     * is still pending, so a reply that arrives after the talk ended is ignored.
     */
    @Override
    public void onTalkRequestResult(String appKey, String username, final TaldelorRoom target, EventDispatcher.RoomSession session,
            long requestId, final int code) {
        Log.d("", "request mic : " + code);

        if (code == 0x00) {
            if (roomTalk && talking) {
                // The granted RoomSession supplies the channel and server that sendVoiceChunk
                // uses.
                TalkSession.getInstance().setRoomSession(session);
                // The grant's request id is stored as the talk id and used later as the
                // voice sequence.
                TalkSession.getInstance().setTalkId(Long.valueOf(requestId));
                TalkSession.getInstance().setRoomMode(true);
                TalkSession.getInstance().start();
                TalkSession.getInstance().setCallback(this);
            }
        }
        else if (roomTalk && talking) {
            Log.f("消息日志", "发送语音数据 , 结果 = " 
    					+ Log.codeToString(code) + " , 发送者 = " + new TaldelorUser(username) + " , 消息对象 = " 
    					+ target + " , 流量 = " + streamBytes + " bytes");
            
            // On refusal the session is stopped, and chat listeners get onStopTalkTo with no
            // message, zero duration and the refusal code.
            TalkSession.getInstance().stop();
            final TaldelorTargetable talkTarget = (TaldelorTargetable) TalkSession.getInstance().getTarget();
            final WhineMode mode = (WhineMode) TalkSession.getInstance().getWhineMode();
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener l : chatListeners) {
                            try {
                                l.onStopTalkTo(appKey, username, talkTarget, mode, true, null, 0, code);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            talking = false;
        }
    }

    @Override
    public void onTalkInterrupted(int intResCode) {
        // Only code 504 during room talk is acted on. It ends the talk as canceled, so finishTalk
        // skips the mic release.
        if (intResCode == 504) {
            if (roomTalk && talking) {
                TalkSession.getInstance().setCanceled(Boolean.valueOf(true));
                finishTalk(true);
            }
        }
    }

    @Override
    public void setMute(boolean shouldMute) {
        VoiceManager.getInstance().setMute(shouldMute);
    }

    @Override
    public void onLogin(String appKey, String username, int resultCode) {
        // Registration is attempted on every login callback, whatever the result; keywords are
        // fetched only when the result is 0.
        registerMachineOnce();
        if (resultCode == 0) {
            GetKeywordCommand.fetchKeywords(context.getContext(),
                    httpQueue, loginHandler);
        }
    }

    @Override
    public void onLogout(String appKey, String username, int resultCode) {
    }

    @Override
    public void onTalkTargetLeft(EventDispatcher.RoomSession session) {
        // When the room session that was left equals the current target during room talk, the
        // target-left flag is set and the talk ends as canceled, so onTalkStop reports 304.
        TaldelorTargetable target = (TaldelorTargetable) TalkSession.getInstance().getTarget();
        if (session != null && target != null) {
            if (roomTalk && talking) {
                if (session.equals(target)) {
                    TalkSession.getInstance().setTargetLeft(Boolean.valueOf(true));
                    finishTalk(true);
                }
            }
        }
    }

    /**
     * Reads the device's ANDROID_ID from secure settings for the IMEI parameter; a null value is
     * appended as the text null.
     */
    private String getAndroidId() {
        StringBuilder result = new StringBuilder();
        result.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return result.toString();
    }

    private void registerMachineOnce() {
        // This test-and-set under the object's monitor lets only one caller pass while registering
        // is true.
        synchronized (this) {
        	//If device is already in registering mode, return directly
            if (!registering) {
                registering = true;
            }
            else {
                return;
            }
        }

        // Registration is recorded per appKey and username in private preferences. When it is
        // already recorded, no thread is started.
        SharedPreferences sp = context.getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE);
        boolean registered = sp.getBoolean(appKey + "-" + username, false);
        if (!registered) {
            // The blocking HTTP call runs on its own thread, and RegMachineTask posts the outcome
            // back to the notify handler.
            Thread regThread = new Thread(new RegMachineTask(
                    this, sp));
            regThread.start();
        }
    }

    /**
     * Blocking GET that sends the app key, device model, OS release, device id and username, each
     * URL-encoded as UTF-8. It returns true only when the reply is JSON with status 200; a failure
     * to build, connect, read or parse gives false.
     */
    boolean sendRegMachine() {

        URLConnection conn;
        try {
            // The base URL comes from config, with a fallback, and the RegMachine query is
            // appended to it.
            String sURL = config.getString("taldelor.http.url", "https://reg.example:8080/AppPortlet_V2/") + "RegMachine?" +
            		"AppKey=" + URLEncoder.encode(appKey, "utf-8") + "&" + 
            		"PhoneType=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&" + 
            		"Platform=android&" + 
            		"SysVer=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8") + "&" + 
            		"IMEI=" + URLEncoder.encode(getAndroidId(), "utf-8") + "&" +
            		"UID=" + URLEncoder.encode(username, "utf-8");
            conn = new URL(sURL).openConnection();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        HttpURLConnection urlConn = (HttpURLConnection) conn;
        try {
            urlConn.setRequestMethod("GET");
        }
        catch (ProtocolException e1) {
            e1.printStackTrace();
            return false;
        }

        InputStream in = null;
        try {
            in = urlConn.getInputStream();
        }
        catch (IOException e) {
            // Connection failures are logged and the connection is disconnected before returning
            // false.
            Log.e("", e.getMessage() + "");
            if (urlConn != null) {
                urlConn.disconnect();
            }
            return false;
        }

        // The body is read into memory in 1024-byte pieces until end of stream.
        byte[] dataBuff = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int rc = 0;
            while ((rc = in.read(dataBuff)) != -1) {
                baos.write(dataBuff, 0, rc);
            }
        }
        catch (IOException e) {
            e.printStackTrace();

            if (urlConn != null) {
                urlConn.disconnect();
            }
            return false;
        }
        boolean result = false;

        String respStr = StringUtil.getString(baos.toByteArray());
        try {
            JSONObject jo = new JSONObject(respStr);
            // A reply without an integer status throws JSONException, which leaves result false.
            int status = jo.getInt("status");
            if (status == 200) {
                result = true;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            // Disconnects after parsing, whether or not the parse succeeded.
            urlConn.disconnect();
        }
        return result;
    }

}
