/*
 * Serializable record of the login stored on the device: account code, password field, rememberPw
 * flag, last position string and isTeacher flag. UserDB reads and writes these records.
 */
package com.qualero.db;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String code;
	private String password;
	private int rememberPw;
	private String lastLatLng;
	/**
	 * Per the comment in RegisterActivity, 0 means parent and 1 means teacher. Registration always
	 * writes 0.
	 */
	private int isTeacher;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getRememberPw() {
		return rememberPw;
	}

	public void setRememberPw(int rememberPw) {
		this.rememberPw = rememberPw;
	}

	public String getLastLatLng() {
		return lastLatLng;
	}

	public void setLastLatLng(String lastLatLng) {
		this.lastLatLng = lastLatLng;
	}

	public int getIsTeacher() {
		return isTeacher;
	}

	public void setIsTeacher(int isTeacher) {
		this.isTeacher = isTeacher;
	}
}
