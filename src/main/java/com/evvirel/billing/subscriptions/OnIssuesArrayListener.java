/*
 * Receives a list of issue strings when a task completes.
 */
package com.evvirel.billing.subscriptions;

import java.util.ArrayList;

public interface OnIssuesArrayListener {
	void onTaskComplete(ArrayList<String> issues);
}
