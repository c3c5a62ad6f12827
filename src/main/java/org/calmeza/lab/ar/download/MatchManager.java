/*
 * Sends an image file to the server's match endpoint as a multipart POST and parses the JSON reply
 * into ARMatchData. match blocks the calling thread and returns null on a non-200 status, on any
 * exception, or when interrupt is called before the reply is parsed. interrupt clears isMatching,
 * shuts down the client's connection manager to stop a request in progress, and builds a new
 * client for later calls.
 */
package org.calmeza.lab.ar.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.model.ARMatchData;

public class MatchManager
{
	private HttpClient httpClient;
	private boolean isMatching = true;

	public MatchManager()
	{
		makeHttpClient();
	}

	public ARMatchData match(String imgPath)
	{
		// Reset so that an earlier interrupt does not suppress this call's result.
		isMatching = true;
		ARMatchData matchData = null;
		try
		{
			HttpPost post = new HttpPost("http://ar-server.example/match/");
			File imgFile = new File(imgPath);
			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(imgFile, "image/jpeg");
			// The "name" part sends the full local path as text, beside the file sent as
			// image/jpeg.
			ContentBody cbName = new StringBody(imgPath);
			mpEntity.addPart("image", cbFile);
			mpEntity.addPart("name", cbName);
			post.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// A reply that arrives after interrupt is discarded, so a cancelled match returns
				// null.
				if (isMatching)
					matchData = ARMatchData.fromJSONString(EntityUtils.toString(response.getEntity()), true);
			}
			else
			{
				Log.i(ARUtils.TAG, "network return code " + response.getStatusLine().getStatusCode());
			}
		}
		catch (ClientProtocolException ce)
		{
			Log.i(ARUtils.TAG, ce.toString());
		}
		catch (IOException io)
		{
			Log.i(ARUtils.TAG, io.toString());
		}
		catch (Exception e)
		{
			// This catches any other exception, including one thrown by fromJSONString, and logs
			// it at error level; matchData stays null.
			Log.e(ARUtils.TAG, e.toString());
		}

		return matchData;
	}

	public void interrupt()
	{
		isMatching = false;
		httpClient.getConnectionManager().shutdown();
		makeHttpClient();
	}

	private void makeHttpClient()
	{
		httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);

		// The new client keeps the default connection manager and uses the 10-second connect and
		// 60-second read timeouts set above.
		httpClient = new DefaultHttpClient(httpClient.getConnectionManager(), httpParams);
	}
}
