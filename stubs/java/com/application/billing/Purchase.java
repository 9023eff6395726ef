// Stand-in for a completed purchase in Google's in-app billing helper (com.application.billing).
// The stand-in's purchases are never paid, so it makes none.
package com.application.billing;

public abstract class Purchase {

	public abstract String getSku();
}
