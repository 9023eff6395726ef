// Stand-in for the store details of one SKU in Google's in-app billing helper
// (com.application.billing). The stand-in's inventory has none to give.
package com.application.billing;

public abstract class SkuDetails {

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract String getPrice();
}
