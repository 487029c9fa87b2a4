package com.evvirel.billing;

/**
 * One store purchase as sent for validation: its sku, the purchase JSON and its signature.
 */
public class Receipt {
	public String sku;
	public String originalJson;
	public String signature;

	public Receipt(String sku, String originalJson, String signature) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}
}
