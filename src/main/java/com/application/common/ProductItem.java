/*
 * Plain holder for one product's text fields; owned starts false because the constructor never
 * sets it.
 */
package com.application.common;

class ProductItem {

	public String sku, title, price, description;
	public boolean owned;

	public ProductItem(String sku, String title, String price, String description) {
		this.sku = sku;
		this.title = title;
		this.price = price;
		this.description = description;
	}
}
