/*
 * Builds one WeChat pay request for each start() call and reports the outcome through
 * PayResultSender's static result channel. Call setCallbackUrl, if at all, before start(), because
 * start() reads the field once.
 */
package tenpay;

import android.app.Activity;

import com.fenretix.sdk.PayResultSender;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信原生支付: hands a PayReq built from the appParams JSON to the WeChat SDK. WAIT_CONFIRM when
 * WeChat takes the request, FAIL when the param is not JSON or WeChat is absent or refuses.
 */
public class TenpayTask {
	private Activity activity;
	private String param;
	private String callbackUrl;

	public TenpayTask(Activity activity, String param) {
		this.activity = activity;
		this.param = param;
	}

	/**
	 * Returns this so the call can be chained onto the constructor. If it is never called, extData
	 * is left null.
	 */
	public TenpayTask setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
		return this;
	}

	public void start() {
		// Stays false unless sendReq returns true. Unparsable JSON, a missing key or any other
		// exception therefore still ends in a FAIL report.
		boolean sent = false;
		try {
			JSONObject json = new JSONObject(param);
			String appId = json.getString("appid");
			IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
			api.registerApp(appId);
			PayReq req = new PayReq();
			req.appId = appId;
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.packageValue = json.getString("package");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.sign = json.getString("sign");
			req.extData = callbackUrl;
			sent = api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exactly one result is sent per start(), after the try block, whether or not an exception
		// was caught.
		PayResultSender.sendResult(sent ? PayResultSender.WAIT_CONFIRM : PayResultSender.FAIL);
	}
}
