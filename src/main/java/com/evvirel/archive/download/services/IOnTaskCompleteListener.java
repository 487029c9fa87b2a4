/*
 * Receives a task's result as one string once it completes.
 */
package com.evvirel.archive.download.services;

public interface IOnTaskCompleteListener {

	void onTaskComplete(String result);
}
