/*
 * Maps numeric message ids to enum constants, each holding a template packet body and, for
 * replies, the id of the request it answers. Constants that override setBody ignore the argument
 * and install a new instance of their own packet class, and response constants also override
 * setReplyId to force their request's id. The static block runs both setters once per constant,
 * stamps id, reply id and type onto a copy of the body, keeps that copy as the template, and
 * registers the constant in typeById. Callers then find a type with fromId or forId and call
 * getBody to get a fresh copy to fill in.
 */
package com.weldazo.app.packet;

import android.util.SparseArray;

import com.weldazo.protocol.request.VoiceBeginRequest;
import com.weldazo.protocol.request.CustomerServiceRequest;
import com.weldazo.protocol.request.VoiceEndRequest;
import com.weldazo.protocol.request.ChangeCsRequest;
import com.weldazo.protocol.request.FrameRequest;
import com.weldazo.protocol.request.LoginRequest;
import com.weldazo.protocol.request.SessionEndRequest;
import com.weldazo.protocol.request.MessageRequest;
import com.weldazo.protocol.request.UserLogoutRequest;
import com.weldazo.protocol.request.ProbeRequest;
import com.weldazo.protocol.request.RegisterRequest;
import com.weldazo.protocol.response.CustomerServiceResponse;
import com.weldazo.protocol.response.RegisterResponse;
import com.weldazo.protocol.response.ChangeCsResponse;
import com.weldazo.protocol.response.ErrorResponse;
import com.weldazo.protocol.response.LogoutResultResponse;
import com.weldazo.protocol.response.InnerLogoutResponse;
import com.weldazo.protocol.response.InnerLoginSuccessResponse;
import com.weldazo.protocol.response.ShortMsgResponse;
import com.weldazo.protocol.response.ForceLogoutResponse;
import com.weldazo.protocol.response.VoiceBeginResponse;
import com.weldazo.protocol.response.VoiceEndResponse;
import com.weldazo.protocol.response.ServerAddressResponse;
import com.weldazo.protocol.response.ChatMsgResponse;
import com.weldazo.protocol.response.PushMsgResponse;
import com.weldazo.protocol.response.ChangeCsNotifyResponse;
import com.weldazo.protocol.response.SessionEndNotifyResponse;
import com.weldazo.protocol.response.SendMsgResponse;
import com.weldazo.protocol.response.SessionEndResponse;

/**
 * 一组提供封包识别的MessageID
 */
public enum MessageType implements MessageId {
    /**
     * No setBody override, so its body stays null, getBody returns null and its reply id stays -1;
     * it is still registered in typeById under -1.
     */
    DEFUALT(-1),
    /**
     * The negative ids -2 to -4 are registered and looked up through fromId the same way as the
     * positive ones.
     */
    ERROR_PACKET(-2) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ErrorResponse());
        }
    },
    INNER_LOGIN_OUT_PACKET(-3) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new InnerLogoutResponse());
        }
    },
    INNER_LOGIN_SUCCESS_PACKET(-4) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new InnerLoginSuccessResponse());
        }
    },
    /**
     * 请求登陆L服务器
     */
    C2L_REQ_LOGIN(3000) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new LoginRequest());
        }
    },

    /**
     * L服务器返回U服务器配置
     */
    L2C_RESP_LOGIN(3001) {
        // Whatever value is passed, the reply id becomes 3000, the id of C2L_REQ_LOGIN, so in the
        // static block the -1 is replaced and the body copy gets msgId 3001 and replyId 3000.
        // Naming another constant here is allowed because this runs only after every constant has
        // been constructed.
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2L_REQ_LOGIN.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new ServerAddressResponse());
        }
    },
    /**
     * C请求U注册是否已经登陆
     */
    C2U_REQ_LOGIN(3002) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new RegisterRequest());
        }
    },
    /**
     * U返回给C的注册结果
     */
    U2C_RESP_LOGIN(3003) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_LOGIN.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new RegisterResponse());
        }
    },
    /**
     * C请求U注销
     */
    C2U_REQ_LOGOUT(3004) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new UserLogoutRequest());
        }
    },
    /**
     * U返回给C的注销结果
     */
    U2C_RESP_LOGOUT(3005) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_LOGOUT.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new LogoutResultResponse());
        }
    },
    /**
     * Constants without a setReplyId override, such as this one and the notify constants, keep the
     * reply id -1 set by the static block.
     */
    C2U_NOTIFY_CLIENT_ONLINE(3006) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ProbeRequest());
        }
    },
    /**
     * U通知C强制退出
     */
    U2C_SYN_FORCE_LOGOUT(3100) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ForceLogoutResponse());
        }
    },

    /**
     * U通知C有消息推送
     */
    U2C_NOTIFY_PUSH_MSG(3101) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new PushMsgResponse());
        }
    },
    /**
     * C请求U分配客服
     */
    C2U_REQ_CUSTOMER_SERVICE(3200) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new CustomerServiceRequest());
        }
    },

    /**
     * U返回给C的客服分配结果
     */
    U2C_RESP_CUSTOMER_SERVICE(3201) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_CUSTOMER_SERVICE.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new CustomerServiceResponse());
        }
    },
    C2U_REQ_CHANGE_CS(3202) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ChangeCsRequest());
        }
    },

    U2C_RESP_CHANGE_CS(3203) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_CHANGE_CS.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new ChangeCsResponse());
        }
    },

    U2C_NOTIFY_CHANGE_CS(3207) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ChangeCsNotifyResponse());
        }
    },

    C2U_REQ_SESSION_END(3208) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new SessionEndRequest());
        }
    },
    U2C_RESP_SESSION_END(3209) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_SESSION_END.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new SessionEndResponse());
        }
    },
    U2C_NOTIFY_SESSION_END(3210) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new SessionEndNotifyResponse());
        }
    },
    C2U_REQ_CHAT_SENDMSG(3211) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new MessageRequest());
        }
    },
    U2C_RESP_CHAT_SENDMSG(3212) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_CHAT_SENDMSG.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new SendMsgResponse());
        }
    },
    U2C_NOTIFY_CHAT_RECVMSG(3213) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ChatMsgResponse());
        }
    },
    U2C_NOTIFY_SHORT_MSG(3214) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new ShortMsgResponse());
        }
    },
    C2U_REQ_CHAT_VOICEBEGIN(3218) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new VoiceBeginRequest());
        }
    },
    U2C_RESP_CHAT_VOICEBEGIN(3219) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_CHAT_VOICEBEGIN.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new VoiceBeginResponse());
        }
    },
    C2U_REQ_CHAT_VOICEDATA(3220) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new FrameRequest());
        }
    },
    C2U_REQ_CHAT_VOICEEND(3221) {
        @Override
        public void setBody(Packet packet) {
            super.setBody(new VoiceEndRequest());
        }
    },
    U2C_RESP_CHAT_VOICEEND(3222) {
        @Override
        public void setReplyId(int msgId) {
            super.setReplyId(MessageType.C2U_REQ_CHAT_VOICEEND.getMsgId());
        }

        @Override
        public void setBody(Packet packet) {
            super.setBody(new VoiceEndResponse());
        }
    };

    /**
     * Filled only by the static block; this initializer must stay above that block, since static
     * initializers run in source order after the constants and the block would otherwise put into
     * a null map.
     */
    private static SparseArray<MessageType> typeById = new SparseArray<MessageType>();

    /**
     * Returns null for an id no constant uses, as SparseArray.get does for a missing key; every id
     * listed in this enum is distinct, so each maps to exactly one constant.
     */
    public static MessageType fromId(int msgId) {
        return typeById.get(msgId);
    }

    private int msgId;
    private Packet body;
    private int replyId;// 回复包才有次字段

    public int getReplyId() {
        return replyId;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    /**
     * Only the id is set here; body and reply id are filled in by the static block once all
     * constants exist.
     */
    MessageType(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    /**
     * Each call returns a new shallow copy of the template, so setting msgId or flags on the
     * result leaves the template unchanged, while array and object fields stay shared with it.
     */
    @Override
    public Packet getBody() {
        return body == null ? null : this.body.copy();
    }

    /**
     * The per-constant overrides replace this argument with their own new instance; only DEFUALT,
     * which has no override, stores the argument as given.
     */
    public void setBody(Packet body) {
        this.body = body;
    }

    static {
        // values() lists the constants in declaration order, and class initialization finishes
        // this loop before any outside code can call fromId.
        for (MessageType ms : MessageType.values()) {
            // !!init body first
            ms.setBody(null);
            // -1 is the default reply id; response constants swap in their request's id through
            // their override.
            ms.setReplyId(-1);
            // getBody returns a copy, so the id, reply id and type are set on that copy, which
            // then replaces the template through bindBody.
            Packet body = ms.getBody();
            // Skipped only for DEFUALT, the one constant whose body stays null.
            if (null != body) {
                body.setMsgId(ms.getMsgId());
                body.setReplyId(ms.getReplyId());
                body.setType(ms);
                // bindBody writes the field directly, bypassing the setBody overrides, which would
                // throw away this stamped copy for a new unstamped instance.
                ms.bindBody(body);
            }
            typeById.put(ms.getMsgId(), ms);
        }
    }

    private void bindBody(Packet body) {
        this.body = body;
    }

    /**
     * Lets code holding only a MessageId look up another id; the receiving constant does not
     * affect the result.
     */
    @Override
    public MessageId forId(int msgId) {
        return fromId(msgId);
    }

    public static String loginTag = "login";
}
