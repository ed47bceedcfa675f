/*
 * A process-wide singleton that wraps one writable per-user database and reads and writes its two
 * tables. open must run before any query or update, because those methods use the database field
 * directly. Message rows are written from the Message subclasses and read back through
 * Message.fromCursor, while customer service rows go through CustomerService. Every instance
 * method is synchronized, so calls from different threads run one at a time.
 */
package com.weldazo.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.message.model.BigImageMessage;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.SmallImageMessage;
import com.weldazo.message.model.TextMessage;
import com.weldazo.message.model.VoiceFileMessage;
import com.weldazo.message.model.VoiceMessage;

public class DatabaseManager {
	private static DatabaseManager instance;

	private SQLiteDatabase database;
	private DatabaseHelper helper;

	/**
	 * Creates the instance lazily on first call. The static lock keeps two threads from each
	 * building one.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	private DatabaseManager() {

	}

	/**
	 * Open a database for writing.
	 * 
	 * @param context
	 *            the context
	 * @throws IllegalArgumentException
	 *             if the parameters are null
	 */
	public synchronized void open(Context context, String appKey, String userID) {
		if (context == null || userID == null || appKey == null) {
			throw new IllegalArgumentException("Null argument");
		}
		// Closes any earlier connection first, so opening for another user or appKey releases the
		// previous file.
		close();
		helper = new DatabaseHelper(context, appKey, userID);
		// On a new file this call makes the helper run onCreate, which builds the tables.
		database = helper.getWritableDatabase();
	}

	/**
	 * Close the writable database created through the open() method.
	 */
	public synchronized void close() {
		// Closing the helper also closes the database it handed out. The else branch covers a
		// database that is held without a helper.
		if (helper != null) {
			helper.close();
			helper = null;
			database = null;
		} else if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}

	}

	public synchronized int getUnreadCount() {
		int count = 0;
		try {

			// Counts received messages that are unread and not deleted. COUNT(is_read) skips rows
			// whose is_read is null.
			Cursor cursor = database.query("tbl_history",
					new String[] { "COUNT(is_read) as count" },
					"is_read=? and is_received_msg=? and is_delete=?",
					new String[] { "0", "1", "0" }, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * Pages history newest first, counting down from start. For example, start 50, count 20 and
	 * contain false return up to 20 undeleted rows with _id below 50, ordered 49 downward. contain
	 * true also includes row 50. The caller must close the cursor.
	 */
	public synchronized Cursor queryHistory(long start, int count,
			boolean contain) {
		String containStr;
		if (contain) {
			containStr = "<=?";
		} else {
			containStr = "<?";
		}
		Cursor cursor = database.query("tbl_history", null,
				"is_delete=? and _id" + containStr,
				new String[] { "0",String.valueOf(start) }, null, null,
				"_id desc" + " limit " + count);
		return cursor;
	}
	
	public synchronized long getMaxId(){
		// The selection "_id" acts as a WHERE clause that matches rows with a nonzero _id. Column
		// 0 of the full projection is _id.
		Cursor cursor = database.query("tbl_history",
							null,
							"_id",
							null,
							null,
							null,
							"_id desc" + " limit 1");
		// Stays 0 when the table is empty.
		long maxID=0;
		while (cursor.moveToNext()) {
			maxID = cursor.getLong(0);
		}
		cursor.close();
		return maxID;
	}

	public synchronized long insertMessage(Message msg) {
		if (msg == null) {
			throw new IllegalArgumentException("Message is null");
		}

		ContentValues cv = new ContentValues();
		cv.put("customerServiceID",
				msg.getCustomerServiceId());
		cv.put("date", msg.getDate());
		cv.put("is_received_msg",
				msg.isReceived() ? 1 : 0);
		cv.put("is_read", msg.isRead() ? 1 : 0);
		// Stores the enum ordinal, so reordering MessageType changes how Message.fromCursor reads
		// existing rows.
		cv.put("type", msg.getType().ordinal());
		cv.put("is_delete", 0);

		if (msg instanceof BigImageMessage) {
			BigImageMessage bigImageMessage = (BigImageMessage)msg;
			
			// For big images the content column holds the thumbnail bytes. The base content field
			// is cleared after this.
			cv.put("content",
					bigImageMessage.getThumbnail());
			bigImageMessage.setContent(null);
			cv.put("res_url", bigImageMessage.getResUrl());
			if(bigImageMessage.getFile()!=null){
				cv.put("filepath", bigImageMessage.getFile().getAbsolutePath());
			}
		} else if(msg instanceof VoiceMessage){
			VoiceMessage voiceMessage = (VoiceMessage)msg;
			cv.put("res_url", voiceMessage.getResId());
			cv.put("time", voiceMessage.getDuration());
			if(voiceMessage.getFile()!=null){
				cv.put("filepath", voiceMessage.getFile().getAbsolutePath());
			}
			voiceMessage.setContent(null);
		} else if(msg instanceof VoiceFileMessage){
			VoiceFileMessage voiceMessage = (VoiceFileMessage)msg;
			cv.put("res_url", voiceMessage.getResId());
			cv.put("time", voiceMessage.getDuration());
			if(voiceMessage.getFile()!=null){
				cv.put("filepath", voiceMessage.getFile().getAbsolutePath());
			}
			voiceMessage.setContent(null);
		} else if(msg instanceof SmallImageMessage){
			cv.put("content",
					msg.getContent());
		} else if(msg instanceof TextMessage){
			cv.put("content",
					msg.getContent());
		} else {
			cv.put("content",
					msg.getContent());
		}

		// SQLiteDatabase.insert returns -1 on failure, and that value is still set as the message
		// id.
		long id = database.insert("tbl_history", null, cv);
		msg.setId(id);
		return id;
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no row has that _id.
	 */
	public synchronized int updateDuration(long voiceID,long time){
		ContentValues values = new ContentValues();
		values.put("time", time);
		
		int count = database.update("tbl_history",
				values,
				"_id=?",
				new String[] { String.valueOf(voiceID) });
		return count;
	}

	public synchronized int markAllRead() {
		ContentValues values = new ContentValues();
		values.put("is_read", 1);

		// No WHERE clause, so every row becomes read, including sent and deleted ones.
		int count = database.update("tbl_history", values, null,
				null);
		return count;
	}

	public synchronized int markRead(long id) {
		ContentValues values = new ContentValues();
		values.put("is_read", 1);

		int count = database.update("tbl_history", values,
				"_id=?",
				new String[] { String.valueOf(id) });
		return count;
	}
	
	public synchronized int updateProgress(long _id,int progress){
		ContentValues values = new ContentValues();
		values.put("pro", progress);

		int count = database.update("tbl_history", values,
				"_id=?",
				new String[] { String.valueOf(_id) });
		return count;
	}

	public synchronized int updateFilePath(long _id,String path){
		ContentValues values = new ContentValues();
		values.put("filepath", path);
		// Setting the path also sets pro to 100 in the same update.
		values.put("pro", 100);

		int count = database.update("tbl_history", values,
				"_id=?",
				new String[] { String.valueOf(_id) });
		return count;
	}
	
	public synchronized int updateFileInfo(long _id,String path,int duration,int progress){
		ContentValues values = new ContentValues();
		values.put("filepath", path);
		values.put("pro", progress);
		values.put("time", duration);

		int count = database.update("tbl_history", values,
				"_id=?",
				new String[] { String.valueOf(_id) });
		return count;
	}

	public synchronized CustomerService getCustomerService(long csID) {
		CustomerService cs;
		// csID 0 skips the query and returns an unsaved placeholder with id 0 and empty head and
		// name.
		if(csID!=0){
			Cursor cursor = database.query("tbl_csinfo", null, "cs_id=?", new String[]{String.valueOf(csID)}, null, null, null);
			cs = null;
			// With several matching rows, the last one read wins. With none, cs stays null.
			while (cursor.moveToNext()) {
				cs = CustomerService.fromCursor(cursor);
			}
			cursor.close();
		}else{
			cs = new CustomerService();
			cs.setId(0);
			cs.setHead("");
			cs.setName("");
		}
		return cs;
	}

	public synchronized long insertOrUpdateCustomerService(CustomerService cs) {
		if (cs == null) {
			throw new IllegalArgumentException("cs is null");
		}

		// A csId of 0 always yields the placeholder, never null, so it takes the update path and
		// rewrites rows with cs_id 0, then returns 0.
		CustomerService old = getCustomerService(cs.getCsId());
		long id;
		if(old!=null){
			// The stored row takes the values in cs.
			updateCustomerService(cs);
			// On update, the stored row's _id is returned, and cs's own id is left unchanged.
			id = old.getId();
		}else{
			ContentValues cv = new ContentValues();
			cv.put("cs_head",cs.getHead());
			cv.put("cs_id",cs.getCsId());
			cv.put("cs_level",cs.getLevel());
			cv.put("cs_name",cs.getName());

			id = database.insert("tbl_csinfo", null, cv);
			cs.setId(id);
		}
		return id;
	}

	public synchronized int updateCustomerService(CustomerService cs) {
		if (cs == null) {
			throw new IllegalArgumentException("cs is null");
		}
		
		ContentValues values = new ContentValues();
		values.put("cs_head",cs.getHead());
		values.put("cs_id",cs.getCsId());
		values.put("cs_level",cs.getLevel());
		values.put("cs_name",cs.getName());

		// Matches on cs_id rather than _id and returns the number of rows changed.
		int count = database.update("tbl_csinfo", values,
				"cs_id=?",
				new String[] { String.valueOf(cs.getCsId()) });
		return count;
	}

}
