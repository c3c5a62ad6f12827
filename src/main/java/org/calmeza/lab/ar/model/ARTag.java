/*
 * Holds one AR tag: name, value, type, page, position, size and a local file path. fromJSONString
 * builds a tag from JSON, and offline it derives the local path from value. generateDownloadTasks
 * works for online tags: it maps value URLs to paths under ARUtils.CacheDir and stores the result
 * in localPath.
 */
package org.calmeza.lab.ar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.download.DownloadTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARTag implements Serializable {
	private static final long serialVersionUID = 1013632913876646236L;
	
	// ARTag Properties Definitions
	private String name, value, type, localPath, page;
	private PointF position, size;
	
	/**
	 * localPath and page start empty rather than null.
	 */
	public ARTag() {
		localPath = "";
		page = "";
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PointF getPosition() {
		return position;
	}

	public void setPosition(PointF position) {
		this.position = position;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public PointF getSize() {
		return size;
	}

	public void setSize(PointF size) {
		this.size = size;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}
	
	/**
	 * Never returns null. On a JSON error it returns a tag that holds only the fields set before
	 * the failing key.
	 */
	public static ARTag fromJSONString(String jsonStr, boolean isOnline) {
		ARTag tag = new ARTag();
		try {
			JSONObject obj = new JSONObject(jsonStr);
			tag.setName(obj.getString("name"));
			tag.setValue(obj.getString("value"));
			tag.setType(obj.getString("type"));
			tag.setPage(obj.getString("page"));
			
			JSONArray posObject = obj.getJSONArray("position");
			// optDouble returns NaN for a missing index, so a short array gives NaN coordinates
			// instead of an error.
			float x = (float) posObject.optDouble(0);
			float y = (float) posObject.optDouble(1);
			tag.setPosition(new PointF(x, y));
			
			posObject = obj.getJSONArray("size");
			float w = (float) posObject.optDouble(0);
			float h = (float) posObject.optDouble(1);
			tag.setSize(new PointF(w, h));
			
			// Offline, value is already a path relative to the cache folder. A video value "a|b"
			// gets CacheDir before each half. If it does not split into exactly two parts,
			// localPath stays "".
			if (!isOnline) {
				if (tag.getType().equalsIgnoreCase("video")) {
					String[] values = obj.getString("value").split("\\|");
					if (values.length == 2) {
						tag.setLocalPath(ARUtils.CacheDir + values[0] + "|" +
								ARUtils.CacheDir + values[1]);
					}
				} else {			
					tag.setLocalPath(ARUtils.CacheDir +
							obj.getString("value"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tag;
	}
	
	/**
	 * Returns null for "url" and "text" tags, which have no file. For every other type it also
	 * overwrites localPath.
	 */
	public List<DownloadTask> generateDownloadTasks() {
		if (type.equalsIgnoreCase("url") ||
				type.equalsIgnoreCase("text")) {
			return null;
		} else {
			List<DownloadTask> tasks = new ArrayList<DownloadTask>();
			
			String filepath = "";
			

			// For audio the path is computed but no task is added, so an empty list is returned.
			if (type.equalsIgnoreCase("audio")) {
				filepath = value.substring(value.indexOf("/data/") + 6);
				filepath = ARUtils.CacheDir + filepath;
			} else if (type.equalsIgnoreCase("video")) {
				// value must contain "|", or urls[1] throws. For example,
				// "h/data/v/a.mp4|h/data/v/a.jpg" queues only the image and sets localPath to
				// CacheDir + "v/a.mp4|" + CacheDir + "v/a.jpg".
				String[] urls = value.split("\\|");
				String videoUrl = urls[0], imgUrl = urls[1];
				String videoFilePath = ARUtils.CacheDir + videoUrl.substring(videoUrl.indexOf("/data/") + 6);
				String imgFilePath = ARUtils.CacheDir + imgUrl.substring(imgUrl.indexOf("/data/") + 6);
				tasks.add(new DownloadTask(imgUrl, imgFilePath));
				filepath = videoFilePath + "|" + imgFilePath;
			} else {
				// Any other type becomes one job that downloads value to its path after "/data/".
				filepath = value.substring(value.indexOf("/data/") + 6);
				filepath = ARUtils.CacheDir + filepath;
				tasks.add(new DownloadTask(value, filepath));
			}
			
			localPath = filepath;
			
            return tasks;
		}
	}
}
