/*
 * Queues downloads of files named by task id into the voice directory and reports each result to
 * the listener given with the task. addTask skips an id already waiting, enqueues the task and
 * submits one TaskWorker. Each worker takes whatever task heads the shared queue and downloads it
 * through a GetFileRequest. It reports success only when a saved file exists. A task leaves the
 * queue when a worker polls it, so the same id can be queued again while its download runs.
 */
package com.weldazo.image.util;

import com.weldazo.app.net.TaskExecutor;
import com.weldazo.app.net.upload.download.GetFileRequest;
import com.weldazo.voice.callback.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("rawtypes")
public final class DownloadManager {
	
	private static final String TAG = DownloadManager.class.getSimpleName();
	
	private static DownloadManager instance = new DownloadManager();
	
	
	/**
	 * Guards the duplicate check and enqueue in addTask and the removal in removeTask.
	 */
	private Object lock = new Object();
	
	private LinkedBlockingQueue<DownloadTask> taskQueue;
	
	private TaskExecutor fileDownloader;
	
	public DownloadManager() {
		taskQueue = new LinkedBlockingQueue<DownloadTask>();
		synchronized (this) {
			if (fileDownloader == null)
				fileDownloader = new TaskExecutor();
		}
	}
	
	static class DownloadTask {
		Object attachment;
		DownloadListener listener;
		String taskId;
	}
	
	/**
	 * The instance is created at class load; the null check rebuilds it after finalize has cleared
	 * the field.
	 */
	public static DownloadManager getInstance() {
		synchronized (DownloadManager.class) {
			if (instance == null)
				instance = new DownloadManager();
			return instance;
		}
	}
	
	public interface DownloadListener {
		public void onDownloadFinished(boolean success,File dataFile,int duration,String taskId,Object attachment);
	}
	
	public void addTask(String taskId, DownloadListener listener,Object attachment) {
		synchronized (lock) {
			if(taskId == null )
				return;
			boolean queued = false;
			// Only waiting tasks are checked; a task already taken by a worker no longer counts,
			// so its id can be added again.
			for (DownloadTask queuedTask : taskQueue) {
				if (taskId.equals(queuedTask.taskId)) {
					queued = true;
					break;
				}
			}
			if (queued) {
				Logger.debug(TAG, "aready in downloading..");
				return;
			}
			DownloadTask task = new DownloadTask();
			task.attachment=attachment;
			task.listener = listener;
			task.taskId = taskId;
			try {
				taskQueue.put(task);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Each call reaching here submits one worker that polls once; a worker that finds the
			// queue empty returns without work.
			TaskWorker worker = new TaskWorker();
			worker.queue = taskQueue;
			fileDownloader.submit(worker);
		}
	}
	private void removeTask(String taskId){
		synchronized (lock) {
			Logger.debug(TAG,"remove task : " + taskId);
			if(taskId == null)
				return;
			taskQueue.remove(taskId);
		}
	}
	
	class TaskWorker implements Callable{
		/**
		 * Set by call and read by the request callbacks, which report on this task.
		 */
		DownloadTask currentTask = null;
		LinkedBlockingQueue<DownloadTask> queue;
		
		@Override
		public Object call() throws Exception {
			currentTask = queue.poll();
			if(currentTask == null)
				return null;
			if(queue!=null){
				Logger.debug(DownloadManager.TAG, "start down file...");
				File voiceDir = StoragePaths.getVoiceDir();
				// The task id becomes the file name, so an id that resolves outside the voice
				// directory is reported as a failure, with no file and no download.
				String path = voiceDir.getAbsolutePath() + "/" + currentTask.taskId;
				if (!isWithin(voiceDir, new File(path))) {
					currentTask.listener.onDownloadFinished(false, null, 0,
							currentTask.taskId, currentTask.attachment);
					return null;
				}
				  GetFileRequest command = new GetFileRequest(String.valueOf(AppConfig.uid),AppConfig.ukey,path) {
					  	private File savedFile = null;
						private int savedDuration = 0;
						// Keeps the saved file and duration for onSuccess to report; if this never
						// runs, savedFile stays null and the task is reported as failed.
						public void onFileSaved(File file, int duration) {
							super.onFileSaved(file, duration);
							savedFile = file;
							savedDuration = duration;
						}

						public void onSuccess(int code) {
							super.onSuccess(code);
							removeTask(currentTask.taskId);
							if(savedFile == null){
								currentTask.listener.onDownloadFinished(false, savedFile, savedDuration, 
														currentTask.taskId,currentTask.attachment);
								return;
							}
							
							// Success also requires the saved file to still exist on disk;
							// otherwise the listener gets false along with the file and duration.
							if(savedFile.exists()) {
								currentTask.listener.onDownloadFinished(true, savedFile, savedDuration, 
										currentTask.taskId,currentTask.attachment);
							} else {
								currentTask.listener.onDownloadFinished(false, savedFile, savedDuration,
										currentTask.taskId,currentTask.attachment);
							}
						}

						public void onError(int code, String errorInfo) {
							super.onError(code, errorInfo);
							removeTask(currentTask.taskId);						
							currentTask.listener.onDownloadFinished(false, savedFile, savedDuration, 
									currentTask.taskId,currentTask.attachment);
						}
						
				   };
				   command.setFileId(currentTask.taskId);
				   command.executeSync(AppConfig.baseUrl, command);
			}
			return null;
		}
		
	}
	
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Clears the queue, shuts down the executor and drops the shared instance, so getInstance
	 * builds a new one.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if(taskQueue!=null){
			taskQueue.clear();
			taskQueue=null;
		}
		if(fileDownloader!=null){
			fileDownloader.shutdown();
			fileDownloader = null;
		}
		instance = null;				
	}
}
