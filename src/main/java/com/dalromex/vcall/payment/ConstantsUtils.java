package com.dalromex.vcall.payment;

/**
 * Names and codes of the store's in-app billing protocol (version 2: a bound billing service plus
 * broadcasts back to the app), and the purchase outcomes the payment providers report.
 */
public class ConstantsUtils {

	/**
	 * Answers of the billing service, in the order of the codes it sends (RESULT_OK = 0).
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * A code the service does not define is read as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The first three are the store's order states, in the order of their codes (PURCHASED = 0);
	 * the others are outcomes found on the way (failed request, unknown product, refused check).
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		FAILED,
		INVALID_PRODUCT,
		VERIFICATION_FAILED;

		/**
		 * A state code the store does not define is read as FAILED.
		 */
		public static PurchaseState valueOf(int index) {
			if (index < 0 || index > REFUNDED.ordinal()) {
				return FAILED;
			}
			return PurchaseState.values()[index];
		}
	}

	// the intent the store's billing service is bound with
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// broadcasts the store sends to the app
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// extras of those broadcasts
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// methods of a billing request
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// keys of a billing request bundle
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final int BILLING_API_VERSION = 1;

	// keys of the service's synchronous reply
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
