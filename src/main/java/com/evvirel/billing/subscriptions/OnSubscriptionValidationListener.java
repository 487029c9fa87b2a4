/*
 * Reports a subscription validation outcome together with the user's mail string.
 */
package com.evvirel.billing.subscriptions;

public interface OnSubscriptionValidationListener {
	void onValidationResult(boolean success, String userMail);
}
