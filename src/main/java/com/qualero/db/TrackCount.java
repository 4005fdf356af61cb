/*
 * Record for one terminal and date that holds a long time value and a weekCount kept as a String.
 * terminalId can be set but has no getter.
 */
package com.qualero.db;

public class TrackCount {
	private int id;
	private String terminalId;
	private String date;
	private long time;
	private String weekCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getWeekCount() {
		return weekCount;
	}

	public void setWeekCount(String weekCount) {
		this.weekCount = weekCount;
	}
}
