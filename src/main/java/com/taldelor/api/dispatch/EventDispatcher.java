/*
 * Routes each packet and connection event from the chat connection to the app's login, room, chat,
 * user and voice listeners. It also keeps the table of joined rooms together with each room's
 * voice-server login state. Outgoing packets go through prepare, which builds message payloads and
 * uploads voice or image data, and then through send, which forwards them or, when no open
 * connection exists, marks them failed and feeds them back into onReceive. So onReceive handles
 * both server replies and undelivered requests, and turns the undelivered ones into failure
 * callbacks. Listener callbacks are posted through the handler and run while holding the lock of
 * their listener list; the rooms table is locked on its own.
 */
package com.taldelor.api.dispatch;

import android.text.TextUtils;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorDecoder;
import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.codec.binary.util.ByteUtil;
import com.taldelor.api.media.VoiceManager;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.BaseSessionListener;
import com.taldelor.api.net.channel.event.ConnectionStateEvent;
import com.taldelor.api.net.channel.event.DisconnectEvent;
import com.taldelor.api.net.channel.event.LoginResult;
import com.taldelor.api.net.channel.event.LogoutResult;
import com.taldelor.api.net.CommandType;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.command.UploadCommand;
import com.taldelor.api.net.connection.ChatConnection;
import com.taldelor.api.net.packet.ChannelVoicePacket;
import com.taldelor.api.net.packet.EnterRoomRequest;
import com.taldelor.api.net.packet.EnterRoomResponse;
import com.taldelor.api.net.packet.GrabMicRequest;
import com.taldelor.api.net.packet.GrabMicResponse;
import com.taldelor.api.net.packet.LeaveRoomRequest;
import com.taldelor.api.net.packet.LeaveRoomResponse;
import com.taldelor.api.net.packet.NoticePacket;
import com.taldelor.api.net.packet.ReleaseMicRequest;
import com.taldelor.api.net.packet.ReleaseMicResponse;
import com.taldelor.api.net.packet.RoomMessagePacket;
import com.taldelor.api.net.packet.RoomUserListRequest;
import com.taldelor.api.net.packet.RoomUserListResponse;
import com.taldelor.api.net.packet.RoomVoiceCheckRequest;
import com.taldelor.api.net.packet.RoomVoicePacket;
import com.taldelor.api.net.packet.SendRoomMessageRequest;
import com.taldelor.api.net.packet.SendRoomMessageResponse;
import com.taldelor.api.net.packet.SendUserMessageRequest;
import com.taldelor.api.net.packet.SendUserMessageResponse;
import com.taldelor.api.net.packet.ServerInfoPacket;
import com.taldelor.api.net.packet.UserMessagePacket;
import com.taldelor.api.net.packet.VoiceBeginPacket;
import com.taldelor.api.net.packet.VoiceEndPacket;
import com.taldelor.api.net.packet.VoiceLoginRequest;
import com.taldelor.api.net.packet.VoiceLoginResponse;
import com.taldelor.api.net.packet.VoiceLogoutRequest;
import com.taldelor.api.net.type.MessageType;
import com.taldelor.api.net.type.NoticeType;
import com.taldelor.api.net.type.Platform;
import com.taldelor.api.net.type.TargetType;
import com.taldelor.api.utils.ImageUtils;
import com.taldelor.api.utils.Log;
import com.taldelor.api.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Acts as the session listener that ChatConnection is built with in connect, so that connection
 * calls back into onReceive. The same object also serves as the sending side through send and
 * prepare.
 */
final class EventDispatcher extends BaseSessionListener {
    /**
     * Created in connect and set back to null only in the DisconnectEvent branch of onReceive.
     * Most methods here check it for null before using it.
     */
    private ChatConnection connection;

    /**
     * Read for the rich-text message class under "multi_message_class" and for the version string
     * under "taldelor_version". It is also handed to VoiceManager.
     */
    private AbsBundle bundle;

    /**
     * Joined rooms keyed by room ID. Entries are added on a successful enter response and removed
     * on leave, on a failed enter and on disconnect. Most paths synchronize on the table itself
     * before reading or changing it.
     */
    private Hashtable<Long, RoomSession> rooms;

    /**
     * Supplies the app key and username passed to every callback, and the identity sent in the
     * voice-server login.
     */
    private TaldelorApiImpl loginInfo;

    /**
     * Caller-owned lists that this class never modifies. Each posted callback loop synchronizes on
     * its list, so code that adds or removes listeners elsewhere must lock the same list to avoid
     * concurrent modification during iteration.
     */
    private ArrayList<TaldelorLoginListener> loginListeners;
    private ArrayList<TaldelorRoomListener> roomListeners;
    private ArrayList<TaldelorChatListener> chatListeners;
    private ArrayList<TaldelorUserListener> userListeners;
    /**
     * Voice listeners are iterated inside posted runnables while holding the roomListeners lock,
     * not their own. In the two leave branches they are iterated on the receiving thread with no
     * lock at all.
     */
    private ArrayList<EventSink> voiceListeners;

    private AbsContext context;

    private AbsHttpQueue httpQueue;

    /**
     * Every listener callback goes through postAbs. Callbacks therefore run wherever this handler
     * runs them, after onReceive has returned, not inline on the packet-receiving thread.
     */
    private AbsHandler handler;

    /**
     * Only stored and returned through the accessor pair at the end of the class. Nothing in this
     * class sets it from packet traffic.
     */
    private long lastActiveTime = 0;

    /**
     * Stores references, not copies. The rooms table and the listener lists stay shared with the
     * caller, and changes on either side are seen by the other.
     */
    public EventDispatcher(AbsContext context, TaldelorApiImpl loginInfo, AbsBundle bundle, Hashtable<Long, RoomSession> rooms,
            ArrayList<TaldelorLoginListener> loginListeners, ArrayList<TaldelorRoomListener> roomListeners,
            ArrayList<TaldelorChatListener> chatListeners, ArrayList<TaldelorUserListener> userListeners, ArrayList<EventSink> voiceListeners,
            AbsHttpQueue httpQueue, AbsHandler handler) {
        super();

        this.loginInfo = loginInfo;
        this.loginListeners = loginListeners;
        this.roomListeners = roomListeners;
        this.chatListeners = chatListeners;
        this.userListeners = userListeners;
        this.bundle = bundle;
        this.voiceListeners = voiceListeners;

        this.context = context;
        this.rooms = rooms;
        this.httpQueue = httpQueue;
        this.handler = handler;

        // Configures the process-wide VoiceManager singleton. Constructing another dispatcher
        // replaces the bundle and context it holds.
        VoiceManager.getInstance().setBundle(bundle);
        VoiceManager.getInstance().setContext(context);

    }

    /**
     * Dispatches on the concrete packet class. Request classes reach this method only when they
     * were not delivered: send sets status 5 and loops them back, and for GrabMicRequest send
     * calls it directly. Response classes carry their original request through getRequest, whose
     * attachment holds the caller's context. A null packet is ignored.
     */
    @Override
    public final void onReceive(final Packet p) {
        if (p == null) {
            return;
        }
        Log.d("", "====" + p);
        // The login and logout result codes are passed on unmapped, unlike most other branches,
        // which run server codes through mapCoverCode.
        if (p instanceof LoginResult) {
            final int code = ((LoginResult) p).getCode();
            handler.postAbs(new Runnable() {
                public void run() {
                    // Holding the list lock keeps the iteration consistent. The per-listener
                    // try/catch means a throwing listener is only logged and the remaining
                    // listeners are still called.
                    synchronized (loginListeners) {
                        for (TaldelorLoginListener listener : loginListeners) {
                            try {
                                listener.onLogin(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof LogoutResult) {
            final int logoutCode = ((LogoutResult) p).getCode();
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (loginListeners) {
                        for (TaldelorLoginListener listener : loginListeners) {
                            try {
                                listener.onLogout(loginInfo.getAppKey(),
                                        loginInfo.getUsername(), logoutCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof EnterRoomRequest) {
            // An enter request that comes back here never reached the server. Listeners get code
            // 304 and a null record ID. The request's attachment must be the RoomSession built for
            // the room.
            handler.postAbs(new Runnable() {
                final int code = 304;

                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onEnterRoom(loginInfo.getAppKey(),
                                        loginInfo.getUsername(), ((RoomSession) p.getAttachment()).room, null,
                                        code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof EnterRoomResponse) {
            final EnterRoomResponse enterPacket = (EnterRoomResponse) p;

            // The session travels as the request's attachment. On success this exact object is the
            // one stored in the rooms table.
            final RoomSession rs = (RoomSession) enterPacket.getRequest().getAttachment();

            final int code;
            // Status 0 means a real server reply, so its code is mapped. Mapped code 0 registers
            // the session only if the room ID is absent, which keeps an existing session and its
            // voice-server fields intact. Any other mapped code removes the room.
            if (p.getStatus() == 0) {
                code = mapCoverCode(enterPacket.getCode());
                if (code == 0) {
                    synchronized (rooms) {
                        if (rooms.get(enterPacket.getRoomId()) == null)
                            rooms.put(enterPacket.getRoomId(), rs);
                    }
                } else {
                    synchronized (rooms) {
                        rooms.remove(enterPacket.getRoomId());
                    }
                }
            } else {
                // A nonzero status means the reply arrived without a usable result. The room is
                // removed by the request's own room ID and reported with 304.
                synchronized (rooms) {
                    rooms.remove(rs.room.getRoomID());
                }
                code = 304;
            }
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                // Record IDs get an "n" prefix, so a server record ID of 1234
                                // reaches listeners as "n1234". The same rule applies to sent and
                                // received messages below.
                                listener.onEnterRoom(loginInfo.getAppKey(),
                                        loginInfo.getUsername(), rs.room, "n"
                                        + enterPacket.getRecordId(), code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof LeaveRoomRequest) {
            // A leave request that was not delivered still removes the room locally and reports
            // code 0. To listeners the room is left even without a server round trip.
            final RoomSession rs = (RoomSession) p.getAttachment();
            synchronized (rooms) {
                rooms.remove(rs.room.getRoomID());
            }
            // Voice listeners are told synchronously, on this thread, before the room listeners'
            // callback is posted.
            for (EventSink l : voiceListeners) {
                l.onTalkTargetLeft(rs);
            }
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onLeaveRoom(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), rs.room, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof LeaveRoomResponse) {
            // A server reply removes the room by the response's room ID and always reports code 0;
            // the packet status and code are not checked.
            final LeaveRoomResponse leaveResponse = (LeaveRoomResponse) p;
            synchronized (rooms) {
                rooms.remove(leaveResponse.getRoomId());
            }
            for (EventSink l : voiceListeners) {
                l.onTalkTargetLeft((RoomSession) p.getRequest().getAttachment());
            }
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onLeaveRoom(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), ((RoomSession) p.getRequest().getAttachment()).room, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof DisconnectEvent) {
            // Acts only while a connection is still set. A later DisconnectEvent that arrives
            // after the field was cleared does nothing.
            if (connection != null) {
                synchronized (connection) {
                    // All voice streams are stopped before the rooms are dropped, so no stream
                    // keeps writing for a room that is about to be forgotten.
                    VoiceManager.getInstance().stopAll();
                    synchronized (rooms) {
                        for (final RoomSession rs : rooms.values()) {
                            // One runnable is posted per joined room, each capturing its own
                            // session. They are queued before the table is cleared, so every
                            // runnable still holds its room object.
                            handler.postAbs(new Runnable() {
                                public void run() {
                                    synchronized (roomListeners) {
                                        for (TaldelorRoomListener listener : roomListeners) {
                                            try {
                                                listener.onLeaveRoom(loginInfo.getAppKey(),
                                                        loginInfo.getUsername(), rs.room, 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        rooms.clear();
                    }
                    // With the field cleared, send reports every packet as failed with status 5
                    // and connect builds a fresh connection on its next call.
                    connection = null;
                    mapCoverCode(((DisconnectEvent) p).getCode());
                }
            }
        } else if (p instanceof SendRoomMessageRequest) {
            // Both message request types carry a map attachment whose "message" entry is the
            // TaldelorMessage being sent. A missing entry would throw on the log line below.
            final TaldelorMessage m = (TaldelorMessage) ((HashMap<String, Object>) p
                    .getAttachment()).get("message");
            Log.d(
                    "消息日志",
                    "发送聊天室消息结果 , 结果 = 网络错误，没法送出去 , 发送者 = " + m.getSender()
                    + " , 消息对象 = " + m.getTarget() + " , 消息类型 = "
                    + m.getClass().getCanonicalName());
            // Undelivered room message: chat listeners get onSendMessage with the unsent message
            // and code 304, and no record ID is set.
            handler.postAbs(new Runnable() {
                final int code = 304;

                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), m, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (p instanceof SendUserMessageRequest) {
            // Same undelivered path as the room message branch, for a one-to-one message.
            final TaldelorMessage m = (TaldelorMessage) ((HashMap<String, Object>) p.getAttachment())
                    .get("message");
            Log.f("消息日志",
                    "发送单聊消息结果 , 结果 = 网络错误，没法送出去 , 发送者 = " + m.getSender()
                    + " , 消息对象 = " + m.getTarget() + " , 消息类型 = "
                    + m.getClass().getCanonicalName());
            handler.postAbs(new Runnable() {
                final int code = 304;

                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), m, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (p instanceof SendRoomMessageResponse) {
            final SendRoomMessageResponse pk = (SendRoomMessageResponse) p;
            final TaldelorMessage m = (TaldelorMessage) ((HashMap<String, Object>) pk.getRequest().getAttachment())
                    .get("message");
            // A delivered reply gets its server code mapped; any nonzero status gives 304. For
            // example, server code 34 on status 0 becomes 401.
            final int code = p.getStatus() == 0 ? mapCoverCode(pk.getCode()) : 304;
            // The record ID is written into the message object before the callback and regardless
            // of the result code, so listeners see it on failures too.
            m.setRecordID("n" + pk.getRecordId());
            Log.f(
                    "消息日志",
                    "发送聊天室消息结果 , 结果 = " + Log.codeToString(code) + " , 发送者 = " + m.getSender()
                    + " , 消息对象 = " + m.getTarget() + " , 消息类型 = "
                    + m.getClass().getCanonicalName() + " , 内容长度 = " + pk.getRequest().getLength()
                    + " bytes");
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), m, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (p instanceof SendUserMessageResponse) {
            // Mirrors the room message reply for one-to-one messages: mapped code or 304, then the
            // record ID is set on the original message.
            final SendUserMessageResponse pk = (SendUserMessageResponse) p;
            final TaldelorMessage m = (TaldelorMessage) ((HashMap<String, Object>) pk.getRequest().getAttachment())
                    .get("message");
            final int code = p.getStatus() == 0 ? mapCoverCode(pk.getCode()) : 304;
            m.setRecordID("n" + pk.getRecordId());
            Log.f(
                    "消息日志",
                    "发送单聊消息结果 , 结果 = " + Log.codeToString(code) + " , 发送者 = " + m.getSender()
                    + " , 消息对象 = " + m.getTarget() + " , 消息类型 = "
                    + m.getClass().getCanonicalName() + " , 内容长度 = " + pk.getRequest().getLength()
                    + " bytes");
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), m, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (p instanceof RoomMessagePacket) {
            final RoomMessagePacket pk = (RoomMessagePacket) p;
            final TaldelorRoom room = new TaldelorRoom(pk.getRoomId());
            if (p.getStatus() == 0) {
                // Messages for rooms not in the table are dropped with no callback. This lookup
                // does not take the rooms lock.
                RoomSession rs = rooms.get(pk.getRoomId());
                if (rs == null) {
                    return;
                }
                final TaldelorRoom r = new TaldelorRoom(pk.getRoomId());
                final TaldelorUser u = new TaldelorUser(pk.getSender());
                final TaldelorMessage m;
                // Only these four payload types produce a message. Any other type returns without
                // notifying listeners.
                switch (pk.getType()) {
                    case EMT_TEXT:
                        // Each received message gets a fresh random UUID as its local ID. The
                        // server's record ID is attached separately further down.
                        m = new TaldelorTextMessage(UUID.randomUUID().toString(), pk.getTime(), r, u);
                        ((TaldelorTextMessage) m).setText(StringUtil.getString(pk.getData()));
                        break;
                    // Voice payload layout is two length bytes followed by the download URL. The
                    // first two bytes are combined by ByteUtil.toInt and multiplied by 20, so a
                    // stored value of 150 gives a duration of 3000. The URL is the remaining
                    // length-2 bytes from offset 2.
                    case EMT_VOICEFILE_EX:
                        try {
                            m = new TaldelorVoiceMessage(UUID.randomUUID().toString(), pk.getTime(), r, u);
                            ((TaldelorVoiceMessage) m).setDuration(ByteUtil
                                    .toInt(pk.getData()[0], pk.getData()[1])
                                    * 20);
                            ((TaldelorVoiceMessage) m)
                                    .setDownloadUrl(StringUtil.getString(pk.getData(), 2, pk.getData().length - 2));
                        } catch (Exception e) {
                            // A payload too short for this layout throws. The message is then
                            // dropped and nothing reaches listeners.
                            e.printStackTrace();
                            return;
                        }
                        break;
                    case EMT_PICEX:
                        try {
                            m = new TaldelorImageMessage(UUID.randomUUID().toString(), pk.getTime(), r, u);
                            // Image payload layout, traced for a 40-byte URL: byte 0 holds 40, so
                            // the URL is bytes 1 to 40 and pos becomes 41. Bytes 41 and 42 give
                            // the thumbnail length and pos ends at 43, where the thumbnail bytes
                            // begin.
                            int pos = 0;
                            // The length byte is masked with 0xff so it reads as 0 to 255 rather
                            // than a negative number.
                            String url = StringUtil.getString(pk.getData(), pos + 1, (pk.getData()[pos] & 0xff));
                            pos += 1 + (pk.getData()[pos] & 0xff);
                            int thumbLen = ByteUtil.toInt(pk.getData()[pos++], pk
                                    .getData()[pos++]);
                            ByteArrayOutputStream baout = new ByteArrayOutputStream();
                            // If thumbLen runs past the end of the payload this write throws
                            // IndexOutOfBoundsException. The catch below then drops the message.
                            baout.write(pk.getData(), pos, thumbLen);
                            ((TaldelorImageMessage) m).setThumbnailData(baout.toByteArray());
                            ((TaldelorImageMessage) m).setDownloadUrl(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    case EMT_RICH_TEXT:
                        try {
                            // Rich text uses the class stored in the bundle under
                            // "multi_message_class". It must have a (String, long,
                            // TaldelorTargetable, TaldelorUser) constructor and implement TaldelorDecoder,
                            // or the message is dropped.
                            Class<?> c = (Class<?>) bundle.getSerializable("multi_message_class");
                            Constructor<?> con = c.getDeclaredConstructor(String.class, long.class,
                                    TaldelorTargetable.class, TaldelorUser.class);
                            m = (TaldelorMessage) con.newInstance(UUID.randomUUID().toString(), pk
                                    .getTime(), r, u);
                            // decode receives the whole raw payload and the context; a message
                            // whose decode throws is dropped like any other parse failure.
                            TaldelorDecoder decoder = (TaldelorDecoder) m;
                            decoder.decode(context, pk.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    default:
                        return;
                }
                // The logged size adds the packet header length to the payload length, so it
                // counts the full packet on the wire.
                Log.f("消息日志",
                        "接收聊天室消息结果 , 结果 = 成功 , 发送者 = " + m.getSender() + " , 消息对象 = "
                        + m.getTarget() + " , 消息类型 = "
                        + m.getClass().getCanonicalName() + " , 内容长度 = "
                        + (pk.getLength() + Packet.HEADER_LENGTH) + " bytes");
                m.setRecordID("n" + pk.getRecordId());
                handler.postAbs(new Runnable() {
                    public void run() {
                        synchronized (chatListeners) {
                            for (TaldelorChatListener listener : chatListeners) {
                                try {
                                    listener.onReceiveMessage(loginInfo.getAppKey(), loginInfo
                                            .getUsername(), m);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
            }
        } else if (p instanceof UserMessagePacket) {
            // One-to-one messages are not checked against the rooms table. Any packet with status
            // 0 and a known type is delivered.
            final UserMessagePacket pk = (UserMessagePacket) p;
            if (p.getStatus() == 0) {
                final TaldelorUser u = new TaldelorUser(pk.getSender());
                final TaldelorUser ou = new TaldelorUser(pk.getSender());
                // Payload decoding below mirrors the room branch byte for byte. Only the target
                // passed to each constructor differs: a TaldelorUser instead of a TaldelorRoom.
                final TaldelorMessage m;
                switch (pk.getType()) {
                    case EMT_TEXT:
                        m = new TaldelorTextMessage(UUID.randomUUID().toString(), pk.getTime(), u, ou);
                        ((TaldelorTextMessage) m).setText(StringUtil.getString(pk.getData()));
                        break;
                    case EMT_VOICEFILE_EX:
                        try {
                            m = new TaldelorVoiceMessage(UUID.randomUUID().toString(), pk.getTime(), u, ou);
                            ((TaldelorVoiceMessage) m)
                                    .setDuration(ByteUtil
                                            .toInt(pk.getData()[0], pk.getData()[1]) * 20);
                            ((TaldelorVoiceMessage) m)
                                    .setDownloadUrl(StringUtil.getString(
                                            pk.getData(), 2, pk.getData().length - 2));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    case EMT_PICEX:
                        try {
                            m = new TaldelorImageMessage(UUID.randomUUID().toString(), pk.getTime(), u, ou);
                            int pos = 0;
                            String url = StringUtil.getString(pk.getData(), pos + 1, (pk.getData()[pos] & 0xff));
                            pos += 1 + (pk.getData()[pos] & 0xff);
                            int thumbLen = ByteUtil.toInt(pk.getData()[pos++], pk
                                    .getData()[pos++]);
                            ByteArrayOutputStream baout = new ByteArrayOutputStream();
                            baout.write(pk.getData(), pos, thumbLen);
                            ((TaldelorImageMessage) m).setThumbnailData(baout.toByteArray());
                            ((TaldelorImageMessage) m).setDownloadUrl(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    case EMT_RICH_TEXT:
                        try {
                            // Uses the same bundle-configured class and constructor signature as
                            // the room rich-text branch, with a user as the target.
                            Class<?> c = (Class<?>) bundle.getSerializable("multi_message_class");
                            Constructor<?> con = c.getDeclaredConstructor(String.class, long.class,
                                    TaldelorTargetable.class, TaldelorUser.class);
                            m = (TaldelorMessage) con.newInstance(UUID.randomUUID().toString(), pk
                                    .getTime(), u, ou);
                            TaldelorDecoder decoder = (TaldelorDecoder) m;
                            decoder.decode(context, pk.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    default:
                        return;
                }
                Log.f("消息日志",
                        "接收单聊消息结果 , 结果 = 成功 , 发送者 = " + m.getSender() + " , 消息对象 = "
                        + m.getTarget() + " , 消息类型 = "
                        + m.getClass().getCanonicalName() + " , 内容长度 = "
                        + (pk.getLength() + Packet.HEADER_LENGTH) + " bytes");
                m.setRecordID("n" + pk.getRecordId());
                handler.postAbs(new Runnable() {
                    public void run() {
                        synchronized (chatListeners) {
                            for (TaldelorChatListener listener : chatListeners) {
                                try {
                                    listener.onReceiveMessage(loginInfo.getAppKey(), loginInfo
                                            .getUsername(), m);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
            }
        } else if (p instanceof RoomUserListRequest) {
            // An undelivered user-list request reports an empty list with code 304. The room and
            // page come from the request's map attachment.
            final HashMap<String, Object> m = (HashMap<String, Object>) p.getAttachment();
            final TaldelorRoom room = (TaldelorRoom) m.get("room");
            // Unboxing requires a "page" entry. A missing entry throws NullPointerException here,
            // before anything is posted.
            final int page = (Integer) m.get("page");
            final int code = 304;
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onGetRoomUserList(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), room, page, new ArrayList<TaldelorUser>(),
                                        code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof RoomUserListResponse) {
            final RoomUserListResponse pk = (RoomUserListResponse) p;
            // Mapped server code on status 0, otherwise 304. The room and page are taken from the
            // original request's attachment, not from the response.
            final int code = p.getStatus() == 0 ? mapCoverCode(pk.getCode()) : 304;
            final HashMap<String, Object> m = (HashMap<String, Object>) pk
                    .getRequest().getAttachment();
            final TaldelorRoom room = (TaldelorRoom) m.get("room");
            final int page = (Integer) m.get("page");
            final ArrayList<TaldelorUser> users = new ArrayList<TaldelorUser>();
            // Each returned username is wrapped in a TaldelorUser, in the order the server sent
            // them.
            for (String u : pk.getUsers()) {
                users.add(new TaldelorUser(u));
            }

            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onGetRoomUserList(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), room, page, users, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof GrabMicRequest) {
            // Reached when the grab request was not delivered, or directly from send when the
            // room's voice login is not yet connected. Voice listeners get 304 with a null session
            // and request ID 0.
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (EventSink listener : voiceListeners) {
                            try {
                                listener.onTalkRequestResult(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), (TaldelorRoom) p.getAttachment(), null, 0L, 304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            GrabMicRequest grabRequest = (GrabMicRequest) p;
            synchronized (rooms) {
                RoomSession r = rooms.get(grabRequest.getRoomId());
                // After reporting the failure, a voice login is attempted so that a later grab can
                // go through. sendLogin does nothing for a null session.
                sendLogin(r);
            }
            Log.f("消息日志",
                    "发送抢麦请求 , 结果 = 网络错误，没法送出去 , 发送者 = " + new TaldelorUser(loginInfo.getUsername())
                            + " , 消息对象 = " + p.getAttachment());
        } else if (p instanceof GrabMicResponse) {
            GrabMicResponse grabResponse = (GrabMicResponse) p;
            // Grab and release requests attach the TaldelorRoom itself, unlike enter and leave,
            // which attach the RoomSession.
            final TaldelorRoom room = (TaldelorRoom) grabResponse.getRequest().getAttachment();
            final RoomSession rs;
            synchronized (rooms) {
                rs = rooms.get(room.getRoomID());
                // Every grab reply also tries the voice login. sendLogin skips sessions that are
                // already connected or already joining.
                sendLogin(rs);
                Log.d("", "req begin " + grabResponse.getRequestId());
            }
            final int code = p.getStatus() == 0 ? mapCoverCode(grabResponse.getCode()) : 304;
            // On success the server's request ID is kept as the session's own talk ID, and
            // VoiceEndPacket compares incoming session IDs against it. The value -1 marks that no
            // own talk is active.
            if (code == 0) {
                if (rs != null) {
                    rs.requestId = grabResponse.getRequestId();
                }
            } else {
                if (rs != null) {
                    rs.requestId = -1;
                }
            }
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (EventSink listener : voiceListeners) {
                            try {
                                listener.onTalkRequestResult(loginInfo.getAppKey(), loginInfo
                                        .getUsername(), room, rs, grabResponse.getRequestId(), code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof ReleaseMicRequest) {
            // An undelivered release request is reported to voice listeners as onTalkInterrupted
            // with 304.
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (EventSink listener : voiceListeners) {
                            try {
                                loginInfo.getAppKey();
                                loginInfo.getUsername();
                                p.getAttachment();
                                listener.onTalkInterrupted(304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            Log.f("消息日志",
                    "发送抢麦结束请求 , 结果 = 网络错误，没法送出去 , 发送者 = " + new TaldelorUser(loginInfo.getUsername())
                            + " , 消息对象 = " + p.getAttachment());
        } else if (p instanceof ReleaseMicResponse) {
            ReleaseMicResponse releaseResponse = (ReleaseMicResponse) p;
            final TaldelorRoom room = (TaldelorRoom) releaseResponse.getRequest().getAttachment();
            final RoomSession rs;
            synchronized (rooms) {
                // Clears the session's own talk ID, looked up by the response's room ID, whatever
                // the response code is.
                rs = rooms.get(releaseResponse.getRoomId());
                if (rs != null) {
                    rs.requestId = -1;
                }
            }
            final int code = p.getStatus() == 0 ? mapCoverCode(releaseResponse.getCode()) : 304;
            handler.postAbs(new Runnable() {
                public void run() {
                    synchronized (roomListeners) {
                        for (EventSink listener : voiceListeners) {
                            try {
                                loginInfo.getAppKey();
                                loginInfo.getUsername();
                                // If the room is no longer joined, listeners get 304 in place of
                                // the mapped server code.
                                listener.onTalkInterrupted(rs != null ? code : 304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (p instanceof VoiceBeginPacket) {
            // A talk start opens a playback stream keyed "room-<channelId>-<sessionId>". For
            // example, channel 7 and session 42 give "room-7-42". The voice data and end branches
            // build the same key to reach this stream.
            VoiceBeginPacket beginPacket = (VoiceBeginPacket) p;
            final TaldelorRoom room = new TaldelorRoom(beginPacket.getRoomId());
            final TaldelorUser user = new TaldelorUser(beginPacket.getSpeaker());
            final RoomSession rs;
            // Talk starts for rooms not in the table are discarded before any stream is created.
            synchronized (rooms) {
                rs = rooms.get(beginPacket.getRoomId());
                if (rs == null) {
                    Log.d("", "not in room throw data away");
                    return;
                }
            }
            Log.d("", "voice begin " + beginPacket.getRoomId() + "  " + beginPacket.getSessionId() + "  " + rs.channelId);

            VoiceManager.VoiceSession vs = new VoiceManager.VoiceSession(loginInfo.getUsername(), loginInfo
                    .getAppKey(), user, room);
            // The voice session is given the same chat listener list and handler that this
            // dispatcher uses.
            vs.setChatListeners(chatListeners);
            vs.setHandler(handler);
            VoiceManager.getInstance().startVoice("room-" + rs.channelId + "-" + beginPacket.getSessionId(), vs);
            synchronized (rooms) {
                // A talk start in a room is also used as a chance to retry the voice login for
                // that session.
                sendLogin(rs);
            }
        } else if (p instanceof VoiceEndPacket) {

            VoiceEndPacket endPacket = (VoiceEndPacket) p;
            final TaldelorRoom room = new TaldelorRoom(endPacket.getRoomId());
            final RoomSession rs;
            synchronized (rooms) {
                rs = rooms.get(endPacket.getRoomId());
                if (rs == null) {
                    Log.d("", "not in room throw data away");
                    return;
                }
            }
            Log.d("",
                    "voice end " + endPacket.getRoomId() + "  " + endPacket.getSessionId() + "  "
                    + rs.channelId + " " + rs.requestId);
            // A session ID equal to the stored own talk ID means the server ended the local user's
            // talk. Voice listeners then get 504, and no playback stream is closed.
            if (endPacket.getSessionId() == rs.requestId) {
                handler.postAbs(new Runnable() {
                    public void run() {
                        synchronized (roomListeners) {
                            for (EventSink listener : voiceListeners) {
                                try {
                                    loginInfo.getAppKey();
                                    loginInfo.getUsername();
                                    listener.onTalkInterrupted(504);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } else {
                Log.d("", "voice end2 " + endPacket.getRoomId() + "  " + endPacket.getSessionId() + "  " + rs.channelId);
                // Any other session ID ends the matching remote playback stream, using the same
                // key format as the talk start.
                VoiceManager.getInstance().endVoice("room-" + rs.channelId + "-" + endPacket.getSessionId());
            }
        } else if (p instanceof ChannelVoicePacket) {
            ChannelVoicePacket channelVoice = (ChannelVoicePacket) p;
            Log.d("", "receive voice room " + channelVoice.getChannelId());
            // Channel voice packets carry their channel ID, so no room lookup is done and the data
            // goes straight to the stream key built from it.
            VoiceManager.getInstance().writeVoice("room-" + channelVoice.getChannelId() + "-" + channelVoice.getSessionId(), channelVoice.getData(), 0,
                    channelVoice.getData().length);
        } else if (p instanceof RoomVoicePacket) {
            RoomVoicePacket roomVoice = (RoomVoicePacket) p;
            final RoomSession rs;
            synchronized (rooms) {
                rs = rooms.get(roomVoice.getRoomId());
                if (rs == null) {
                    Log.d("", "not in room throw data away");
                    return;
                }
            }

            Log.d("", "receive voice room " + roomVoice.getSessionId());
            // Room voice packets carry only a room ID. The channel ID comes from the session
            // stored by ServerInfoPacket, and packets for rooms that are not joined are dropped.
            VoiceManager.getInstance().writeVoice("room-" + rs.channelId + "-" + roomVoice.getSessionId(), roomVoice.getData(), 0,
                    roomVoice.getData().length);
        } else if (p instanceof NoticePacket) {
            final NoticePacket np = (NoticePacket) p;
            // Only ENT_NOTICE notices are handled, compared by ordinal. Every other notice type is
            // ignored.
            if (np.getType().ordinal() == NoticeType.ENT_NOTICE.ordinal()) {
                handler.postAbs(new Runnable() {
                    public void run() {
                        synchronized (userListeners) {
                            for (TaldelorUserListener listener : userListeners) {
                                try {
                                    // Field layout as read here: texts[0] is the username;
                                    // numbers[0] equal to 0 gives true; numbers[1] is a room ID,
                                    // with 0 meaning no room; numbers[2] is passed through. For
                                    // example, numbers {0, 88, 600} give true, room 88 and 600.
                                    // Arrays that are too short throw inside the per-listener
                                    // catch.
                                    listener.onGagged(loginInfo.getAppKey(), loginInfo
                                            .getUsername(), new TaldelorUser(np.getTexts()[0]),
                                            (np.getNumbers()[0] == 0L), ((np.getNumbers()[1] == 0L) ? null : new TaldelorRoom(np.getNumbers()[1])),
                                            np.getNumbers()[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        } else if (p instanceof ServerInfoPacket) {
            // Server info is ignored while there is no connection, because sendLogin would have
            // nothing to send over.
            if (connection == null)
                return;
            ServerInfoPacket serverInfo = (ServerInfoPacket) p;
            if (serverInfo.getTargetType() == TargetType.ROOM.ordinal()) {
                long roomid = serverInfo.getTargetId();
                synchronized (rooms) {
                    RoomSession rs = rooms.get(roomid);
                    if (rs == null) {
                        Log.d("", "not in room throw data away");
                        return;
                    }
                    // A changed host or port clears joining, so the sendLogin below can send a
                    // fresh login to the new server even while an earlier login is pending.
                    // TextUtils.equals also handles the null address held before the first
                    // assignment.
                    if (!TextUtils.equals(rs.serverAddress, serverInfo.getServerHost())
                            || rs.serverPort != serverInfo.getServerPort()) {
                        rs.joining = false;
                    }
                    rs.serverAddress = serverInfo.getServerHost();
                    rs.serverPort = serverInfo.getServerPort();
                    rs.voiceKey = serverInfo.getKey();
                    // The channel ID stored here forms every voice stream key for the room, and
                    // the voice key and channel go into the login request.
                    rs.channelId = serverInfo.getChannelId();

                    sendLogin(rs);
                    Log.d("", "enter voice room " + serverInfo.getChannelId());
                }
            }
        } else if (p instanceof ConnectionStateEvent) {
            ConnectionStateEvent event = (ConnectionStateEvent) p;
            // Code -1, logged as a voice server connect, triggers a login for each joined session
            // whose stored host and port match the event.
            if (event.getCode() == -1) {
                Log.d("", "voice server connect");
                synchronized (rooms) {
                    for (RoomSession rs : rooms.values()) {
                        // equals is called on the event's host, so a session whose address is
                        // still null simply fails to match.
                        if (p.getHost().equals(rs.serverAddress)
                                && p.getPort() == rs.serverPort) {
                            sendLogin(rs);
                        }
                    }
                }
            } else {
                // Any other code marks matching sessions as neither connected nor joining, so the
                // next sendLogin call for them sends a new login.
                synchronized (rooms) {
                    for (RoomSession rs : rooms.values()) {
                        if (p.getHost().equals(rs.serverAddress)
                                && p.getPort() == rs.serverPort) {
                            rs.connected = false;
                            rs.joining = false;
                        }
                    }
                }
            }
        } else if (p instanceof VoiceLoginResponse) {
            VoiceLoginResponse loginResponse = (VoiceLoginResponse) p;
            synchronized (rooms) {
                final int code = p.getStatus() == 0 ? mapCoverCode(loginResponse.getCode()) : 304;
                final RoomSession rs = (RoomSession) loginResponse.getRequest().getAttachment();
                // If the room was left while the login was in flight, the session is marked not
                // connected whatever the code says.
                if (!rooms.containsKey(rs.room.getRoomID())) {
                    rs.connected = false;
                } else {
                    // Mapped code 0 marks the session connected, which stops further logins in
                    // sendLogin and lets GrabMicRequest go out in send.
                    if (code == 0) {
                        if (rs != null) {
                            rs.connected = true;
                        }
                    } else {
                        if (rs != null) {
                            rs.connected = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs packet-specific steps first, then either delivers the packet or loops it back as
     * failed. GrabMicRequest can stop early, and leave or voice-check requests may first send
     * voice-server traffic.
     */
    @Override
    public final void send(Packet p) {

        if (p instanceof GrabMicRequest) {
            synchronized (rooms) {
                GrabMicRequest grabRequest = (GrabMicRequest) p;
                RoomSession r = rooms.get(grabRequest.getRoomId());
                // A known room whose voice login is not connected makes the grab fail locally
                // through onReceive, leaving its status untouched. An unknown room falls through
                // and sends normally.
                if (r != null && !r.connected) {
                    onReceive(p);
                    return;
                }
            }
        } else if (p instanceof LeaveRoomRequest) {
            // Leaving a room first logs out of that room's voice server, then the leave request
            // itself goes out below. These steps match sendLogout.
            synchronized (rooms) {
                LeaveRoomRequest leaveRequest = (LeaveRoomRequest) p;
                RoomSession r = rooms.get(leaveRequest.getRoomId());
                if (r != null) {
                    // logout in voice server
                    if (connection != null) {
                        if (r != null) {
                            r.joining = false;
                            r.connected = false;
                            // A logout is sent only when a voice server address is known. Sessions
                            // that never got server info skip it.
                            if (!StringUtil.isEmpty(r.serverAddress)) {
                                VoiceLogoutRequest logoutRequest = (VoiceLogoutRequest) CommandType.C2V_REQ_LOGOUT
                                        .newRequest();
                                logoutRequest.setChannelId(r.channelId);
                                logoutRequest.setHost(r.serverAddress);
                                logoutRequest.setPort(r.serverPort);
                                logoutRequest.setAttachment(r);
                                connection.send(logoutRequest);
                            }
                        }
                    }
                }
            }
        } else if (p instanceof RoomVoiceCheckRequest) {
            // A voice check only retries the voice login for the session. The check request is
            // still sent afterwards like any other packet.
            synchronized (rooms) {
                RoomVoiceCheckRequest checkRequest = (RoomVoiceCheckRequest) p;
                RoomSession rs = rooms.get(checkRequest.getAttachment());
                if (rs != null) {
                    sendLogin(rs);
                }
            }
        }
        // A missing or closed connection gives status 5 and a loopback into onReceive, where
        // request packets become failure callbacks. A delivered packet is marked status 1 before
        // it is sent.
        if (connection != null && connection.isClosed()) {
            p.setStatus(5);
            onReceive(p);
        } else {
            if (connection != null) {
                p.setStatus(1);
                connection.send(p);
            } else {

                p.setStatus(5);
                onReceive(p);
            }
        }
    }

    /**
     * Sends a voice-server login only when there is a connection and the session is non-null, not
     * connected, has a server address and is not already joining. Without a connection it does
     * nothing at all.
     */
    private void sendLogin(RoomSession rs) {
        if (connection != null) {
            if (rs != null && !rs.connected && !StringUtil.isEmpty(rs.serverAddress)
                    && !rs.joining) {
                // joining is set before sending, so calls made while this login is pending do not
                // send a second one.
                rs.joining = true;
                VoiceLoginRequest loginRequest = (VoiceLoginRequest) CommandType.C2V_REQ_LOGIN.newRequest();
                // The login carries the client version, username, app key, the voice key and
                // channel from server info, and the chat connection's session ID. Host and port
                // route it to the room's voice server.
                loginRequest.setLoginInfo(ChatConnection.CLIENT_VERSION, this.loginInfo
                        .getUsername(), this.loginInfo.getAppKey(), rs.voiceKey, rs.channelId, connection
                        .getSessionId());
                loginRequest.setHost(rs.serverAddress);
                loginRequest.setPort(rs.serverPort);
                // The session is attached so that VoiceLoginResponse can update its connected
                // flag.
                loginRequest.setAttachment(rs);
                connection.send(loginRequest);
            } else {
                // When any guard fails for a non-null session, joining is reset to false.
                if (rs != null) {
                    rs.joining = false;
                }
            }
        }
    }

    /**
     * Marks the session logged out locally and, when its server address is known, sends a logout
     * for its channel to that host and port.
     */
    private void sendLogout(RoomSession rs) {
        if (connection == null || rs == null)
            return;
        rs.joining = false;
        rs.connected = false;
        if (!StringUtil.isEmpty(rs.serverAddress)) {
            VoiceLogoutRequest logoutRequest = (VoiceLogoutRequest) CommandType.C2V_REQ_LOGOUT
                    .newRequest();
            logoutRequest.setChannelId(rs.channelId);
            logoutRequest.setHost(rs.serverAddress);
            logoutRequest.setPort(rs.serverPort);
            logoutRequest.setAttachment(rs);
            connection.send(logoutRequest);
        }
    }

    /**
     * Synchronizing on this object keeps two concurrent calls from each building a connection. A
     * new ChatConnection is created only when none exists or the old one is closed.
     */
    @Override
    public final void connect() {
        synchronized (this) {
            if (connection == null || connection.isClosed()) {
                connection = new ChatConnection(this, this.loginInfo.getAppKey(),
                        context.getPackageName(), Platform.ANDROID,
                        this.loginInfo.getUsername(), this.httpQueue, bundle
                        .getString("taldelor_version"));
                connection.start();
            }
        }
    }

    /**
     * Closes the connection but keeps the reference. The field is cleared only by the
     * DisconnectEvent branch of onReceive.
     */
    @Override
    public final void disconnect() {
        if (connection == null)
            return;
        connection.close();
    }

    /**
     * Behaves exactly like disconnect.
     */
    @Override
    public final void close() {
        if (connection == null)
            return;
        connection.close();
    }

    /**
     * Reports false when no connection has been created or one was cleared after a disconnect.
     */
    @Override
    public final boolean isConnected() {
        return connection == null ? false : connection.isConnected();
    }

    private static void noop() {

    }

    /**
     * Fills the wire payload of outgoing message requests from the attached message and clears
     * voice streams before a leave. Voice and image messages are uploaded over HTTP first, so this
     * call blocks until the upload finishes. A false return comes with a status set on the packet.
     */
    @Override
    public final boolean prepare(Packet p) {
        if (p instanceof SendRoomMessageRequest || p instanceof SendUserMessageRequest) {
            TaldelorMessage message = (TaldelorMessage) ((HashMap<String, Object>) p.getAttachment()).get("message");
            TaldelorTargetable target = message.getTarget();
            // A room target is cast to SendRoomMessageRequest and a user target to
            // SendUserMessageRequest, so the request class must match the message's target type or
            // the cast throws.
            if (target instanceof TaldelorRoom) {
                TaldelorRoom room = (TaldelorRoom) target;
                if (message instanceof TaldelorTextMessage) {
                    TaldelorTextMessage textMessage = (TaldelorTextMessage) message;
                    ((SendRoomMessageRequest) p).setContent(room.getRoomID(),
                            MessageType.EMT_TEXT,
                            StringUtil.getBytes(textMessage.getText()));
                    return true;
                } else if (message instanceof TaldelorVoiceMessage) {
                    TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
                    // No recorded voice data skips the upload and ends at the 9999 rejection
                    // below.
                    ByteArrayOutputStream buf = voice.getVoiceData();
                    if (buf != null) {
                        UploadCommand up = new UploadCommand();
                        up.setData(buf.toByteArray());
                        TaldelorRequestFuture future = httpQueue.post(up);
                        try {
                            // get blocks the calling thread until the upload completes. Upload
                            // errors are only printed, and success is judged solely by whether the
                            // command produced a URL.
                            future.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String url = up.getUrl();
                        if (url != null) {
                            ((TaldelorVoiceMessage) message).setDownloadUrl(url);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            try {
                                // The duration is stored divided by 20, and long division
                                // truncates: 3000 becomes 150 and 3010 also becomes 150. The
                                // receiver multiplies by 20 again.
                                bout.write(ByteUtil.toBytes((int) (voice
                                        .getDuration() / 20L)));
                                // The URL bytes follow with no length prefix; the receiver takes
                                // everything after the first two bytes as the URL.
                                bout.write(StringUtil.getBytes(url));
                                ((SendRoomMessageRequest) p)
                                        .setContent(room.getRoomID(),
                                                MessageType.EMT_VOICEFILE_EX,
                                                bout.toByteArray());
                                return true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                p.setStatus(9999);
                                return false;
                            }
                        } else {
                            p.setStatus(304);
                        }
                    }
                    // Reached when there is no voice data or the upload gave no URL. The request
                    // is marked 9999 and rejected.
                    p.setStatus(9999);
                    return false;
                } else if (message instanceof TaldelorImageMessage) {
                    TaldelorImageMessage image = (TaldelorImageMessage) message;
                    byte[] data = image.getImageData();
                    byte[] thumbData = image.getThumbnailData();
                    // A missing image is uploaded as an empty byte array instead of failing.
                    if (data == null) {
                        data = new byte[0];
                        Log.w("", "you send empty image");
                    }
                    if (thumbData == null) {
                        thumbData = new byte[0];
                        Log.w("", "thumbnail is null");
                    }
                    // This size check only logs a warning. makeThumbnail runs on the thumbnail
                    // regardless of its size.
                    if (thumbData.length > 3800) {
                        Log.w("", "thumbnail is larger then 3800 bytes. recompress it.");
                    }
                    thumbData = ImageUtils.makeThumbnail(thumbData);
                    UploadCommand up = new UploadCommand();
                    up.setData(data);
                    TaldelorRequestFuture future = httpQueue.post(up);
                    try {
                        future.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = up.getUrl();
                    if (url != null) {
                        image.setDownloadUrl(url);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        byte[] urlBytes = StringUtil.getBytes(url);
                        try {
                            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so
                            // the length byte holds values 0 to 255. This matches the receiver's
                            // 0xff mask.
                            bout.write(urlBytes.length);
                            bout.write(urlBytes);
                            // The thumbnail length comes next; the receiver reads it from the two
                            // bytes after the URL, and the thumbnail bytes follow it.
                            bout.write(ByteUtil.toBytes(thumbData.length));
                            bout.write(thumbData);
                            ((SendRoomMessageRequest) p)
                                    .setContent(room.getRoomID(),
                                            MessageType.EMT_PICEX,
                                            bout.toByteArray());
                        } catch (IOException e) {
                            e.printStackTrace();
                            p.setStatus(9999);
                            return false;
                        }
                    } else {
                        // The upload produced no URL, so the request is rejected with status 304
                        // and not sent.
                        p.setStatus(304);
                        return false;
                    }
                }
            } else if (target instanceof TaldelorUser) {
                // For user targets the same three payload layouts are built, keyed by username
                // instead of room ID.
                TaldelorUser user = (TaldelorUser) target;
                if (message instanceof TaldelorTextMessage) {
                    TaldelorTextMessage textMessage = (TaldelorTextMessage) message;
                    ((SendUserMessageRequest) p).setContent(user.getUsername(),
                            MessageType.EMT_TEXT,
                            StringUtil.getBytes(textMessage.getText()));
                    return true;
                } else if (message instanceof TaldelorVoiceMessage) {
                    TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
                    ByteArrayOutputStream buf = voice.getVoiceData();
                    if (buf != null) {
                        UploadCommand up = new UploadCommand();
                        up.setData(buf.toByteArray());
                        TaldelorRequestFuture future = httpQueue.post(up);
                        try {
                            future.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String url = up.getUrl();
                        if (url != null) {
                            ((TaldelorVoiceMessage) message).setDownloadUrl(url);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            try {
                                bout.write(ByteUtil.toBytes((int) (voice
                                        .getDuration() / 20L)));
                                bout.write(StringUtil.getBytes(url));
                                ((SendUserMessageRequest) p).setContent(user.getUsername(),
                                        MessageType.EMT_VOICEFILE_EX,
                                        bout.toByteArray());
                                return true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                p.setStatus(9999);
                                return false;
                            }
                        } else {
                            p.setStatus(304);
                        }
                    }
                    // As in the room branch, missing voice data or a failed upload ends here with
                    // status 9999.
                    p.setStatus(9999);
                    return false;
                } else if (message instanceof TaldelorImageMessage) {
                    TaldelorImageMessage image = (TaldelorImageMessage) message;
                    byte[] data = image.getImageData();
                    byte[] thumbData = image.getThumbnailData();
                    if (data == null) {
                        data = new byte[0];
                        Log.w("", "you send empty image");
                    }
                    if (thumbData == null) {
                        thumbData = new byte[0];
                        Log.w("", "thumbnail is null");
                    }
                    if (thumbData.length > 3800) {
                        Log.w("", "thumbnail is larger then 3800 bytes. recompress it.");
                    }
                    thumbData = ImageUtils.makeThumbnail(thumbData);
                    UploadCommand up = new UploadCommand();
                    up.setData(data);
                    TaldelorRequestFuture future = httpQueue.post(up);
                    try {
                        future.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = up.getUrl();
                    if (url != null) {
                        image.setDownloadUrl(url);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        byte[] urlBytes = StringUtil.getBytes(url);
                        try {
                            bout.write(urlBytes.length);
                            bout.write(urlBytes);
                            bout.write(ByteUtil.toBytes(thumbData.length));
                            bout.write(thumbData);
                            ((SendUserMessageRequest) p)
                                    .setContent(user.getUsername(),
                                            MessageType.EMT_PICEX,
                                            bout.toByteArray());
                        } catch (IOException e) {
                            e.printStackTrace();
                            p.setStatus(9999);
                            return false;
                        }
                    } else {
                        p.setStatus(304);
                        return false;
                    }
                }
            }
        } else if (p instanceof LeaveRoomRequest) {
            // Before a leave is sent, the room's voice streams are cleared using the
            // "room-<channelId>" prefix that all its stream keys share.
            synchronized (rooms) {
                final RoomSession rs = rooms.get(((LeaveRoomRequest) p).getRoomId());
                if (rs != null) {
                    VoiceManager.getInstance().clearVoices("room-" + rs.channelId);
                }
            }
        }
        // Reached by packets that need no preparation, by image messages that encoded
        // successfully, and by message types other than text, voice and image, which are passed on
        // unchanged.
        return true;
    }

    /**
     * Translates server result codes into the codes passed to listeners and leaves unknown codes
     * unchanged. For example, 33 becomes 400, 17 becomes 501, 0 stays 0 and 7 stays 7. Both the
     * input and the result are logged.
     */
    private static int mapCoverCode(int code) {
        Log.d("", "covercode : " + code);
        int retCode;
        if (code == 0) {
            retCode = 0;
        } else if (code == 33) {
            retCode = 400;
        } else if (code == 34) {
            retCode = 401;
        } else if (code == 35) {
            retCode = 402;
        } else if (code == 36) {
            retCode = 500;
        } else if (code == 37) {
            retCode = 503;
        } else if (code == 17) {
            retCode = 501;
        } else if (code == 18) {
            retCode = 502;
        } else if (code == 40) {
            retCode = 403;
        } else if(code==39){
            retCode = 404;
        } else {
            retCode = code;
        }
        Log.d("", "covercode : " + code + "  to   " + retCode);
        return retCode;
    }

    @Override
    public final long getLastActiveTime() {
        return lastActiveTime;
    }

    @Override
    public final void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * Per-room state shared between the rooms table, packet attachments and the voice login flow.
     * Its fields are public and are changed in place by the onReceive branches.
     */
    final static class RoomSession {
        /**
         * The room this session belongs to. Its ID is the key under which the session is stored in
         * the rooms table.
         */
        public TaldelorRoom room;

        /**
         * Address, port, channel and voice key are all set together from ServerInfoPacket. They
         * stay unset until the first server info arrives, and sendLogin does nothing without an
         * address.
         */
        public String serverAddress;
        public int serverPort;
        public long channelId;
        public byte[] voiceKey;

        @SuppressWarnings("unused")
        private int pendingCode;

        /**
         * The local user's own talk ID from a successful grab reply, or -1 after a failed grab or
         * a release. VoiceEndPacket compares against it.
         */
        public long requestId;

        /**
         * True while a voice login has been sent and no reply or reset has cleared it. It stops
         * duplicate logins.
         */
        public boolean joining = false;

        /**
         * True once the voice server accepted the login. While false, grab requests fail locally.
         */
        public boolean connected = false;

        /**
         * Shortcut for the room's ID, the same value used as the key in the rooms table.
         */
        public final long getRoomId() {
            return this.room.getRoomID();
        }

        @Override
        public final int hashCode() {
            return this.room.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            // Equality compares the room with the argument, so a session equals its TaldelorRoom,
            // consistent with hashCode.
            return this.room.equals(o);
        }

        public final TaldelorRoom getRoom() {
            return room;
        }
    }
}
