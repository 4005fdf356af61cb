/*
 * Shared HTTP-related string constants: three short key names and two base URLs, all compile-time
 * constants.
 */
package com.qualero.constant;

public class HttpConstant {
	
	public static final String TOKEN = "token";
	
	public static final String SERVICE = "s";
	
	public static final String JSON = "j";
	
	public static final String URL = "http://203.0.113.10/app/parent/parent.app";
	
	public static final String WEIXIN_URL = "http://203.0.113.10/wx/";
}
