package com.dalromex.vcall.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvatra.util.Log;

/**
 * Receives incoming SMS (android.provider.Telephony.SMS_RECEIVED) and, when one holds an
 * activation code, broadcasts ACTIVATION_CODE_ACTION with the code in the ACTIVATION_CODE extra.
 */
public class ActivationCodeFromSmsBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTIVATION_CODE_ACTION = "com.dalromex.vcall.ACTIVATION_CODE";
	public static final String ACTIVATION_CODE = "activation_code";

	public ActivationCodeFromSmsBroadcastReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String body = readMessageBody(intent);
		String code = ActivationCodeFromSms.findActivationCode(body);
		if (code != null) {
			Log.d("ActivationCodeFromSmsBroadcastReceiver: activation code received");
			Intent codeIntent = new Intent(ACTIVATION_CODE_ACTION);
			codeIntent.setPackage(context.getPackageName());
			codeIntent.putExtra(ACTIVATION_CODE, code);
			context.sendBroadcast(codeIntent);
		}
	}

	/**
	 * Joins the parts ("pdus") of the received message; null when the intent carries none.
	 */
	private String readMessageBody(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}
		Object[] pdus = (Object[]) extras.get("pdus");
		if (pdus == null) {
			return null;
		}
		String format = extras.getString("format");
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		return body.toString();
	}
}
