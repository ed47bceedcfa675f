package com.weldazo.app.packet;

/**
 * 协议层封包 所有封包公用的一些用于简历封包包头的字段
 */
public abstract class Packet implements Cloneable {
	/**
	 * clone delegates to copy, so it returns null instead of throwing if cloning fails.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * 设置密钥，默认不做处理，由子类覆盖
	 * 
	 * @param key
	 * @throws Exception
	 */
	protected void applyKey(byte[] key) throws Exception {
	}

	public boolean isSingleInstance() {
		return singleInstance;
	}

	public void setSingleInstance(boolean singleInstance) {
		this.singleInstance = singleInstance;
	}

	/**
	 * 协议类型（数据包头标识）
	 */
	public static byte[] versionTag = new byte[4]; // "2008"
	static {
		// Written as four ASCII characters; this array is public and shared, so any change affects
		// every packet header.
		Packet.versionTag[0] = '2';
		Packet.versionTag[1] = '0';
		Packet.versionTag[2] = '0';
		Packet.versionTag[3] = '8';
	}
	// 用于查找listener，实际上是MessageType
	private MessageId type;
	private boolean singleInstance = false;
	/**
	 * 包头加密标识
	 */
	private boolean encrypt = true;
	protected int msgId;
	/**
	 * replyPacketId
	 */
	protected int replyId;
	/**
	 * 记录是否需要等待回复包
	 */
	protected boolean replyExpected = false;
	/**
	 * 记录是否已发送
	 */
	protected boolean send = false;
	protected long timestamp = -1;

	public void setMsgId(int msgID) {
		this.msgId = msgID;
	}

	public boolean isReplyExpected() {
		return this.replyExpected;
	}

	public int getMsgId() {
		return this.msgId;
	}

	/**
	 * 设置回复包ID
	 * 
	 * @param msgID
	 */
	public void setReplyId(int msgID) {
		this.replyId = msgID;
	}

	/**
	 * @return the replyId
	 */
	public int getReplyId() {
		return replyId;
	}

	/**
	 * Shallow copy: array and object fields, the type included, are shared with the template.
	 */
	public Packet copy() {
		Packet children = null;
		try {
			children = (Packet) super.clone();
		} catch (Exception ex) {
		}
		return children;
	}

	/**
	 * @return the send
	 */
	public boolean isSend() {
		return send;
	}

	/**
	 * @param send
	 *            the send to set
	 */
	public void setSend(boolean send) {
		this.send = send;
	}

	public void setType(MessageId type) {
		this.type = type;
	}

	public boolean isEncrypt() {
		return this.encrypt;
	}

	/**
	 * Only 0 turns encryption off; any other value, including negatives, turns it on.
	 */
	public void setEncrypt(int isEncrypt) {
		switch (isEncrypt) {
		case 0:
			this.encrypt = false;
			break;
		default:
			this.encrypt = true;
			break;
		}
	}
}
