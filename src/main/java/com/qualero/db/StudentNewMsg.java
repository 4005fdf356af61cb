/*
 * Record, per student and message type, of when the latest new message arrived and when messages
 * were last read. MenuActivity shows a badge when newMsgTime is later than readMsgTime.
 */
package com.qualero.db;

public class StudentNewMsg {
	private int id;
	private int type;
	private String studentId;
	private long newMsgTime;
	private long readMsgTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public long getNewMsgTime() {
		return newMsgTime;
	}

	public void setNewMsgTime(long newMsgTime) {
		this.newMsgTime = newMsgTime;
	}

	public long getReadMsgTime() {
		return readMsgTime;
	}

	public void setReadMsgTime(long readMsgTime) {
		this.readMsgTime = readMsgTime;
	}
}
