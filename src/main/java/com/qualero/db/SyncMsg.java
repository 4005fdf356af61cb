/*
 * Record that ties a terminal, a student, a date string and a count together by type. The class
 * has only setters, so nothing in it reads the values back.
 */
package com.qualero.db;

public class SyncMsg {
	private int id;
	private String terminalId;
	private String studentId;
	private String date;
	private int count;
	private int type;

	public void setId(int id) {
		this.id = id;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setType(int type) {
		this.type = type;
	}
}
