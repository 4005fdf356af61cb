/*
 * Handles JPush broadcasts and turns custom messages into new-message bookkeeping for the app. A
 * custom message is type,content. The S types carry a time, a student id and a numeric message
 * type; dividing that type by 1000 gives the sender kind, and the remainder gives the category.
 * The T types carry only a time or a contact entry. S1 keeps the newest time per student and
 * category in StudentNewMsgDB, then either raises newMsgTime on a matching open screen held in
 * ABDApplication's static fields or tells a main screen to show a notice. S2 and the T types only
 * write to those open screens.
 */
package com.qualero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.qualero.ABDApplication;
import com.qualero.constant.StringConstant;
import com.qualero.db.StudentNewMsg;
import com.qualero.db.StudentNewMsgDB;

public class JpushReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent){
        Bundle bundle = intent.getExtras();
        // Registration and unregister broadcasts need no handling here; notification and rich-push
        // actions below fall through to empty branches.
        if(JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction()) || JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())){
            return;
        }else if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())){
            // The message is split only at its first comma, so "S1,12000,5,hi,2001" gives type S1
            // and the rest as content.
            String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            // 消息格式：类型,内容
            int index = content.indexOf(",");
            if(index < 0) return; // 没有逗号的不是本应用的自定义消息，不处理
            String type = content.substring(0, index);
            String msgContent = content.substring(index + 1);
            // Any exception from parsing, indexing or the database ends handling without notice;
            // updates made before it stay in place.
            try
            {

		            if ("S1".equals(type))
		            {
		            	// Content with fewer than three fields throws
		            	// ArrayIndexOutOfBoundsException, and the catch drops the message.
		            	String[] msgInfos = msgContent.split(",");
		            	String timeParamStr = msgInfos[0];
		            	String studentIdStr = msgInfos[1];
		            	String contentParamStr = msgInfos[2];
		            	String msgTypeStr = msgInfos[msgInfos.length - 1]; // 内容里可能有逗号，类型取最后一段
		            	
		            	//保证作业的毫秒最后三位是000
		            	long timeParam = ((Long.valueOf(timeParamStr)) / 1000) * 1000;
		            	
		                // For 2001, realType is 2001 % 1000 = 1 and msgFromType is 2001 / 1000 =
		                // 2. The time was truncated above, e.g. 12345 becomes 12000.
		                int msgType = Integer.valueOf(msgTypeStr);
		                int realType = msgType % 1000;
		                int msgFromType = msgType / 1000;
		                
		            	// Parent-sent messages count only when realType is 2 (TYPE_QINGJIA);
		            	// messages from any other sender count only when realType is 1
		            	// (TYPE_ZUOYE).
		            	if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT)
		                {
		            		if (realType == 2)
		            		{
	            				StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
	            				StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentIdStr, StudentNewMsgDB.TYPE_QINGJIA);
	            				// An upsert that keeps the largest time: the first message inserts
	            				// a row, and a later one only moves the time forward, so pushes
	            				// arriving out of order cannot move it back.
	            				if (studentNewMsg == null)
	            				{
	            					studentNewMsgDB.insert(studentIdStr, StudentNewMsgDB.TYPE_QINGJIA, timeParam, 0l);
	            				}
	            				else if(timeParam > studentNewMsg.getNewMsgTime())
	            				{
	            					studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeParam);
	            				}


	            				// If the matching screen is open for this student, it gets the
	            				// newer time. Otherwise menuActivity, when open for the same
	            				// student, is told to show a notice.
	            				if (ABDApplication.msgQingjiaReceiveInfoActivity != null && 
	            						((ABDApplication)ABDApplication.msgQingjiaReceiveInfoActivity.getApplication()).getStudentId().equals(studentIdStr))
	            				{
	            					if (ABDApplication.msgQingjiaReceiveInfoActivity.newMsgTime == null || (timeParam > ABDApplication.msgQingjiaReceiveInfoActivity.newMsgTime))
	            					{
		            					ABDApplication.msgQingjiaReceiveInfoActivity.newMsgTime = timeParam;
	            					}
	            				} 
	            				else if (ABDApplication.menuActivity != null && 
	            						((ABDApplication)ABDApplication.menuActivity.getApplication()).getStudentId().equals(studentIdStr))
	            				{
	            					ABDApplication.menuActivity.newMsgNotice(studentIdStr, StudentNewMsgDB.TYPE_QINGJIA);
	            				}
		            		}

		                }
		            	else
		            	{
		            		
		            		// Same upsert and screen update as the parent branch, for TYPE_ZUOYE.
		            		if (realType == 1)
		            		{
	            				StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
	            				StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentIdStr, StudentNewMsgDB.TYPE_ZUOYE);
	            				if (studentNewMsg == null)
	            				{
	            					studentNewMsgDB.insert(studentIdStr, StudentNewMsgDB.TYPE_ZUOYE, timeParam, 0l);
	            				}
	            				else if(timeParam > studentNewMsg.getNewMsgTime())
	            				{
	            					studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeParam);
	            				}


	            				if (ABDApplication.msgZuoyeReceiveInfoActivity != null && 
	            						((ABDApplication)ABDApplication.msgZuoyeReceiveInfoActivity.getApplication()).getStudentId().equals(studentIdStr))
	            				{
	            					if (ABDApplication.msgZuoyeReceiveInfoActivity.newMsgTime == null || (timeParam > ABDApplication.msgZuoyeReceiveInfoActivity.newMsgTime))
	            					{
	            						ABDApplication.msgZuoyeReceiveInfoActivity.newMsgTime = timeParam;
	            					}

	            				} 
	            				else if (ABDApplication.menuActivity != null && 
        								((ABDApplication)ABDApplication.menuActivity.getApplication()).getStudentId().equals(studentIdStr))
	            				{
	            					ABDApplication.menuActivity.newMsgNotice(studentIdStr, StudentNewMsgDB.TYPE_ZUOYE);
	            				}
		            		
		            		
		            		}
		            		
		            	}

	            		// Every S1 message, whatever its category, also moves the TYPE_ALL time
	            		// forward, even when neither branch above matched.
	            		StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
	            		StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentIdStr, StudentNewMsgDB.TYPE_ALL);
	            		if (studentNewMsg == null)
	            		{
	            			studentNewMsgDB.insert(studentIdStr, StudentNewMsgDB.TYPE_ALL, timeParam, 0l);
	            		}
	            		else if(timeParam > studentNewMsg.getNewMsgTime())
	            		{
	            			studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeParam);
	            		}
		            	
		            	// isHasInit must also be true, so a screen that is still initialising is
		            	// skipped. In that case maipuMainActivity gets the notice instead, if it
		            	// shows this student.
		            	if (ABDApplication.msgReceiveInfoActivity != null && ABDApplication.msgReceiveInfoActivity.isHasInit() && 
		            			((ABDApplication)ABDApplication.msgReceiveInfoActivity.getApplication()).getStudentId().equals(studentIdStr))
		            	{
		            		if (ABDApplication.msgReceiveInfoActivity.newMsgTime == null ||
									(timeParam > ABDApplication.msgReceiveInfoActivity.newMsgTime))
	    					{
		            			ABDApplication.msgReceiveInfoActivity.newMsgTime = timeParam;
	    					}
		            	}
		            	else if (ABDApplication.maipuMainActivity != null && 
	    						((ABDApplication)ABDApplication.maipuMainActivity.getApplication()).getStudentId().equals(studentIdStr))
	        			{
	        				ABDApplication.maipuMainActivity.newMsgNotice(studentIdStr);
	        			}

		            }
		            
		            else if ("S2".equals(type))
		            {
		            	//student用于更新自己的发送消息
		            	String[] msgInfos = msgContent.split(",");
		            	// S2 fields are fixed as time, student id and type. Unlike S1, the time is
		            	// not truncated and is assigned without comparing it to the current value.
		            	String timeParamStr = msgInfos[0];
		            	String studentIdStr = msgInfos[1];
		            	String msgTypeStr = msgInfos[2];
		            	
		                int msgType = Integer.valueOf(msgTypeStr);
		                int realType = msgType % 1000;
		                int msgFromType = msgType / 1000;
		                
		            	// Only non-teacher messages of category 2 reach
		            	// msgQingjiaSendInfoActivity; msgSendInfoActivity below is updated for
		            	// every S2 about the matching student.
		            	if (msgFromType != StringConstant.MSG_FROM_TYPE_TEACHER && realType == 2)
		                {
		            		if (ABDApplication.msgQingjiaSendInfoActivity != null && 
		            				((ABDApplication)ABDApplication.msgQingjiaSendInfoActivity.getApplication()).getStudentId().equals(studentIdStr))
		            		{
		            			ABDApplication.msgQingjiaSendInfoActivity.newMsgTime = Long.valueOf(timeParamStr);
		            		}
		            	}

		            	if (ABDApplication.msgSendInfoActivity != null && 
		            			((ABDApplication)ABDApplication.msgSendInfoActivity.getApplication()).getStudentId().equals(studentIdStr))
		            	{
		            		ABDApplication.msgSendInfoActivity.newMsgTime = Long.valueOf(timeParamStr);
		            	}
		            }
		            else if ("T1".equals(type))
		            {
		                // T1, T2, T4 and T5 carry only a time, which is assigned to their screen
		                // when it is open; a non-numeric body throws and is caught.
		                if (ABDApplication.tchMsgReceiveInfoActivity != null)
		                {
		                	ABDApplication.tchMsgReceiveInfoActivity.newMsgTime = Long.valueOf(msgContent);
		                }
		            }
		            else if ("T2".equals(type))
		            {
		            	if (ABDApplication.tchMsgSendInfoActivity != null)
		            	{
		            		ABDApplication.tchMsgSendInfoActivity.newMsgTime = Long.valueOf(msgContent);
		            	}
		            }
		            else if ("T3".equals(type))
		            {
		            	if (ABDApplication.tchContactsActivity != null)
		            	{
		            		// T3 content is split at its first comma into a pair, e.g. "9,abc"
		            		// gives {"9","abc"}. With no comma, indexT3 is -1 and substring
		            		// throws, so the entry is dropped.
		            		int indexT3 = msgContent.indexOf(",");
		            		 
		            		ABDApplication.tchContactsActivity.newContactInfo.add(new String[]{msgContent.substring(0, indexT3), msgContent.substring(indexT3 + 1)});
		            	}
		            }
		            else if ("T4".equals(type))
		            {
		            	if (ABDApplication.tchBanjiMsgSendInfoActivity != null)
		            	{
		            		ABDApplication.tchBanjiMsgSendInfoActivity.newMsgTime = Long.valueOf(msgContent);
		            	}
		            }
		            else if ("T5".equals(type))
		            {
		            	if (ABDApplication.tchSchoolMsgSendInfoActivity != null)
		            	{
		            		ABDApplication.tchSchoolMsgSendInfoActivity.newMsgTime = Long.valueOf(msgContent);
		            	}
		            }

           } catch(Exception e){}
            
        }else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
            
        }else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())){
            
        }else if(JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())){

        }else{

        }
    }

}
