/*
 * Chat screen whose rows are all drawn from the shared messages list by MessageAdapter, with side
 * state marking rows: sendStates for own messages, downloading for voices being fetched,
 * playingMessage for the voice being heard. Stored history is read newest page first on open;
 * older pages are put in front on each pull, tracked by oldestId. A customer service is requested
 * from onCreate, onNewIntent or onOnlineChanged only while ChatClient is online. Everything
 * registered in onCreate is released in onDestroy, which also ends the session.
 */
package com.weldazo.cssdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weldazo.audio.player.AudioPlayer;
import com.weldazo.audio.player.PlaybackListener;
import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.chat.session.ErrorCode;
import com.weldazo.chat.session.SessionListener;
import com.weldazo.chat.session.SessionManager;
import com.weldazo.chat.session.ChatSession;
import com.weldazo.cs.core.ChatClient;
import com.weldazo.image.util.BitmapLoader;
import com.weldazo.image.util.DisplayUtils;
import com.weldazo.image.util.DownloadManager;
import com.weldazo.image.util.ImageUtils;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.SmileyParser;
import com.weldazo.image.util.StringCodec;
import com.weldazo.image.util.TalkRingAnimation;
import com.weldazo.image.util.TimeUtil;
import com.weldazo.message.model.BigImageMessage;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.MessageType;
import com.weldazo.message.model.TextMessage;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.sdk.qplus.api.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The chat screen: asks for a customer service with the origin tag, shows the stored history and
 * the session's messages, and sends text, smileys, images and recorded voice through the current
 * session. Session events arrive through SessionListener on the main thread.
 */
public class ClientChatActivity extends Activity implements SessionListener,
		DownloadManager.DownloadListener {

	private static final String TAG = ClientChatActivity.class.getSimpleName();

	/** History rows read per page, on open and on each pull. */
	static final int PAGE_SIZE = 10;

	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_CAMERA = 2;

	/** Send states of the messages sent from this screen; absent means sent or received. */
	static final int STATE_SENDING = 1;
	static final int STATE_FAILED = 2;

	private String originTag;
	private long customerServiceId;
	private CustomerService customerService;

	private TextView nameText;
	private ImageView headImage;
	private EditText msgEdit;
	private View sendButton;
	private View talkButton;
	private View voiceModeButton;
	private View textModeButton;
	private View faceButton;
	private GridView faceGrid;
	PullToRefreshListView listView;
	MessageAdapter adapter;
	private PopupWindow ringPopup;
	private AnimationDrawable ring;
	private TextView speakTip;

	/**
	 * Every row in display order, oldest at index 0; the adapter reads it directly, so change it
	 * only on the main thread and notify afterwards.
	 */
	final List<Message> messages = new ArrayList<Message>();
	/**
	 * Send state of own messages, keyed by the same message object the session reports back; a
	 * missing entry shows neither spinner nor failure icon.
	 */
	final HashMap<Message, Integer> sendStates = new HashMap<Message, Integer>();
	/**
	 * Decoded thumbnails per message, kept even when null so a failed decode is not tried again on
	 * each redraw.
	 */
	private final HashMap<Message, Bitmap> images = new HashMap<Message, Bitmap>();
	/**
	 * Voice messages whose file is being fetched; getView shows a progress bar for them and
	 * onVoiceClicked will not start a second download.
	 */
	private final HashSet<Message> downloading = new HashSet<Message>();
	/**
	 * Customer service names per id, including "" for ids with no stored record, so the database
	 * is asked once per id.
	 */
	private final HashMap<Long, String> csNames = new HashMap<Long, String>();
	/**
	 * Smallest message id loaded so far, -1 before any row; older pages are read strictly below
	 * it.
	 */
	private long oldestId = -1;
	/**
	 * The voice message being played, compared by reference in getView to pick the playing bubble.
	 */
	Message playingMessage;
	/**
	 * Session on which recording actually started, kept so the release stops that same session
	 * even if the current one changes meanwhile.
	 */
	private ChatSession recordingSession;

	/**
	 * A Handler built without a Looper binds to the thread constructing the activity, the main
	 * thread, so showHead runs where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// BitmapLoader posts 5566 once the head image has been downloaded.
			if (msg.what == 5566) {
				showHead();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		originTag = getIntent().getStringExtra("Origin_Tag");

		nameText = (TextView) findViewById(R.id.chatwith_name);
		headImage = (ImageView) findViewById(R.id.img_customer_head);
		msgEdit = (EditText) findViewById(R.id.layout_chat_msg);
		sendButton = findViewById(R.id.layout_chat_sentMsg);
		talkButton = findViewById(R.id.btn_chat_sentVoice);
		voiceModeButton = findViewById(R.id.concrol_voice_png);
		textModeButton = findViewById(R.id.concrol_writing_png);
		faceButton = findViewById(R.id.concrol_face_png);
		faceGrid = (GridView) findViewById(R.id.chat_face_list);

		// The list is built in code and put into the frame; listView and adapter must exist before
		// loadHistory, which uses both.
		listView = new PullToRefreshListView(this);
		listView.setDivider(null);
		listView.setTranscriptMode(PullToRefreshListView.TRANSCRIPT_MODE_NORMAL);
		((FrameLayout) findViewById(R.id.layout_chat_msg_ui)).addView(listView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		adapter = new MessageAdapter();
		listView.setListAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadOlderHistory();
			}
		});

		findViewById(R.id.btn_chat_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		initFacePanel();
		initImageButtons();
		initVoiceButtons();

		// The default head shows until a customer service and its image are known.
		headImage.setImageBitmap(defaultHead());
		AudioPlayer.getInstance().setListener(playbackListener);
		SessionManager.getInstance().addListener(this);
		ChatClient.getInstance().attachChatActivity(this);
		loadHistory();

		// When offline the request waits for onOnlineChanged(true).
		if (ChatClient.getInstance().isOnline()) {
			requestCustomerService();
		} else {
			nameText.setText("正在连接...");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A new origin tag only starts a request when no session exists; an open session keeps the
		// tag it was started with.
		originTag = intent.getStringExtra("Origin_Tag");
		if (SessionManager.getInstance().getSession() == null
				&& ChatClient.getInstance().isOnline()) {
			requestCustomerService();
		}
	}

	@Override
	protected void onDestroy() {
		// Ending the session and removing listeners first keeps session events from reaching a
		// dying screen.
		SessionManager.getInstance().endSession();
		SessionManager.getInstance().removeListener(this);
		ChatClient.getInstance().detachChatActivity(this);
		if (recordingSession != null) {
			recordingSession.stopRecording();
			recordingSession = null;
		}
		// The player is a shared instance, so its listener is cleared to stop it calling into this
		// activity.
		AudioPlayer.getInstance().stop();
		AudioPlayer.getInstance().setListener(null);
		if (ringPopup != null) {
			ringPopup.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Told by ChatClient when the link to the server comes up or goes down.
	 */
	public void onOnlineChanged(boolean online) {
		// Every transition to online asks again, so a session dropped with the link is replaced.
		if (online) {
			requestCustomerService();
		} else {
			nameText.setText("网络已断开");
		}
	}

	private void requestCustomerService() {
		nameText.setText("正在连接客服...");
		SessionManager.getInstance().requestCustomerService(StringCodec.stringToBytes(originTag));
	}

	// ---------------- history ----------------

	private void loadHistory() {
		// The newest stored id is included (contain true), so the first page ends with the latest
		// message.
		long maxId = DatabaseManager.getInstance().getMaxId();
		List<Message> page = queryPage(maxId, true);
		messages.addAll(0, page);
		// A short page, for example 7 rows of 10, means nothing older is left and pulling is
		// disabled.
		if (page.size() < PAGE_SIZE) {
			listView.setHasMore(false);
		}
		adapter.notifyDataSetChanged();
		// Selecting the count scrolls to the bottom, the latest message.
		listView.setSelection(adapter.getCount());
	}

	void loadOlderHistory() {
		List<Message> page = queryPage(oldestId, false);
		messages.addAll(0, page);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		if (page.size() < PAGE_SIZE) {
			listView.setHasMore(false);
		}
		// Selecting just past the prepended rows keeps the earlier top message near where it was
		// instead of jumping to the top.
		listView.setSelection(page.size() + 1);
	}

	/**
	 * One page of stored messages before (or from) start, oldest first.
	 */
	private List<Message> queryPage(long start, boolean contain) {
		// An absent cursor or a read error yields the rows read so far, possibly none.
		List<Message> page = new ArrayList<Message>();
		Cursor cursor = DatabaseManager.getInstance().queryHistory(start, PAGE_SIZE, contain);
		if (cursor == null) {
			return page;
		}
		try {
			while (cursor.moveToNext()) {
				Message msg = Message.fromCursor(cursor);
				// Each row is inserted at the front, so the page is in the reverse of the cursor's
				// order.
				page.add(0, msg);
				if (oldestId < 0 || msg.getId() < oldestId) {
					oldestId = msg.getId();
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "history read failed " + e);
		} finally {
			cursor.close();
		}
		return page;
	}

	private void appendMessage(Message msg) {
		// Only stored messages (positive id) are checked for duplicates by a linear scan; messages
		// with no id yet are always appended.
		if (msg.getId() > 0) {
			for (Message m : messages) {
				if (m.getId() == msg.getId()) {
					return;
				}
			}
		}
		messages.add(msg);
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount());
	}

	// ---------------- sending ----------------

	private void sendText() {
		String text = msgEdit.getText().toString();
		// Text of only whitespace is not sent, but other text goes out untrimmed.
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		TextMessage msg = new TextMessage();
		msg.setText(text);
		// The input is cleared only when the message was queued, so text survives when there is no
		// session.
		if (sendMessage(msg)) {
			msgEdit.setText("");
		}
	}

	/**
	 * The current session; without one the user is told so and null is returned.
	 */
	private ChatSession currentSession() {
		ChatSession session = SessionManager.getInstance().getSession();
		if (session == null) {
			Toast.makeText(this, "当前没有客服会话", Toast.LENGTH_SHORT).show();
		}
		return session;
	}

	/**
	 * Queues the message on the current session, stores it and shows it as sending.
	 */
	private boolean sendMessage(Message msg) {
		// Null means no session; the user has already been told, so nothing else is needed here.
		ChatSession session = currentSession();
		if (session == null) {
			return false;
		}
		msg.setDate(TimeUtil.currentUnixTime());
		msg.setRead(true);
		// Not received means getView draws it on the right, own side.
		msg.setReceived(false);
		// The state is set before queueing so the row shows a spinner until onMessageSent removes
		// it or marks it failed.
		sendStates.put(msg, STATE_SENDING);
		session.enqueueMessage(msg);
		DatabaseManager.getInstance().insertMessage(msg);
		appendMessage(msg);
		return true;
	}

	/**
	 * Result of ImageEditorDialog, on the main thread: 1 the image could not be used, 2 a small
	 * image sent inline, 3 a big image already uploaded, sent as its url and thumbnail.
	 */
	void handleImageResult(Context context, int code, Intent data, ProgressDialog pd) {
		// The progress dialog is closed first, whatever the result.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (code == 2 || code == 3) {
			byte[] image = data.getByteArrayExtra("extra_bitmap_data");
			String path = data.getStringExtra("extra_bitmap_PATH");
			Message msg;
			if (code == 3) {
				msg = ChatSession.createImageMessage(image, true,
						data.getStringExtra("extra_bitmap_url"), path);
			} else {
				msg = ChatSession.createImageMessage(image, false, null, path);
			}
			// A null message from createImageMessage is dropped silently.
			if (msg != null) {
				sendMessage(msg);
			}
		} else {
			Toast.makeText(context, "无法使用该图片", Toast.LENGTH_SHORT).show();
		}
	}

	private void initImageButtons() {
		findViewById(R.id.concrol_picture_png).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}
		});
		findViewById(R.id.concrol_camera_png).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without EXTRA_OUTPUT the camera returns its picture in the "data" extra.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both gallery and camera results go through ImageEditorDialog, which reports back through
		// handleImageResult.
		if (resultCode == RESULT_OK && data != null
				&& (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_CAMERA)) {
			ImageEditorDialog.show(this, data);
		}
	}

	// ---------------- smileys ----------------

	private void initFacePanel() {
		// The two resource arrays are parallel: position i shows faceIds[i] and inserts
		// faceTexts[i], so the text array needs at least as many entries as the id array.
		TypedArray ids = getResources().obtainTypedArray(R.array.smiley_resid_array);
		final int[] faceIds = new int[ids.length()];
		for (int i = 0; i < faceIds.length; i++) {
			faceIds[i] = ids.getResourceId(i, 0);
		}
		ids.recycle();
		final String[] faceTexts = getResources().getStringArray(R.array.smiley_res_text_array);

		faceGrid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return faceIds.length;
			}

			@Override
			public Object getItem(int position) {
				return faceTexts[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (ImageView) convertView;
				if (view == null) {
					view = new ImageView(ClientChatActivity.this);
					view.setPadding(6, 6, 6, 6);
				}
				view.setImageResource(faceIds[position]);
				return view;
			}
		});
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection start is -1 when the field has no cursor; it is clamped so the
				// smiley goes to the front.
				int start = Math.max(msgEdit.getSelectionStart(), 0);
				msgEdit.getText().insert(start, SmileyParser.parseSmileys(ClientChatActivity.this,
						getResources(), faceTexts[position]));
			}
		});
		faceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel toggles; opening it switches back to text input and hides the keyboard
				// so both don't cover the screen.
				faceGrid.setVisibility(faceGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				if (faceGrid.getVisibility() == View.VISIBLE) {
					showTextInput(true);
					hideKeyboard();
				}
			}
		});
	}

	// ---------------- voice ----------------

	private void showTextInput(boolean text) {
		// Text mode shows the field, send and voice-mode buttons; voice mode shows the
		// hold-to-talk and text-mode buttons instead.
		msgEdit.setVisibility(text ? View.VISIBLE : View.GONE);
		sendButton.setVisibility(text ? View.VISIBLE : View.GONE);
		textModeButton.setVisibility(text ? View.GONE : View.VISIBLE);
		voiceModeButton.setVisibility(text ? View.VISIBLE : View.GONE);
		talkButton.setVisibility(text ? View.GONE : View.VISIBLE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(msgEdit.getWindowToken(), 0);
		}
	}

	private void initVoiceButtons() {
		voiceModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextInput(false);
				faceGrid.setVisibility(View.GONE);
				hideKeyboard();
			}
		});
		textModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextInput(true);
			}
		});
		// Pressing starts recording and lifting or cancelling sends, so the ring shows only while
		// held.
		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startTalk();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopTalk();
					break;
				}
				// Consuming the down event is what makes the view receive the later up and cancel
				// events.
				return true;
			}
		});
	}

	/**
	 * Without a session nothing records and the user is told by currentSession.
	 */
	private void startTalk() {
		ChatSession session = currentSession();
		if (session == null) {
			return;
		}
		// The session and ring are kept only when recording really started, so stopTalk stops
		// nothing that never began.
		if (session.startRecording()) {
			recordingSession = session;
			showRing();
		}
	}

	private void stopTalk() {
		if (recordingSession != null) {
			recordingSession.stopRecording();
			recordingSession = null;
		}
		// The ring is hidden even when recording never started.
		hideRing();
	}

	private void showRing() {
		// The popup, tip and ring animation are built once and reused.
		if (ringPopup == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.audio_recorder_ring, null);
			speakTip = (TextView) view.findViewById(R.id.speak_tip);
			ring = TalkRingAnimation.createTalkRing(getResources());
			((ImageView) view.findViewById(R.id.recorder_ring)).setImageDrawable(ring);
			ringPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The tip is reset on each press because onVoiceProgress rewrites it with the seconds
		// recorded.
		speakTip.setText("松开发送");
		ringPopup.showAtLocation((View) findViewById(R.id.chat_page), Gravity.CENTER, 0, 0);
		ring.start();
	}

	private void hideRing() {
		if (ringPopup != null && ringPopup.isShowing()) {
			ring.stop();
			ringPopup.dismiss();
		}
	}

	void onVoiceClicked(VoiceMessage msg) {
		// Tapping the bubble already playing stops it.
		if (msg == playingMessage) {
			AudioPlayer.getInstance().stop();
			playingMessage = null;
			adapter.notifyDataSetChanged();
			return;
		}
		// A voice with a local file plays at once; one with only a resource id is downloaded and
		// played when finished.
		File file = msg.getFile();
		if (file != null && file.exists()) {
			play(msg);
		} else if (!TextUtils.isEmpty(msg.getResId()) && !downloading.contains(msg)) {
			// The message is the download's attachment, handed back to onDownloadFinished.
			downloading.add(msg);
			adapter.notifyDataSetChanged();
			DownloadManager.getInstance().addTask(msg.getResId(), this, msg);
		}
	}

	private void play(VoiceMessage msg) {
		// Stopping first keeps one voice playing at a time.
		AudioPlayer.getInstance().stop();
		playingMessage = msg;
		AudioPlayer.getInstance().play(msg.getFile().getAbsolutePath(), false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * DownloadManager's worker thread: the file is recorded, then the screen plays it.
	 */
	@Override
	public void onDownloadFinished(final boolean success, final File dataFile, final int duration,
			String taskId, Object attachment) {
		// The attachment is the VoiceMessage passed to addTask in onVoiceClicked.
		final VoiceMessage msg = (VoiceMessage) attachment;
		if (success) {
			DatabaseManager.getInstance().updateFileInfo(msg.getId(), dataFile.getAbsolutePath(), duration, 100);
		}
		// In-memory fields and the downloading set are read by getView, so they change only on the
		// main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				downloading.remove(msg);
				if (success) {
					msg.setFile(dataFile);
					msg.setDuration(duration);
					msg.setDownloadProgress(100);
					// A finished download does not start playing once the screen is closing.
					if (!isFinishing()) {
						play(msg);
					}
				} else {
					Toast.makeText(ClientChatActivity.this, "语音下载失败", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** The playing bubble turns back when its voice ends or fails. */
	PlaybackListener playbackListener = new PlaybackListener() {
		@Override
		public void onProgress(float position) {
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete() {
			// Clearing playingMessage redraws the bubble as normal.
			playingMessage = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onError() {
			playingMessage = null;
			adapter.notifyDataSetChanged();
		}
	};

	// ---------------- customer service ----------------

	private void showCustomerService(CustomerService cs) {
		// A null service clears the field but leaves the name and head as they were.
		customerService = cs;
		if (cs == null) {
			return;
		}
		// Caching the name lets rows from this service show it without a database read.
		csNames.put(cs.getCsId(), cs.getName());
		nameText.setText(cs.getName());
		showHead();
	}

	private void showHead() {
		Bitmap head = null;
		if (customerService != null) {
			// The loader may return null while the image is fetched; the handler then calls
			// showHead again.
			head = BitmapLoader.getInstance().loadBitmap(customerService.getHead(), true, handler);
		}
		headImage.setImageBitmap(head != null ? head : defaultHead());
	}

	private Bitmap defaultHead() {
		return ImageUtils.roundBitmap(DisplayUtils.drawableToBitmap(
				getResources().getDrawable(R.drawable.default_head)), 10);
	}

	/**
	 * Misses are stored as "", so ids without a record are looked up only once.
	 */
	private String csName(long csId) {
		if (!csNames.containsKey(csId)) {
			CustomerService cs = DatabaseManager.getInstance().getCustomerService(csId);
			csNames.put(csId, cs == null ? "" : cs.getName());
		}
		return csNames.get(csId);
	}

	// ---------------- SessionListener ----------------

	/** what 32: the server assigned a customer service, or none (leave a message). */
	@Override
	public void onSessionCreated(boolean success, long serviceId) {
		if (success) {
			customerServiceId = serviceId;
			showCustomerService(DatabaseManager.getInstance().getCustomerService(serviceId));
		} else {
			// With no service, customerServiceId 0 keeps onCustomerServiceAssigned from updating
			// the header.
			customerServiceId = 0;
			customerService = null;
			nameText.setText("客服不在线，请留言");
			headImage.setImageBitmap(defaultHead());
		}
	}

	/** what 33: the session ended (closed by the server or answered to our end request). */
	@Override
	public void onSessionEnded(boolean success, long sessionId) {
		Toast.makeText(this, "本次会话已结束", Toast.LENGTH_SHORT).show();
		nameText.setText("会话已结束");
	}

	/** what 34: the customer service changed; success is level 0, serviceId the new one. */
	@Override
	public void onCustomerServiceChanged(boolean success, boolean timeout, long serviceId) {
		if (success) {
			customerServiceId = serviceId;
			// The old name is cleared first because showCustomerService leaves the name unchanged
			// when the new service has no stored record.
			nameText.setText("");
			showCustomerService(DatabaseManager.getInstance().getCustomerService(serviceId));
		}
	}

	/** what 35: the fetched information of a customer service. */
	@Override
	public void onCustomerServiceAssigned(CustomerService service) {
		if (service == null) {
			return;
		}
		// The name is cached for any service so its rows show it, but the header changes only for
		// the current one.
		csNames.put(service.getCsId(), service.getName());
		if (service.getCsId() == customerServiceId) {
			showCustomerService(service);
		}
		adapter.notifyDataSetChanged();
	}

	/** what 16: a received or welcome message; read at once while the screen is open. */
	@Override
	public void onMessageReceived(Message msg) {
		if (msg == null) {
			return;
		}
		// Messages arriving while the screen is open are marked read both stored and in memory.
		if (!msg.isRead()) {
			DatabaseManager.getInstance().markRead(msg.getId());
			msg.setRead(true);
		}
		appendMessage(msg);
	}

	/** what 21: the result of a sent message. */
	@Override
	public void onMessageSent(boolean success, Message msg) {
		if (msg == null) {
			return;
		}
		// Success removes the state, leaving no indicator; failure keeps the row with the failed
		// icon.
		if (success) {
			sendStates.remove(msg);
		} else {
			sendStates.put(msg, STATE_FAILED);
		}
		adapter.notifyDataSetChanged();
	}

	/** what 19: an own recording reached its minimum length and its upload is queued. */
	@Override
	public void onVoiceQueued(VoiceMessage mesg) {
		// The session made this message itself, so it is stored and shown here instead of through
		// sendMessage.
		DatabaseManager.getInstance().insertMessage(mesg);
		sendStates.put(mesg, STATE_SENDING);
		appendMessage(mesg);
	}

	/** what 23: the recording stopped; its final length is stored. */
	@Override
	public void onVoiceFinished(VoiceMessage mesg) {
		// Only a stored message (positive id) gets its final length written.
		if (mesg != null && mesg.getId() > 0) {
			DatabaseManager.getInstance().updateDuration(mesg.getId(), mesg.getDuration());
		}
		hideRing();
		adapter.notifyDataSetChanged();
	}

	/** what 17: an incoming live voice grew. */
	@Override
	public void onVoiceReceiving(VoiceMessage mesg) {
		adapter.notifyDataSetChanged();
	}

	/** what 18: an incoming live voice ended. */
	@Override
	public void onVoiceReady(VoiceMessage mesg) {
		adapter.notifyDataSetChanged();
	}

	/** what 20: frames and milliseconds recorded so far. */
	@Override
	public void onVoiceProgress(VoiceMessage mesg, int frames, long durationMs) {
		if (speakTip != null) {
			// Whole seconds, truncated: 2500 ms shows 2.
			speakTip.setText(durationMs / 1000 + "\" 松开发送");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onError(ErrorCode error) {
		// Any error hides the recording ring before the message is shown.
		hideRing();
		String text;
		if (error == ErrorCode.VOICE_TOO_SHORT) {
			text = "录音时间太短";
		} else if (error == ErrorCode.RECORDER_BUSY) {
			text = "录音设备正忙";
		} else {
			text = "录音失败";
		}
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	// ---------------- message rows ----------------

	private Bitmap imageOf(Message msg) {
		// containsKey rather than a null check, because a failed decode is cached as null.
		if (images.containsKey(msg)) {
			return images.get(msg);
		}
		// Big images are drawn from their thumbnail, other images from their content.
		byte[] data = msg instanceof BigImageMessage ? ((BigImageMessage) msg).getThumbnail() : msg.getContent();
		Bitmap bitmap = null;
		// Content of one byte or less is treated as no image and shows the error drawable.
		if (data != null && data.length > 1) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			// The sample size doubles while both sides stay over 200 pixels: 1000x600 goes 2
			// (500x300), then 4 (250x150), where height stops it, giving a 250x150 bitmap.
			int s = 1;
			while (opts.outWidth / s > 200 && opts.outHeight / s > 200) {
				s *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = s;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}
		images.put(msg, bitmap);
		return bitmap;
	}

	/**
	 * Views of one recycled row, holding both the own side and the other side.
	 */
	static class ViewHolder {
		TextView time;
		View right, left;
		TextView myText, otherText, otherName;
		ImageView myImage, otherImage, sendState;
		TextView myVoice, otherVoice, myVoiceTime, otherVoiceTime;
		ProgressBar sending, download;
	}

	/**
	 * The message list is read directly, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			// A new row is inflated and its views looked up once; a recycled row reuses the holder
			// kept in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ClientChatActivity.this).inflate(R.layout.layout_session_voice_item, null);
				h = new ViewHolder();
				h.time = (TextView) convertView.findViewById(R.id.item_time_head);
				h.right = convertView.findViewById(R.id.right_layout);
				h.left = convertView.findViewById(R.id.left_layout);
				h.myText = (TextView) convertView.findViewById(R.id.item_session_my_text);
				h.myImage = (ImageView) convertView.findViewById(R.id.content);
				h.myVoice = (TextView) convertView.findViewById(R.id.item_session_my_voice_bg);
				h.myVoiceTime = (TextView) convertView.findViewById(R.id.item_my_voice_time);
				h.sending = (ProgressBar) convertView.findViewById(R.id.progress);
				h.sendState = (ImageView) convertView.findViewById(R.id.item_send_state);
				h.otherName = (TextView) convertView.findViewById(R.id.customer_name);
				h.otherText = (TextView) convertView.findViewById(R.id.item_session_other_text);
				h.otherImage = (ImageView) convertView.findViewById(R.id.contentl);
				h.otherVoice = (TextView) convertView.findViewById(R.id.item_session_other_voice_bg);
				h.otherVoiceTime = (TextView) convertView.findViewById(R.id.item_other_voice_time);
				h.download = (ProgressBar) convertView.findViewById(R.id.downloadProgress);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
			// Received messages use the left views, own ones the right views.
			final Message msg = messages.get(position);
			boolean received = msg.isReceived();
			h.time.setText(TimeUtil.formatTime(msg.getDate(), "yyyy-MM-dd HH:mm"));
			h.right.setVisibility(received ? View.GONE : View.VISIBLE);
			h.left.setVisibility(received ? View.VISIBLE : View.GONE);

			TextView text = received ? h.otherText : h.myText;
			ImageView image = received ? h.otherImage : h.myImage;
			TextView voice = received ? h.otherVoice : h.myVoice;
			TextView voiceTime = received ? h.otherVoiceTime : h.myVoiceTime;
			// All content views of the chosen side are hidden first, because a recycled row may
			// still show another message's kind.
			text.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			voice.setVisibility(View.GONE);
			voiceTime.setVisibility(View.GONE);

			// Images are matched by type, voice by class, and anything else is shown as text.
			MessageType type = msg.getType();
			if (type == MessageType.SMALL_IMAGE || type == MessageType.BIG_IMAGE) {
				Bitmap bitmap = imageOf(msg);
				image.setVisibility(View.VISIBLE);
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				} else {
					image.setImageResource(R.drawable.receive_pic_error);
				}
			} else if (msg instanceof VoiceMessage) {
				final VoiceMessage vm = (VoiceMessage) msg;
				voice.setVisibility(View.VISIBLE);
				voiceTime.setVisibility(View.VISIBLE);
				// Length is rounded to the nearest second: 1499 ms shows 1, 1500 ms shows 2; no
				// length shows nothing.
				voiceTime.setText(vm.getDuration() > 0 ? (vm.getDuration() + 500) / 1000 + "\"" : "");
				boolean playing = msg == playingMessage;
				if (received) {
					voice.setBackgroundResource(playing ? R.drawable.left_voice_bg_playing : R.drawable.left_voice_bg_normal);
				} else {
					voice.setBackgroundResource(playing ? R.drawable.voice_bg_playing : R.drawable.voice_bg_normal);
				}
				// A new listener each bind keeps a recycled bubble tied to its current message.
				voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onVoiceClicked(vm);
					}
				});
			} else {
				text.setVisibility(View.VISIBLE);
				// Non-text messages in this branch show their content bytes decoded as a string.
				String content = msg instanceof TextMessage ? ((TextMessage) msg).getText()
						: StringCodec.bytesToString(msg.getContent());
				text.setText(SmileyParser.parseSmileys(ClientChatActivity.this, getResources(),
						StringCodec.nullToEmpty(content)));
			}

			// Received rows show the service name and download bar; own rows show the send state.
			if (received) {
				h.otherName.setText(csName(msg.getCustomerServiceId()));
				h.download.setVisibility(downloading.contains(msg) ? View.VISIBLE : View.GONE);
			} else {
				// A missing state, as for sent or history messages, hides both the spinner and the
				// failure icon.
				Integer state = sendStates.get(msg);
				h.sending.setVisibility(state != null && state == STATE_SENDING ? View.VISIBLE : View.GONE);
				h.sendState.setVisibility(state != null && state == STATE_FAILED ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}
}
