// Stand-in for the store details of one SKU in Google's in-app billing helper
// (com.application.billing). The stand-in's inventory has none to give.
package com.application.billing;

public class SkuDetails {

	private final String title, description, price;

	SkuDetails(String title, String description, String price) {
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
