/*
 * Maps numeric message-type codes to display names and drawable ids, separately for parent and
 * teacher messages. A static block fills ordered maps once at class load. The lookup getters fall
 * back to the last listed category for unknown codes. The info-icon methods use if-chains instead
 * of the maps, and the teacher ones also cover codes the maps lack.
 */
package com.qualero.constant;

import com.qualero.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StringConstant {
	public static String GPS_NAME ="GPS";

	public static String MSG_SEND_MSG_TYPE_TIP = "信息类别: ";
	
	public static int MSG_FROM_TYPE_PARENT = 1;
	public static int MSG_FROM_TYPE_TEACHER = 2;
	/**
	 * LinkedHashMap keeps insertion order, so the entry sets returned below iterate codes in
	 * ascending order, 1 first.
	 */
	private static Map<Integer, String> parentMsgTypeMap;
	private static Map<Integer, Integer> parentMsgTypeIconMap;
	private static Map<Integer, String> teacherMsgTypeMap;
	private static Map<Integer, Integer> teacherMsgTypeIconMap;
	
	static {
		parentMsgTypeMap = new LinkedHashMap<Integer, String>();
		parentMsgTypeMap.put(1, "建议");
		parentMsgTypeMap.put(2, "请假");
		parentMsgTypeMap.put(3, "询问");
		parentMsgTypeMap.put(4, "感谢");
		parentMsgTypeMap.put(5, "其它");
		
		// The icon keys mirror parentMsgTypeMap's keys, so every listed code has both a name and
		// an icon.
		parentMsgTypeIconMap = new LinkedHashMap<Integer, Integer>();
		parentMsgTypeIconMap.put(1, R.drawable.msg_tip_p_1);
		parentMsgTypeIconMap.put(2, R.drawable.msg_tip_p_2);
		parentMsgTypeIconMap.put(3, R.drawable.msg_tip_p_3);
		parentMsgTypeIconMap.put(4, R.drawable.msg_tip_p_4);
		parentMsgTypeIconMap.put(5, R.drawable.msg_tip_p_5);
		
		teacherMsgTypeMap = new LinkedHashMap<Integer, String>();
		teacherMsgTypeMap.put(1, "作业");
		teacherMsgTypeMap.put(2, "班级通知");
		teacherMsgTypeMap.put(3, "在校表现");
		teacherMsgTypeMap.put(4, "其他通知");
		
		teacherMsgTypeIconMap = new LinkedHashMap<Integer, Integer>();
		teacherMsgTypeIconMap.put(1, R.drawable.msg_tip_t_1);
		teacherMsgTypeIconMap.put(2, R.drawable.msg_tip_t_2);
		teacherMsgTypeIconMap.put(3, R.drawable.msg_tip_t_3);
		teacherMsgTypeIconMap.put(4, R.drawable.msg_tip_t_4);
	}
	
	/**
	 * The returned set is a view backed by the shared static map, not a copy.
	 */
	public static Set<Map.Entry<Integer, String>> parentMsgTypeNameEntrySet() {
		return parentMsgTypeMap.entrySet();
	}
	
	/**
	 * An unknown code, such as 0 or 9, gets the same name that is stored for code 5.
	 */
	public static String getParentMsgTypeName(int msgType) {
		String typeName = parentMsgTypeMap.get(msgType);
		if (null == typeName) {
			typeName = "其它";
		}
		
		return typeName;
	}
	
	/**
	 * Codes outside 1..5 get the code-5 icon, matching the name fallback above.
	 */
	public static Integer getParentMsgTypeIcon(int msgType) {
		Integer typeIcon = parentMsgTypeIconMap.get(msgType);
		if (null == typeIcon) {
			typeIcon = R.drawable.msg_tip_p_5;
		}
		
		return typeIcon;
	}
	
	public static Set<Map.Entry<Integer, String>> teacherMsgTypeNameEntrySet() {
		return teacherMsgTypeMap.entrySet();
	}
	
	/**
	 * An unknown code, such as 5, gets the same name that is stored for code 4.
	 */
	public static String getTeacherMsgTypeName(int msgType) {
		String typeName = teacherMsgTypeMap.get(msgType);
		if (null == typeName) {
			typeName = "其他通知";
		}
		
		return typeName;
	}
	
	/**
	 * Codes outside 1..4 get the code-4 icon, matching getTeacherMsgTypeName's fallback.
	 */
	public static Integer getTeacherMsgTypeIcon(int msgType) {
		Integer typeIcon = teacherMsgTypeIconMap.get(msgType);
		if (null == typeIcon) {
			typeIcon = R.drawable.msg_tip_t_4;
		}
		
		return typeIcon;
	}
	
	/**
	 * Any code outside 1..4 ends on the msg_p_5 default, so codes 5 and 9 return the same icon.
	 */
	public static int getParentMsgInfoIcon(int msgType) {
		int iconRes = R.drawable.msg_p_5;
		if(msgType==1){
			iconRes = R.drawable.msg_p_1;
		}else if(msgType==2){
			iconRes = R.drawable.msg_p_2;
		}else if(msgType==3){
			iconRes = R.drawable.msg_p_3;
		}else if(msgType==4){
			iconRes = R.drawable.msg_p_4;
		}else if(msgType==5){
			iconRes = R.drawable.msg_p_5;
		}
		return iconRes;
	}
	
	/**
	 * Uses the same mapping as getParentMsgInfoIcon, but returns the _u drawables.
	 */
	public static int getParentMsgInfoIconU(int msgType) {
		int iconRes = R.drawable.msg_p_5_u;
		if(msgType==1){
			iconRes = R.drawable.msg_p_1_u;
		}else if(msgType==2){
			iconRes = R.drawable.msg_p_2_u;
		}else if(msgType==3){
			iconRes = R.drawable.msg_p_3_u;
		}else if(msgType==4){
			iconRes = R.drawable.msg_p_4_u;
		}else if(msgType==5){
			iconRes = R.drawable.msg_p_5_u;
		}
		return iconRes;
	}
	
	/**
	 * Also maps codes 6 and 7, which teacherMsgTypeMap lacks: getTeacherMsgTypeName(6) returns the
	 * code-4 name while this method returns msg_t_bjtz_gly. Code 5 falls to the msg_t_4 default.
	 */
	public static int getTeacherMsgInfoIcon(int msgType) {
		int iconRes = R.drawable.msg_t_4;
		if(msgType==1){
			iconRes = R.drawable.msg_t_1;
		}else if(msgType==2){
			iconRes = R.drawable.msg_t_2;
		}else if(msgType==3){
			iconRes = R.drawable.msg_t_3;
		}else if(msgType==4){
			iconRes = R.drawable.msg_t_4;
		}else if(msgType==6){
			iconRes = R.drawable.msg_t_bjtz_gly;
		}else if(msgType==7){
			iconRes = R.drawable.msg_t_xxtz_gly;
		}
		return iconRes;
	}
	/**
	 * Mirrors getTeacherMsgInfoIcon, codes 6 and 7 included, with the _u drawables.
	 */
	public static int getTeacherMsgInfoIconU(int msgType) {
		int iconRes = R.drawable.msg_t_4_u;
		if(msgType==1){
			iconRes = R.drawable.msg_t_1_u;
		}else if(msgType==2){
			iconRes = R.drawable.msg_t_2_u;
		}else if(msgType==3){
			iconRes = R.drawable.msg_t_3_u;
		}else if(msgType==4){
			iconRes = R.drawable.msg_t_4_u;
		}else if(msgType==6){
			iconRes = R.drawable.msg_t_bjtz_gly_u;
		}else if(msgType==7){
			iconRes = R.drawable.msg_t_xxtz_gly_u;
		}
		return iconRes;
	}
}
