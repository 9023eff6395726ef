// Stand-in for the inventory of Google's in-app billing helper (com.application.billing): which of
// the asked SKUs are owned. The stand-in has no store listing, so it holds no SKU details.
package com.application.billing;

import java.util.Set;

public class Inventory {

	private final Set<String> owned;

	Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
