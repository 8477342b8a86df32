/*
 * Describes one SOAP call: the endpoint URL, the SOAPAction value, the request object and a parser
 * for the reply. Default envelope and namespace URIs can be overridden. SoapRequestAsyncTask sends
 * the call with getUrl, getAction and getRequest.
 */
package com.dalromex.vcall.http;

import com.dalromex.vcall.features.recharge.RechargeAmount;

import org.ksoap2.serialization.SoapObject;

public abstract class SoapAction {
	public abstract String getUrl();
	public abstract String getAction();
	public abstract SoapObject getRequest();
	public abstract Object parseResponse(SoapObject response);
	public String getSoapName() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}
	public String getNamespace() {
		return "http://www.jalvatra.com/";
	}
	
	/**
	 * Requests auto-charge amounts with the fixed arguments idClient -1 and clientType 32.
	 */
	public static class ChargeAmountsSoapAction extends SoapAction {
		@Override
		public String getUrl() {
			return "http://sip.provider.example/osand/wsOnlineShop.asmx";
		}

		@Override
		public String getAction() {
			return "http://www.jalvatra.com/GetAutoChargeAmounts";
		}

		@Override
		public SoapObject getRequest() {
			SoapObject root = new SoapObject(getNamespace(), "GetAutoChargeAmounts");
			root.addProperty("idClient", -1);
			root.addProperty("clientType", 32);
			return root;
		}

		@Override
		public Object parseResponse(SoapObject response) {
		
			// Each child must be a SoapObject with a numeric Amount attribute. A reply with three
			// children gives a three-element RechargeAmount array in the same order.
			RechargeAmount[] array = new RechargeAmount[response.getPropertyCount()];
			for(int i = 0; i < response.getPropertyCount();++i) {
				SoapObject chargeTypes = (SoapObject)response.getProperty(i);
				Double amount = Double.parseDouble(chargeTypes.getAttributeAsString("Amount"));
				String desc = chargeTypes.getAttributeAsString("Description");
				array[i] = new RechargeAmount(amount, desc);
			}
			return array;
		}
	}
}
