/*
 * Holds one recharge option and the store product id used to buy it.
 */
package com.dalromex.vcall.features.recharge;

import com.dalromex.vcall.VippieApplication;

public class RechargeAmount {
	
	private Double amount;
	private String description;
	private String productId;
	
	public RechargeAmount(Double amount, String desc) {
		if(amount != null){
			this.amount = amount;
			this.description = desc;
			String packageName = VippieApplication.getVippiePackageName();
			// The id is the package name, ".recharge." and Double.toString of the amount: 10.0
			// gives "<package>.recharge.10.0".
			this.productId = String.format("%s.recharge.%s", packageName, amount.toString());
		} else {
			this.description = desc;
			// Without an amount, the description doubles as the product id.
			this.productId = desc;
		}
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String toString() {
		return String.format("Amounts: %f|Description: %s", amount, description);
	}

	public Double getAmount() {
		return amount;
	}
	
	public String getDescription() {
		return description;
	}
}
