/*
 * Streams a download into a local file, or only counts the bytes when no save path is given, and
 * reports progress and a final result code to an optional listener. The constructor creates the
 * target file if it is missing. handleStream copies the response in 1024-byte chunks, then
 * notifyResult sets the code on the future and tells the listener. The code is 0 on success, 9999
 * when reading or writing throws, and 304 when the HTTP layer reports an error. Responses are
 * never passed through crypt, since isEncrypted returns false.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.TaldelorProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadFileCommand extends BaseCommand implements HttpCallback
{
	private int lastCode;
	
	private TaldelorProgressListener listener;
	private String savePath;
	
	private String appKey;
	private String username;
	
	private DownloadFileCommand(String name) throws IOException
	{
		super(name);
	}

	private File file;
	public DownloadFileCommand(String appKey, String username, String downloadUrl, String savePath, TaldelorProgressListener listener) throws IOException
	{
		super(downloadUrl);
		this.savePath = savePath;
		this.listener = listener;
		if(this.savePath != null)
		{
			file = new File(savePath);
			if(!file.exists())
				file.createNewFile();
		}
		this.appKey = appKey;
		this.username = username;
	}

	@Override
	public final boolean handleStream(InputStream stream, long totalSize)
	{
		FileOutputStream fileOutput = null;
		
		try
		{
			byte[] bufferBytes = new byte[1024];
	
			int readSize = 0;
			int writeSize = 0;
			
			// With no save path the stream is still read to the end, so progress and the final
			// result still reach the listener.
			if(savePath != null)
				fileOutput = new FileOutputStream(file);
			
			while((readSize = stream.read(bufferBytes)) != -1)
			{
				if(savePath != null)
					fileOutput.write(bufferBytes, 0, readSize);
				
				writeSize += readSize;
				if (listener != null)
				{
					try
					{
						// writeSize is the running total so far, while the buffer slice holds only
						// the bytes just read. A listener exception is printed and does not stop
						// the download.
						listener.onProgressUpdate(appKey, username, getName(), savePath, totalSize, writeSize, bufferBytes, 0, readSize);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			if(savePath != null)
				fileOutput.flush();
			
			notifyResult(0);
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyResult(9999);
		}
		finally
		{
			if (fileOutput != null)
			{
				try
				{
					fileOutput.close();
				}
				catch (IOException e)
				{
				}
			}

			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return true;
	}
	
	private static void reset()
	{
	}

	private void notifyResult(int code)
	{
		synchronized (this)
		{
			// setFuture must have run before the response arrives, because a null future throws
			// here.
			getFuture().setCode(code);
		}
		
		if(listener != null)
		{
			try
			{
				listener.onDownloadRes(appKey, username, getName(), savePath, code);
			}
			catch(Exception e)
			{
				e.printStackTrace();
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
		notifyResult(304);
	}
	
	@Override
	public final boolean isEncrypted()
	{
		return false;
	}
}
