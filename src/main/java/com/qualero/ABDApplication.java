/*
 * Holds the session state of the logged-in user and one HTTP client that the whole process shares.
 * The public static fields point at screens that are open right now. The screens in this document
 * set their own field in onCreate and clear it in onDestroy. Login and registration fill the token
 * and the child and class data through the setters. getJsonTokenMap turns the token into the base
 * parameters for a request. GKHttp sends every request through getHttpClient.
 */
package com.qualero;

import android.app.Application;

import com.qualero.main.MaipuMainActivity;
import com.qualero.main.MenuActivity;
import com.qualero.msginfo.MsgReceiveInfoActivity;
import com.qualero.msginfo.MsgSendInfoActivity;
import com.qualero.msginfoqingjia.MsgQingjiaReceiveInfoActivity;
import com.qualero.msginfoqingjia.MsgQingjiaSendInfoActivity;
import com.qualero.msginfozuoye.MsgZuoyeReceiveInfoActivity;
import com.qualero.teacher.admin.msg.TchBanjiMsgSendInfoActivity;
import com.qualero.teacher.admin.msg.TchSchoolMsgSendInfoActivity;
import com.qualero.teacher.contact.TchContactsActivity;
import com.qualero.teacher.msginfo.TchMsgReceiveInfoActivity;
import com.qualero.teacher.msginfo.TchMsgSendInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 应用全局：登录会话、当前打开的界面（推送用）、共用的HttpClient
 */
public class ABDApplication extends Application {
	// 当前打开的界面，推送消息时使用
	public static MaipuMainActivity maipuMainActivity;
	public static MenuActivity menuActivity;
	public static MsgReceiveInfoActivity msgReceiveInfoActivity;
	public static MsgSendInfoActivity msgSendInfoActivity;
	public static MsgZuoyeReceiveInfoActivity msgZuoyeReceiveInfoActivity;
	public static MsgQingjiaReceiveInfoActivity msgQingjiaReceiveInfoActivity;
	public static MsgQingjiaSendInfoActivity msgQingjiaSendInfoActivity;
	public static TchMsgReceiveInfoActivity tchMsgReceiveInfoActivity;
	public static TchMsgSendInfoActivity tchMsgSendInfoActivity;
	public static TchContactsActivity tchContactsActivity;
	public static TchBanjiMsgSendInfoActivity tchBanjiMsgSendInfoActivity;
	public static TchSchoolMsgSendInfoActivity tchSchoolMsgSendInfoActivity;

	/**
	 * Session token, sent as the "token" parameter by getJsonTokenMap. RegisterActivity and
	 * PasswdModifyActivity replace it with the token from a successful reply.
	 */
	private String token;
	private boolean hastrack;
	private int isgps;
	/**
	 * Starts as "" rather than null. Callers such as MenuActivity can then pass it to the
	 * new-message lookup before any setter has run.
	 */
	private String studentId = "";
	private String teacherName;
	private String schoolName;
	/**
	 * mbanji and nbanji have no setters, so each list is created once here. Other code can only
	 * change its contents through the reference the getter returns.
	 */
	private List<String[]> mbanji = new ArrayList<String[]>();//班主任的班级
	private List<String[]> nbanji = new ArrayList<String[]>();//任课的班级
	/**
	 * abanji and students stay null until their setters run, so their getters can return null.
	 */
	private List<String[]> abanji;//全校班级
	private List<String[]> students;//通讯录学生
	private String terminalPhoneNum;
	/**
	 * Built on first use by getHttpClient and then kept for the life of the process.
	 */
	private HttpClient httpClient;

	/**
	 * 请求参数：token和j
	 */
	public Map<String, String> getJsonTokenMap() {
		// A new map is built on every call, so a caller can add its own keys (for example "s" and
		// "loginPwd") without changing any other request. Before a token is set, the "token" entry
		// holds null.
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("j", "j");
		return map;
	}

	/**
	 * 共用的HttpClient，多线程安全，遵循系统代理设置
	 */
	public synchronized HttpClient getHttpClient() {
		// The method is synchronized and checks for null, so only one client is ever built even
		// when several request threads call at once. Later calls reuse that client and its
		// connection pool.
		if (httpClient == null) {
			// 服务器都是http地址
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
			// useSystemProperties makes the builder read settings such as proxies from the JVM
			// system properties. The pooling manager lets concurrent request threads share
			// connections.
			httpClient = HttpClientBuilder.create().useSystemProperties()
					.setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
		}
		return httpClient;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isHastrack() {
		return hastrack;
	}

	public void setHastrack(boolean hastrack) {
		this.hastrack = hastrack;
	}

	public int getIsgps() {
		return isgps;
	}

	public void setIsgps(int isgps) {
		this.isgps = isgps;
	}

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String[]> getMbanji() {
		return mbanji;
	}

	public List<String[]> getNbanji() {
		return nbanji;
	}

	public List<String[]> getAbanji() {
		return abanji;
	}

	public void setAbanji(List<String[]> abanji) {
		this.abanji = abanji;
	}

	public List<String[]> getStudents() {
		return students;
	}

	public void setStudents(List<String[]> students) {
		this.students = students;
	}

	public String getTerminalPhoneNum() {
		return terminalPhoneNum;
	}

	public void setTerminalPhoneNum(String terminalPhoneNum) {
		this.terminalPhoneNum = terminalPhoneNum;
	}
}
