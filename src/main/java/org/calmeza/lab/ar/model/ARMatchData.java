/*
 * Holds one AR match parsed from JSON: number, name, issue date, track data URL and a list of
 * tags. generateDownloadTasks turns the track data URL and each tag into download jobs that map a
 * server URL to a path under ARUtils.CacheDir. UnZipTrackData then expects the track archive to be
 * at its local path. It unpacks the archive into the same folder and records the .xml entry in
 * trackDataPath.
 */
package org.calmeza.lab.ar.model;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.download.DownloadTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARMatchData {
	// ARMatchData Properties Definitions
	private String name, issueDate, No, trackDataUrl, trackDataPath;
	private List<ARTag> tags;
	
	/**
	 * trackDataPath starts empty rather than null, so it reads "" until UnZipTrackData finds an
	 * .xml entry.
	 */
	public ARMatchData() {
		trackDataPath = "";
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getNo() {
		return No;
	}

	public void setNo(String journalNo) {
		this.No = journalNo;
	}

	public String getTrackDataUrl() {
		return trackDataUrl;
	}

	public void setTrackDataUrl(String trackDataUrl) {
		this.trackDataUrl = trackDataUrl;
	}

	public List<ARTag> getTags() {
		return tags;
	}

	public void setTags(List<ARTag> tags) {
		this.tags = tags;
	}

	public String getTrackDataPath() {
		return trackDataPath;
	}

	public void setTrackDataPath(String trackDataPath) {
		this.trackDataPath = trackDataPath;
	}

	/**
	 * Returns null if the JSON is malformed or any of the five keys is missing. Each tag element
	 * is turned back into text and parsed by ARTag.fromJSONString, which uses isOnline to decide
	 * its local paths.
	 */
	public static ARMatchData fromJSONString(String jsonStr, boolean isOnline) {
		ARMatchData match = new ARMatchData();
		try {
			JSONObject jObject = new JSONObject(jsonStr);
			match.setNo(jObject.getString("No"));
			match.setName(jObject.getString("name"));
			match.setIssueDate(jObject.getString("IssueDate"));
			match.setTrackDataUrl(jObject.getString("trackDataUrl"));

			List<ARTag> tags = new ArrayList<ARTag>();
			JSONArray tagObjectArray = jObject.getJSONArray("tags");
			for (int i = 0; i < tagObjectArray.length(); i ++) {
				tags.add(ARTag.fromJSONString(tagObjectArray.getString(i), isOnline));
			}
			match.setTags(tags);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return match;
	}
	
	public List<DownloadTask> generateDownloadTasks() {
		// A name of "notfound", in any case, marks a failed match, and the method then returns
		// null. name must not be null here.
		if (!name.equalsIgnoreCase("notfound")) {
			List<DownloadTask> tasks = new ArrayList<DownloadTask>();
			
            String url;

            // Generate track data DownloadTask
            url = "http://ar-server.example" + trackDataUrl;
            // The local path is the part after "/data/". For example, "/data/m1/track.zip" gives
            // CacheDir + "m1/track.zip". Without "/data/", indexOf returns -1 and the first five
            // characters are dropped.
            String localPath = trackDataUrl.substring(trackDataUrl.indexOf("/data/") + 6);
            localPath = ARUtils.CacheDir + localPath;
            tasks.add(new DownloadTask(url, localPath));

            // Generate tags' DownloadTasks
            int tagCount = 0, dlTaskCount = 0;
            // Relies on tags set by fromJSONString. Each tag may add its own jobs after the track
            // data job.
            for (ARTag t : tags) {
                tagCount ++;
                List<DownloadTask> tmp_tasks = t.generateDownloadTasks();
                if (tmp_tasks != null) {
                    // Counts tags that returned a list, even an empty one, not single tasks, so
                    // the log's "tasks" figure is a count of tags.
                    dlTaskCount ++;
                    tasks.addAll(tmp_tasks);
                }
            }

            Log.i("generateDLtask: ", tagCount + " tags, " +
                    dlTaskCount + " tasks.");

            return tasks;
		}
		
		return null;
	}
	
	// *** Decompress zip track data into the same folder
    public void UnZipTrackData(boolean isOnline) {
    	String filepath;
    	// Online, the archive lives under the "/data/" suffix of the URL. Offline, trackDataUrl is
    	// already a path relative to the cache folder.
    	if (isOnline) {
	        filepath = trackDataUrl.substring(
	                trackDataUrl.indexOf("/data/") + 6);
    	} else {
    		filepath = trackDataUrl;
    	}
    	filepath = ARUtils.CacheDir + filepath;
        String folderpath = new File(filepath).getParent() + File.separator;
        try {
            // The trailing separator makes startsWith compare whole folder names: "/c/abc/" will
            // not match "/c/abcd/x".
            String folderCanonical = new File(folderpath).getCanonicalPath() + File.separator;
            ZipInputStream zis = new ZipInputStream(
                    new FileInputStream(filepath));
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // The whole entry is read into memory before its path is checked or written.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }
                    String filename = ze.getName();
                    byte[] bytes = baos.toByteArray();
                    File outFile = new File(folderpath + filename);
                    // Skips entries that resolve outside the archive's folder, such as names
                    // holding "../".
                    if (!outFile.getCanonicalPath().startsWith(folderCanonical)) {
                        Log.d(ARUtils.TAG, "Skipping zip entry outside target folder: " + filename);
                        continue;
                    }
                    if (ze.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    }
                    outFile.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(outFile, false);
                    out.write(bytes);
                    out.flush();
                    out.close();
                    // If several .xml entries exist, the last one written sets trackDataPath.
                    if (filename.endsWith(".xml")) {
                        trackDataPath = folderpath + filename;
                    }
                }
            } finally {
                zis.close();
            }
        } catch (IOException e) {
            Log.d(ARUtils.TAG, e.toString());
        }
    }
}
