/*
 * Turns an internal result code into a Message and hands it to the registered Handler. The
 * Message's what field holds the public code, and its obj holds a JSON string with status,
 * exceptionCode and message fields.
 */
package com.fenretix.sdk;

import android.os.Message;

import org.json.JSONObject;

/**
 * 发送支付结果
 */
public class PayResultSender {
	public final static int SUCCESS=0;
	public final static int FAIL=1;
	public final static int WAIT_CONFIRM=2;
	
	/**
	 * Indexed by internal code: SUCCESS (0) maps to 0, FAIL (1) to 10001 and WAIT_CONFIRM (2) to
	 * 10002.
	 */
	public final static int [] RESULT_CODES = {
		SUCCESS,10001,10002
	};
	
	public static void sendResult(int resultCode){
		JSONObject jsonObject = new JSONObject();
		Message m = Message.obtain();
		
		try {
			// Any other code leaves the JSON empty and what at 0, so the message goes out with
			// what 0 and obj "{}".
			switch (resultCode) {
				case SUCCESS : {
					jsonObject.put("status", "SUCCESS");
					jsonObject.put("exceptionCode", "SUCCESS");
					jsonObject.put("message", "操作成功");
					m.what = RESULT_CODES[0];
					break;
				} 
				case FAIL : {
					jsonObject.put("status", "FAIL");
					jsonObject.put("exceptionCode", "fail");
					jsonObject.put("message", "操作失败");
					m.what = RESULT_CODES[1];
					break;
				}  
				case WAIT_CONFIRM: {
					jsonObject.put("status", "WAIT_CONFIRM");
					jsonObject.put("exceptionCode", "wait_confirm");
					jsonObject.put("message", "等待确认");
					m.what = RESULT_CODES[2];
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		m.obj = jsonObject.toString();
		FenretixPayUtil.dispatchMessage(m);
	}
}
