package com.evvirel.archive.download.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of ArchiveDownloadServices (the Java form of its AIDL), used within the app's
 * own process only, so no proxy exists.
 */
public interface IDownloadService extends IInterface {

	void startManage() throws RemoteException;

	void addTask(String url, String hash, boolean isMediaDownloading) throws RemoteException;

	void pauseTask(String url) throws RemoteException;

	void deleteTask(String url) throws RemoteException;

	void continueTask(String url) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadService {

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
