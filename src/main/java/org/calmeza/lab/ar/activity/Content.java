package org.calmeza.lab.ar.activity;

/**
 * One row of the fans, following and message lists: a user's portrait and name, and for a
 * message its text, time, picture and picture id.
 */
public class Content {
	private String Pathf; // 用户头像的地址
	private String Name; // 用户名
	private String Content; // 消息内容
	private String Time; // 消息时间
	private String Paths; // 被评论图片的地址
	private String PicId; // 被评论图片的id

	public String getPathf() {
		return Pathf;
	}

	public void setPathf(String pathf) {
		Pathf = pathf;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

	public String getPaths() {
		return Paths;
	}

	public void setPaths(String paths) {
		Paths = paths;
	}

	public String getPicId() {
		return PicId;
	}

	public void setPicId(String picId) {
		PicId = picId;
	}
}
