package com.qualero.msginfozuoye;

import com.qualero.msginfo.MsgSendInfoActivity;

// 已发作业列表：只用到其两个返回码（与已发信息相同）
public class MsgZuoyeSendInfoActivity extends MsgSendInfoActivity {
}
