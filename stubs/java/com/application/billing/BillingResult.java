// Stand-in for the result type of Google's in-app billing helper (com.application.billing), with
// only the members PurchaseActivity and its listeners call.
package com.application.billing;

public class BillingResult {

	static final int OK = 0;
	static final int NOT_PAID = 1;

	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return message + " (response " + response + ")";
	}
}
