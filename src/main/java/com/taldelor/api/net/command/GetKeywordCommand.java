/*
 * Fetches the server's keyword list and keeps it in the "taldelor_keywords" shared preferences
 * with a version number. It also builds a shared KeywordFilter that the static filter method
 * applies to text. fetchKeywords is the entry point: it stores the handler, schedules a load of
 * the saved list if no filter exists yet, and posts a command carrying the saved version,
 * cancelling any earlier keyword request. When the answer arrives, handleStream maps the status to
 * a result code. saveAndFinish then stores a newer list and schedules a reload on the handler,
 * which swaps in a new filter.
 */
package com.taldelor.api.net.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GetKeywordCommand extends BaseCommand implements HttpCallback
{
	private static KeywordFilter filter = null;
	private static TaldelorRequestFuture keywordFuture;
	private static String COMMAND_NAME="GetKeyword";
	/**
	 * This must be set, as fetchKeywords does, before scheduleReload runs.
	 */
	public static AbsHandler handler;
	private Context context;
	private int status = 0;

	public GetKeywordCommand()
	{
		super(COMMAND_NAME);
	}
	
	private void initVersion(Context context,int version)
	{
		// saveAndFinish later uses this context to reach the preferences.
		this.context = context;
		addParam("VersionNo", version);
	}
	
	private void requestVersion(int version)
	{
		addParam("VersionNo", version);
	}
	
	@Override
	public final boolean handleStream(InputStream stream, long totalSize)
	{
		ByteArrayOutputStream bout = null;
		InputStream bin = null;
		
		try
		{
			bin = new BufferedInputStream(stream);
			
			int bytesRead = 0;
			int bufferLen = 1024;
			byte[] buffer = new byte[bufferLen];
			
			bout = new ByteArrayOutputStream();
			
			while ((bytesRead = bin.read(buffer)) != -1)
			{
				bout.write(buffer, 0, bytesRead);
			}
			
			byte[] bytes = bout.toByteArray();		
			bytes=encrypt(bytes);			
			// json
			String json = StringUtil.getString(bytes);
			if (!StringUtil.isEmpty(json))
			{
				JsonResponse res = new JsonResponse(json);
				status = res.getInt("status");
				
				// The statuses map as follows: 200 gives 0 and saves the list, 310 gives 700, 300
				// gives 301, 500 gives 800, and any other status or an empty body gives 9999.
				if (status == 200)
				{
					saveAndFinish(res.getString("keyword"),res.getInt("versionNo"),0);
				}
				else if(status == 310)
				{
					saveAndFinish("", -1,700);
				}
				else if(status == 300)
				{
					saveAndFinish("", -1,301);
				}
				else if(status == 500)
				{
					saveAndFinish("", -1,800);
				}
				else
				{
					saveAndFinish("", -1,9999);
				}
			}
			else
			{
				saveAndFinish("", -1, 9999);
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			saveAndFinish("", -1,9999);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}


	private void saveAndFinish(String keywords,int versionNo,int code)
	{
		// fetchKeywords holds this command's lock while it sets the future, so this waits until
		// the future is in place.
		synchronized (this)
		{
			getFuture().setCode(code);
		}
		
		if(code==0)
		{
			SharedPreferences sp = context.getSharedPreferences("taldelor_keywords",
					Context.MODE_PRIVATE);
			int oldVersion = sp.getInt("version", 0);
			// Only a strictly newer version is written. With saved version 3, an answer carrying
			// versionNo 3 changes nothing, while versionNo 4 replaces the list and triggers a
			// reload.
			if (oldVersion < versionNo)
			{
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("version", versionNo);
				edit.putString("keywords", keywords);
				edit.commit();
				scheduleReload(context);
			}
		}
	}

	@Override
	public final void onStart()
	{
	}

	@Override
	public final void onError(int code)
	{
		// An HTTP failure reports 304 and stores nothing.
		saveAndFinish("", -1,304);
	}

	public static void scheduleReload(final Context context)
	{
		// The keyword parsing is posted to the handler
		handler.postAbs(new Runnable()
		{
			@Override
			public void run()
			{
				loadKeywords(context);
			}
		});
	}

	/**
	 * Loads the stored keywords and builds a new filter from them.
	 */
	public static void loadKeywords(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("taldelor_keywords",
				Context.MODE_PRIVATE);
		String keywords = sp.getString("keywords", null);
		if (keywords != null)
		{
			// The saved list is comma-separated. Blank pieces are skipped later by
			// KeywordFilter.loadKeywords.
			String[] ss = keywords.split(",");
			KeywordFilter filter = new KeywordFilter();
			List<String> words = new ArrayList<String>();
			for (String string : ss)
			{
				words.add(string);
			}
			try
			{
				filter.loadKeywords(words);
				// The finished filter replaces the shared one in a single assignment. A failed
				// load keeps the old filter.
				synchronized (GetKeywordCommand.class)
				{
					GetKeywordCommand.filter = filter;
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void storeKeywords(Context context, String keywords,
			int versionNo)
	{
		SharedPreferences sp = context.getSharedPreferences("taldelor_keywords",
				Context.MODE_PRIVATE);
		int oldVersion = sp.getInt("version", 0);
		if (oldVersion < versionNo)
		{
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("version", versionNo);
			edit.putString("keywords", keywords);
			edit.commit();
			scheduleReload(context);
		}
	}

	private static int getStoredVersion(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("taldelor_keywords",
				Context.MODE_PRIVATE);
		return sp.getInt("version", 0);
	}

	private static String getStoredKeywords(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("taldelor_keywords",
				Context.MODE_PRIVATE);
		return sp.getString("keywords", null);
	}

	public static String filter(String text)
	{
		// The shared field is read once into a local, so a reload cannot change it between the
		// null check and the call. Text passes through unchanged until a filter is loaded.
		KeywordFilter filter = GetKeywordCommand.filter;
		if (filter == null || text == null)
			return text;
		return filter.filter(text);
	}

	public static synchronized void fetchKeywords(Context context, AbsHttpQueue httpQueue,AbsHandler handler)
	{
		GetKeywordCommand getKeyword = new GetKeywordCommand();
		GetKeywordCommand.handler = handler;
		// Without a loaded filter, the previously saved list is loaded so that filtering can work
		// before the answer arrives.
		if (filter == null)
			scheduleReload(context);
		
		SharedPreferences sp = context.getSharedPreferences("taldelor_keywords",
				Context.MODE_PRIVATE);
		int oldVersion = sp.getInt("version", 0);
		
		
		getKeyword.initVersion(context, oldVersion);
		
		// Concurrent calls are serialized on the class lock; the lock on the new command holds off
		// its answer until its future is set.
		synchronized (getKeyword)
		{
			if (keywordFuture != null)
				keywordFuture.cancel(true);
			keywordFuture = httpQueue.postInqueue(getKeyword);
			getKeyword.setFuture(keywordFuture);
		}
	}
}
