/*
 * Reads status from a reply's "result" object: isSuccess is true only when "errorcode" is 0, and a
 * missing or mistyped field gives -1 or an empty message.
 */
package com.qualero.util;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 请求返回的JSON工具类  
 */
public class HttpReturnJsonUtil {
	public static boolean isSuccess(JSONObject json){
		return getErrorCode(json) == 0;
	}
	
	public static int getErrorCode(JSONObject json){
		try {
			return json.getJSONObject("result").getInt("errorcode");
		} catch (JSONException e) {}
		return -1;
	}
	
	public static String getErrorMsg(JSONObject json){
		String msg = "";
		try {
			msg = json.getJSONObject("result").getString("errormsg");
		} catch (JSONException e) {}
		return msg;
	}
}
