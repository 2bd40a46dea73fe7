package com.welrinor.xlistview;

/**
 * One timeline entry as the server lists it (TimeShaft sql=2). Paths holds the image names, each
 * followed by "_SEPARATOR_".
 */
public class News {
	private String ID, Belong, Title, Contents, Times, Userid, Edittime, Flag, Paths;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public void setBelong(String belong) {
		Belong = belong;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getContents() {
		return Contents;
	}

	public void setContents(String contents) {
		Contents = contents;
	}

	public String getTimes() {
		return Times;
	}

	public void setTimes(String times) {
		Times = times;
	}

	public void setUserid(String userid) {
		Userid = userid;
	}

	public void setEdittime(String edittime) {
		Edittime = edittime;
	}

	public void setFlag(String flag) {
		Flag = flag;
	}

	public String getPaths() {
		return Paths;
	}

	public void setPaths(String paths) {
		Paths = paths;
	}
}
