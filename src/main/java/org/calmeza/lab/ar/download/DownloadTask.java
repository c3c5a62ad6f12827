/*
 * Holds one download: the source URL, the destination file path, and whether an existing file
 * there should be replaced; the two-argument constructor leaves replacement off.
 */
package org.calmeza.lab.ar.download;

public class DownloadTask
{
	private String url;
	private String localPath;
	private boolean isOverwrite;

	public DownloadTask(String url, String localPath, boolean isOverwrite)
	{
		this.url = url;
		this.localPath = localPath;
		this.isOverwrite = isOverwrite;
	}

	public DownloadTask(String url, String localPath)
	{
		this(url, localPath, false);
	}

	public String getUrl()
	{
		return url;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public boolean getIsOverwrite()
	{
		return isOverwrite;
	}
}
