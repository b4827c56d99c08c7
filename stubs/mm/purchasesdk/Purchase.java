package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the billing SDK's Purchase, with only the members the plug-in calls. It answers
 * unpaid: init reports 100 when an app id and key were set, INIT_FAILED when one is empty; every
 * order reports NOT_PAID and every query NOT_ORDERED. Codes other than 100 are this stand-in's
 * own. Not packaged; a game supplies the real SDK.
 */
public class Purchase {

	public static final int INIT_OK = 100;
	public static final int INIT_FAILED = 901;
	public static final int NOT_PAID = 902;
	public static final int NOT_ORDERED = 903;

	private static Purchase _instance;

	private String _appId;
	private String _appKey;

	public static Purchase getInstance() {
		if (_instance == null)
			_instance = new Purchase();
		return _instance;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "init ok";
		case INIT_FAILED:
			return "app id or app key is empty";
		case NOT_PAID:
			return "stand-in SDK takes no payment";
		case NOT_ORDERED:
			return "no order for this paycode";
		default:
			return "unknown code " + code;
		}
	}

	public static String getDescription(int code) {
		switch (code) {
		case INIT_OK:
			return "Billing is ready.";
		case INIT_FAILED:
			return "Billing could not start.";
		case NOT_PAID:
			return "The purchase was not paid.";
		case NOT_ORDERED:
			return "This item was not bought.";
		default:
			return "Unknown result.";
		}
	}

	public void setAppInfo(String appId, String appKey) {
		_appId = appId;
		_appKey = appKey;
	}

	public void init(Context context, OnPurchaseListener listener) {
		boolean ready = _appId != null && _appId.length() > 0 && _appKey != null && _appKey.length() > 0;
		listener.onInitFinish(ready ? INIT_OK : INIT_FAILED);
	}

	public void order(Context context, String paycode, OnPurchaseListener listener) {
		order(context, paycode, 1, false, listener);
	}

	public void order(Context context, String paycode, int count, OnPurchaseListener listener) {
		order(context, paycode, count, false, listener);
	}

	public void order(Context context, String paycode, int count, boolean autoRenew, OnPurchaseListener listener) {
		listener.onBillingFinish(NOT_PAID, info(paycode, null));
	}

	public void query(Context context, String paycode, OnPurchaseListener listener) {
		query(context, paycode, null, listener);
	}

	public void query(Context context, String paycode, String tradeId, OnPurchaseListener listener) {
		listener.onQueryFinish(NOT_ORDERED, info(paycode, tradeId));
	}

	public String getSDKVersion(Context context) {
		return "stand-in 1.0";
	}

	public void setTimeout(int connTimeout, int dataTimeout) {
	}

	public void enableCache(boolean enable) {
	}

	public void clearCache(Context context) {
	}

	private static HashMap<String, String> info(String paycode, String tradeId) {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("Paycode", paycode);
		if (tradeId != null)
			info.put("TradeID", tradeId);
		return info;
	}
}
