/*
 * Reports whether a subscription task succeeded, as a single flag.
 */
package com.evvirel.billing.subscriptions;

public interface OnSubscriptionTaskCompleteListener {
	void onTaskComplete(boolean success);
}
