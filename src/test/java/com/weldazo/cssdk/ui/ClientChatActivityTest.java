package com.weldazo.cssdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdero.platform.PlatformHero;
import com.weldazo.app.net.upload.PhotoUploadTask;
import com.weldazo.audio.player.AudioPlayer;
import com.weldazo.audio.player.PlaybackListener;
import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.chat.session.SessionManager;
import com.weldazo.cs.core.ChatClient;
import com.weldazo.cs.core.CsDevice;
import com.weldazo.cssdk.main.CSAPIFactory;
import com.weldazo.cssdk.main.IUnReadMessageListener;
import com.weldazo.image.util.ImageUtils;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.MessageType;
import com.weldazo.message.model.TextMessage;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.sdk.qplus.api.R;
import com.weldazo.voice.callback.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.cs.CsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ClientChatActivityTest.DeviceAudioTrack.class)
public class ClientChatActivityTest {
	/** A track plays at the rate it was made with, AudioPlayer's 8 kHz, as on a device. */
	@Implements(AudioTrack.class)
	public static class DeviceAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_get_playback_rate() {
			return 8000;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final CsDevice device = new CsDevice();
	private final CsServer server = device.server;
	private ActivityController<ClientChatActivity> chat;

	@Before
	public void setUp() {
		PlatformHero.setActivity(device.activity);
	}

	@After
	public void tearDown() {
		if (chat != null && !chat.get().isDestroyed()) {
			chat.pause().stop().destroy();
		}
	}

	// ---------- jobs, from the app's start ----------

	@Test
	public void openShowsAgentWelcomeAndHistoryAndBackEndsTheSession() throws Exception {
		login("open-user");
		openChat();
		ClientChatActivity screen = chat.get();
		assertEquals("客服小美", this.<TextView>view(R.id.chatwith_name).getText().toString());
		assertEquals(CsServer.WELCOME, lastText(true));
		screen.findViewById(R.id.btn_chat_back).performClick();
		assertTrue(screen.isFinishing());
		chat.pause().stop().destroy();
		assertNull(SessionManager.getInstance().getSession());

		// opened again: the welcome is stored history
		openChat();
		assertEquals(CsServer.WELCOME, ((TextMessage) chat.get().messages.get(0)).getText());
	}

	@Test
	public void sentTextWithSmileyIsEchoedByTheAgent() throws Exception {
		login("text-user");
		openChat();
		final ClientChatActivity screen = chat.get();
		screen.findViewById(R.id.concrol_face_png).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_face_list).getVisibility());
		this.<TextView>view(R.id.layout_chat_msg).append("hello ");
		android.widget.GridView faces = view(R.id.chat_face_list);
		faces.performItemClick(null, 2, 2);
		screen.findViewById(R.id.layout_chat_sentMsg).performClick();

		final Message sent = last(false);
		assertEquals("hello [s3]", ((TextMessage) sent).getText());
		assertEquals(View.VISIBLE, row(sent).findViewById(R.id.progress).getVisibility());
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return !screen.sendStates.containsKey(sent) && "hello [s3]".equals(lastText(true));
			}
		});
		assertEquals(View.GONE, row(sent).findViewById(R.id.progress).getVisibility());
		CharSequence shown = ((TextView) row(last(true)).findViewById(R.id.item_session_other_text)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void offlineAndLiveMessagesAppearAndUnreadClears() throws Exception {
		final int[] unread = {-1};
		server.pushMessage("recv-user", "while you were away");
		login("recv-user");
		CSAPIFactory.getCSAPI().addUnReadMessageListener(new IUnReadMessageListener() {
			public void onUnReadMessageChanged(int count) {
				unread[0] = count;
			}
		});
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return DatabaseManager.getInstance().getUnreadCount() == 1;
			}
		});
		openChat();
		assertTrue(textsShown().contains("while you were away"));
		assertEquals(0, unread[0]);
		server.pushMessage("recv-user", "live one");
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return "live one".equals(lastText(true));
			}
		});
		assertEquals(0, DatabaseManager.getInstance().getUnreadCount());
	}

	@Test
	public void cameraImagesAreSentInlineOrUploadedWithThumbnail() throws Exception {
		login("image-user");
		openChat();
		// small: one colour compresses far below 63 KB
		sendPicture(solid(320, 240));
		assertEquals(MessageType.SMALL_IMAGE, last(false).getType());
		// big: noise does not, so it is uploaded and sent as url + thumbnail
		sendPicture(noise(1000, 800));
		assertEquals(MessageType.BIG_IMAGE, last(false).getType());
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return last(true) != null && last(true).getType() == MessageType.BIG_IMAGE;
			}
		});
		assertEquals(View.VISIBLE, row(last(true)).findViewById(R.id.contentl).getVisibility());
	}

	@Test
	public void heldTalkIsRecordedUploadedSentAndPlays() throws Exception {
		login("voice-user");
		openChat();
		final ClientChatActivity screen = chat.get();
		microphone(8000); // one second
		screen.findViewById(R.id.concrol_voice_png).performClick();
		View talk = screen.findViewById(R.id.btn_chat_sentVoice);
		assertEquals(View.VISIBLE, talk.getVisibility());
		touch(talk, MotionEvent.ACTION_DOWN);
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return last(false) instanceof VoiceMessage;
			}
		});
		touch(talk, MotionEvent.ACTION_UP);
		final Message mine = last(false);
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return !screen.sendStates.containsKey(mine) && last(true) instanceof VoiceMessage;
			}
		});
		// the agent's echo is the uploaded file: downloaded on tap, then played
		final VoiceMessage echo = (VoiceMessage) last(true);
		assertNull(echo.getFile());
		final boolean[] started = {false};
		AudioPlayer.getInstance().setListener(new PlaybackListener() {
			public void onProgress(float time) {
			}

			public void onStart() {
				started[0] = true;
				screen.playbackListener.onStart();
			}

			public void onComplete() {
				screen.playbackListener.onComplete();
			}

			public void onError() {
				screen.playbackListener.onError();
			}
		});
		row(echo).findViewById(R.id.item_session_other_voice_bg).performClick();
		assertEquals(View.VISIBLE, row(echo).findViewById(R.id.downloadProgress).getVisibility());
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return echo.getFile() != null && started[0] && screen.playingMessage == null;
			}
		});
		assertTrue(echo.getFile().exists());
		assertEquals(1000, echo.getDuration(), 40);
	}

	@Test
	public void tooShortTalkGivesItsTip() throws Exception {
		login("short-user");
		openChat();
		microphone(800); // 100 ms
		chat.get().findViewById(R.id.concrol_voice_png).performClick();
		View talk = chat.get().findViewById(R.id.btn_chat_sentVoice);
		touch(talk, MotionEvent.ACTION_DOWN);
		touch(talk, MotionEvent.ACTION_UP);
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return "录音时间太短".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(last(false));
	}

	@Test
	public void pullLoadsOlderHistoryUntilNoneIsLeft() throws Exception {
		login("history-user");
		for (int i = 1; i <= 14; i++) {
			TextMessage m = new TextMessage();
			m.setText("old " + i);
			m.setRead(true);
			DatabaseManager.getInstance().insertMessage(m);
		}
		openChat();
		ClientChatActivity screen = chat.get();
		// the last page of ten, then the welcome
		assertEquals("old 5", ((TextMessage) screen.messages.get(0)).getText());
		assertEquals(11, screen.messages.size());
		assertEquals(1, screen.listView.getHeaderViewsCount());

		PullToRefreshListView list = screen.listView;
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 700; y += 60) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));

		assertEquals("old 1", ((TextMessage) screen.messages.get(0)).getText());
		assertEquals(15, screen.messages.size());
		assertEquals(0, list.getHeaderViewsCount());
	}

	// ---------- rules ----------

	@Test
	public void rowsShowTheirTypeOnTheirSide() throws Exception {
		DatabaseManager.getInstance().open(app, "cssdk", "rows-user");
		chat = Robolectric.buildActivity(ClientChatActivity.class, new Intent()).setup();
		ClientChatActivity screen = chat.get();

		TextMessage text = new TextMessage();
		text.setText("hi");
		text.setReceived(true);
		VoiceMessage voice = new VoiceMessage();
		voice.setDuration(2400);
		Message image = com.weldazo.chat.session.ChatSession.createImageMessage(new byte[] {1, 2, 3}, false, null, null);
		screen.messages.add(text);
		screen.messages.add(voice);
		screen.messages.add(image);
		screen.sendStates.put(image, ClientChatActivity.STATE_FAILED);

		View r = row(text);
		assertEquals(View.VISIBLE, r.findViewById(R.id.left_layout).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.right_layout).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.item_session_other_text).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.contentl).getVisibility());

		r = row(voice);
		assertEquals(View.VISIBLE, r.findViewById(R.id.right_layout).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.item_session_my_voice_bg).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.item_session_my_text).getVisibility());
		assertEquals("2\"", ((TextView) r.findViewById(R.id.item_my_voice_time)).getText().toString());
		assertEquals(View.GONE, r.findViewById(R.id.item_send_state).getVisibility());

		// an undecodable image shows the error picture; a failed send its mark
		r = row(image);
		assertEquals(View.VISIBLE, r.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.item_session_my_voice_bg).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.item_send_state).getVisibility());
	}

	@Test
	public void buttonsLookDifferentWhenPressed() {
		DatabaseManager.getInstance().open(app, "cssdk", "press-user");
		chat = Robolectric.buildActivity(ClientChatActivity.class, new Intent()).setup();
		List<View> buttons = new ArrayList<View>();
		for (int id : new int[] {R.id.btn_chat_back, R.id.concrol_voice_png, R.id.concrol_writing_png, R.id.btn_chat_sentVoice,
				R.id.concrol_face_png, R.id.concrol_picture_png, R.id.concrol_camera_png}) {
			buttons.add(chat.get().findViewById(id));
		}
		buttons.add(CSEnterButton.getInstance(app));
		for (View button : buttons) {
			int normal = backgroundColour(button);
			button.setPressed(true);
			assertNotEquals(normal, backgroundColour(button));
		}
	}

	@Test
	public void editorFallsBackToTheExtraAndKeepsItsPictureWhileWorking() throws Exception {
		DatabaseManager.getInstance().open(app, "cssdk", "editor-user");
		chat = Robolectric.buildActivity(ClientChatActivity.class, new Intent()).setup();
		// a content uri that no provider answers: the extra's picture is shown
		Intent data = new Intent().setData(Uri.parse("content://none/1")).putExtra("data", solid(320, 240));
		ImageEditorDialog.show(chat.get(), data);
		final ImageEditorDialog editor = (ImageEditorDialog) ShadowDialog.getLatestDialog();
		assertTrue(editor.isShowing());
		editor.findViewById(R.id.submit).performClick();
		// back twice while the picture is processed
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.onBackPressed();
		(progress.isShowing() ? progress : editor).onBackPressed();
		assertTrue(editor.isShowing());
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return !editor.isShowing();
			}
		});
	}

	@Test
	public void imagePacketsKeepLongUrlsAndRoundingKeepsASquareHead() {
		String url = "http://img.example/" + new String(new char[140]).replace('\0', 'a');
		byte[] packet = ImageUtils.buildPacket(0, url, new byte[] {1, 2, 3}, 3);
		assertEquals(url, ImageUtils.extractUrl(packet));
		assertArrayEquals(new byte[] {1, 2, 3}, ImageUtils.extractPic(packet));
		// an immutable picture of that size is its own scaled copy
		Bitmap head = noise(150, 150);
		ImageUtils.roundBitmap(head, 10);
		assertFalse(head.isRecycled());
	}

	// ---------- helpers ----------

	private static int backgroundColour(View v) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Drawable shown = v.getBackground().getCurrent();
		shown.setBounds(0, 0, 8, 8);
		shown.draw(new Canvas(b));
		return b.getPixel(1, 1);
	}

	/** init as the game calls it, then what the device does until the user is online. */
	private void login(String user) throws Exception {
		PlatformHero.jniCall("Cmd=PLATFORM_GAME_CMD_QCS_INIT_USER|UserId=" + user);
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return ChatClient.getInstance().isOnline();
			}
		});
	}

	/** openCS as the game does; the service starts the screen, which gets its agent. */
	private void openChat() throws Exception {
		PlatformHero.jniCall("Cmd=PLATFORM_GAME_CMD_QCS_OPEN_CS");
		final Intent[] started = new Intent[1];
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(ClientChatActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals("tag_cs_pannel", started[0].getStringExtra("Origin_Tag"));
		chat = Robolectric.buildActivity(ClientChatActivity.class, started[0]).setup();
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return SessionManager.getInstance().getSession() != null && lastText(true) != null
						&& "客服小美".equals(((TextView) chat.get().findViewById(R.id.chatwith_name)).getText().toString());
			}
		});
	}

	private void sendPicture(Bitmap picture) throws Exception {
		final ClientChatActivity screen = chat.get();
		final int before = screen.messages.size();
		screen.findViewById(R.id.concrol_camera_png).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Intent data = new Intent();
		data.putExtra("data", picture);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, data);
		Dialog editor = ShadowDialog.getLatestDialog();
		assertTrue(editor instanceof ImageEditorDialog);
		editor.findViewById(R.id.submit).performClick();
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return screen.messages.size() > before && !screen.sendStates.containsKey(last(false));
			}
		});
	}

	private static Bitmap solid(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 120, 200));
		return b;
	}

	public static Bitmap noise(int w, int h) {
		Random r = new Random(7);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = 0xff000000 | r.nextInt(0x1000000);
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/** A microphone that gives this many samples of a tone, then nothing. */
	public static void microphone(final int samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			@Override
			public int readInShortArray(short[] b, int off, int n, boolean blocking) {
				int k = Math.min(n, samples - pos);
				for (int i = 0; i < k; i++) {
					b[off + i] = (short) (8000 * Math.sin((pos + i) * 2 * Math.PI * 440 / 8000));
				}
				pos += k;
				return k;
			}
		});
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) chat.get().findViewById(id);
	}

	/** The last message of one side, or null. */
	private Message last(boolean received) {
		List<Message> all = chat.get().messages;
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).isReceived() == received) {
				return all.get(i);
			}
		}
		return null;
	}

	private String lastText(boolean received) {
		Message m = last(received);
		return m instanceof TextMessage ? ((TextMessage) m).getText() : null;
	}

	private List<String> textsShown() {
		List<String> texts = new ArrayList<>();
		for (Message m : chat.get().messages) {
			if (m instanceof TextMessage) {
				texts.add(((TextMessage) m).getText());
			}
		}
		return texts;
	}

	private View row(Message msg) {
		ClientChatActivity screen = chat.get();
		return screen.adapter.getView(screen.messages.indexOf(msg), null, screen.listView);
	}

	@Test
	public void refusedPhotoUploadFailsOnceOnTheMainThread() throws Exception {
		login("refused-user");
		final List<Boolean> onMain = new ArrayList<Boolean>();
		final PhotoUploadTask task = new PhotoUploadTask(device.activity, File.createTempFile("photo", ".jpg").getPath()) {
			@Override
			public void onUploadFailed() {
				onMain.add(Looper.myLooper() == Looper.getMainLooper());
			}
		};
		String key = AppConfig.ukey;
		// a key the server no longer holds: 401
		AppConfig.ukey = "stale";
		try {
			task.execute();
			device.settle(new Callable<Boolean>() {
				public Boolean call() {
					return task.getStatus() == AsyncTask.Status.FINISHED;
				}
			});
		} finally {
			AppConfig.ukey = key;
		}
		assertEquals(Arrays.asList(true), onMain);
	}
}
