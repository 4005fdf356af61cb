/*
 * NOTICE_PIC_PATH is ROOT_PATH plus a subfolder, joined at compile time.
 */
package com.qualero.constant;

public class PathConstant {
	
	public static final String ROOT_PATH = "/maipu";
	
	public static final String NOTICE_PIC_PATH = ROOT_PATH + "/np";
}
