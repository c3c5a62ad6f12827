/*
 * Downloads files over HTTP into local paths, one task at a time, on the calling thread. Tasks
 * wait in a queue; each public download method adds its tasks and then calls run, which polls the
 * queue and passes each task to processTask until the queue is empty. When the queue drains, run
 * sets isSuccessed to true unless some task set isFailed since the run began. interrupt stops the
 * loop, empties the queue and replaces the HTTP client. A file that already exists is kept unless
 * its task is marked to overwrite.
 */
package org.calmeza.lab.ar.download;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.model.ARMatchData;
import org.calmeza.lab.ar.model.ARTag;

public class DownloadManager
{
	private List<DownloadTask> tasks;
	private HttpClient httpClient;
	private ClientConnectionManager clientConnectionManager;

	/**
	 * isRunning gates both the loop and file writes; isFailed records whether any task has failed
	 * since run last started.
	 */
	private boolean isRunning;
	private boolean isSuccessed;
	private boolean isFailed;

	/**
	 * The queue is thread-safe, so tasks can be added or cleared from other threads while run
	 * polls it.
	 */
	private Queue<DownloadTask> mToDownloadTasks = new LinkedBlockingQueue<DownloadTask>();

	public DownloadManager()
	{
		makeHttpClient();
	}

	/**
	 * Returns once poll finds the queue empty, which also happens right after interrupt clears it.
	 */
	public void run()
	{
		isSuccessed = false;
		isFailed = false;
		isRunning = true;
		while (isRunning)
		{
			DownloadTask task = mToDownloadTasks.poll();
			if (task != null)
				Log.i("DL_run:", "[[TASK]]" + task.getUrl() + ", " + task.getLocalPath());
			if (task == null)
			{
				Log.i("DL_run:", "download complete!!!");
				isRunning = false;
				// Example: of three tasks, if the second gets a 404, isFailed becomes true and the
				// result is false even though the other two files were written.
				isSuccessed = !isFailed;
				break;
			}
			processTask(task);
		}
	}

	public synchronized void interrupt()
	{
		isRunning = false;
		mToDownloadTasks.clear();
		// Shutting down the connection manager closes its open connections, so a request in
		// progress fails; a fresh client is built so that later downloads still work.
		clientConnectionManager.shutdown();
		makeHttpClient();
	}

	public void addTask(DownloadTask task)
	{
		mToDownloadTasks.add(task);
	}

	public boolean downloadMatchData(ARMatchData matchData)
	{
		// The generated list is also kept in tasks.
		tasks = matchData.generateDownloadTasks();
		mToDownloadTasks.addAll(tasks);
		run();
		return isSuccessed;
	}

	public synchronized boolean downloadImg(String url, String filePath)
	{
		// Overwrite is on, so any file already at filePath is replaced.
		DownloadTask task = new DownloadTask(url, filePath, true);
		mToDownloadTasks.add(task);
		run();
		return isSuccessed;
	}

	public boolean downloadARTag(ARTag tag)
	{
		String localPath = "";
		String url = "";
		if (tag.getType().equalsIgnoreCase("audio"))
		{
			localPath = tag.getLocalPath();
			url = tag.getValue();
		}
		else if (tag.getType().equalsIgnoreCase("video"))
		{
			// For video, the tag's value and local path hold '|'-separated entries, and only the
			// first of each is downloaded; for example "a.mp4|b.jpg" yields "a.mp4".
			url = tag.getValue().split("\\|")[0];
			localPath = tag.getLocalPath().split("\\|")[0];
		}
		DownloadTask task = new DownloadTask(url, localPath);
		mToDownloadTasks.add(task);
		run();
		// This replaces run's result: success means the file exists, which also holds when the
		// file was already present and skipped, since this task does not overwrite.
		isSuccessed = new File(localPath).exists();
		return isSuccessed;
	}

	private void processTask(DownloadTask task)
	{
		Log.i("DL_process_task", "[[TASK]]" + task.getUrl());
		File tmpFile = createFileWithFolders(task.getLocalPath());
		// A skipped file neither writes nor sets isFailed, so it counts as a success.
		if (!task.getIsOverwrite() && tmpFile.exists())
		{
			return;
		}
		else
		{
			String url = task.getUrl();
			// relative paths are resolved against the server
			if (url.startsWith("/"))
			{
				Uri uri = new Uri.Builder().path(url).build();
				url = "http://ar-server.example" + uri.toString();
			}
			HttpGet get = new HttpGet(url);
			try
			{
				HttpResponse response = httpClient.execute(get);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					// The whole body is read into memory first, and the file is opened only if the
					// manager is still running, so an interrupt during the read leaves the file
					// untouched.
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());
					if (isRunning)
					{
						FileOutputStream out = new FileOutputStream(tmpFile, false);
						out.write(bytes);
						out.flush();
						out.close();
						Log.i("DL_process_task", "[[TASK]]" + task.getUrl() + "done!!!");
					}
				}
				else
				{
					isFailed = true;
					// Consuming the body releases the connection so the client can reuse it.
					EntityUtils.consume(response.getEntity());
				}
			}
			catch (ClientProtocolException e)
			{
				isFailed = true;
				Log.d(ARUtils.TAG, e.toString());
				Log.i("DL_process_task", "[[TASK]]" + task.getUrl() + "failed!!");
			}
			catch (IOException e)
			{
				isFailed = true;
				Log.d(ARUtils.TAG, e.toString());
				Log.i("DL_process_task", "[[TASK]]" + task.getUrl() + "failed!!");
			}
		}
	}

	private void makeHttpClient()
	{
		httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		clientConnectionManager = httpClient.getConnectionManager();

		// add custom connection timeout and socket timeout
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		// Connecting may take up to 10 seconds; a read may wait up to 60 seconds for data.
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);

		// re-create httpclient with a connection manager that is thread-safe
		clientConnectionManager = new ThreadSafeClientConnManager(httpParams, clientConnectionManager.getSchemeRegistry());
		httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
	}

	/**
	 * Creates any missing parent folders but not the file itself.
	 */
	private File createFileWithFolders(String filepath)
	{
		File nf = new File(filepath);
		File folder = nf.getParentFile();
		if (!folder.exists())
		{
			folder.mkdirs();
		}
		return nf;
	}
}
