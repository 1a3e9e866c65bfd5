/*
 * Entry point for host apps: it starts FenretixPayActivity for a WebView payment or a TenpayTask
 * for an in-app payment, and holds the result Handler. The Handler is a static field, so every
 * FenretixPayUtil instance shares it, and PayResultSender delivers each result to it through
 * dispatchMessage. Register the Handler before calling pay, because results sent while none is
 * registered are discarded.
 */
package com.fenretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import tenpay.TenpayTask;

/**
 * 第三方业务调用SDK入口
 */
public class FenretixPayUtil {
	/**
	 * These key names are shared with FenretixPayActivity, which reads the values back from the
	 * intent.
	 */
	final static String PAY_CALLBACK_URL_KEY="pay_cellback_url";//回调地址
	final static String RESPONSE_DATA_KEY="responseData";//支付链接(重定向地址)
	final static String DRAWABLE_ID_KEY="drawableId";//关闭按钮的图片id(可选)
	
	private static FenretixPayUtil instance;
	private static Handler handler;
	private static final String LOCK_KEY="lock";
	private Activity activity;
	
	private FenretixPayUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 获取EhkingPayUtil实例
	 */
	public static FenretixPayUtil getInstance(Activity activity) {
		// Creates a new object on each call, bound to the given activity for starting screens and
		// looking up resources.
		return new FenretixPayUtil(activity);
	}

	/**
	 * 注册一个处理支付结果的Handler
	 */
	public void registerHandleCallback(Handler handler) {
		FenretixPayUtil.handler = handler;
	}
	/**
	 * 注销一个处理支付结果的Handler
	 */
	public void removeHandleCallback(){
		FenretixPayUtil.handler=null;
	}

	/**
	 * 发起支付
	 * 
	 * @param responseData
	 *            第三方传递的responseData
	 * @param callbackUrl
	 *            支付完成之后的回调地址
	 */
	public void pay(String responseData,String callbackUrl) {
		try {
            //过滤掉回调或支付url为空的情况
			if(responseData==null||"".equals(responseData)
					||callbackUrl==null||"".equals(callbackUrl)){
				// A null or empty argument fails at once, on the caller's thread, before any
				// screen opens.
				PayResultSender.sendResult(PayResultSender.FAIL);
				return;
			}
			Intent intent = new Intent();
			intent.setClass(activity, FenretixPayActivity.class);
			intent.putExtra(PAY_CALLBACK_URL_KEY, callbackUrl);
			intent.putExtra(RESPONSE_DATA_KEY, responseData);
			// Looks up a drawable named close_icon in the host app's own resources. getIdentifier
			// returns 0 when there is none, and the activity then keeps the close button hidden.
			int drawableId=activity.getResources().getIdentifier("close_icon", "drawable",activity.getPackageName());
			//设置关闭按钮
			intent.putExtra(DRAWABLE_ID_KEY,drawableId);
			activity.startActivity(intent);
		} catch (Exception e) {
			PayResultSender.sendResult(PayResultSender.FAIL);
		}
	}
	/**
	 * 发起微信原生支付
	 * 
	 * @param responseData (第三方传递的responseData)
	 * @param callbackUrl (支付完成之后的回调地址)
	 */
	public void tenpay(String responseData,String callbackUrl)throws JSONException, NullPointerException {
		// responseData must be a JSON object with a string field named appParams. Otherwise a
		// JSONException reaches the caller instead of a FAIL message.
		JSONObject json = new JSONObject(responseData);
		String param = json.getString("appParams");
		new TenpayTask(activity, param).setCallbackUrl(callbackUrl).start();
	}

	static void dispatchMessage(Message msg) {
		// Drops the message when no Handler is registered.
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

}
