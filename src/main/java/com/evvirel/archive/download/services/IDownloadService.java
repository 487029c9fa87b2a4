package com.evvirel.archive.download.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of ArchiveDownloadServices (the Java form of its AIDL). The binder is used
 * within the app's own process only, so asInterface gives the local object and no proxy exists.
 */
public interface IDownloadService extends IInterface {

	void startManage() throws RemoteException;

	void addTask(String url, String hash, boolean isMediaDownloading) throws RemoteException;

	void pauseTask(String url) throws RemoteException;

	void deleteTask(String url) throws RemoteException;

	void continueTask(String url) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadService {

		private static final String DESCRIPTOR = "com.evvirel.archive.download.services.IDownloadService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder of this process, or null for any other binder. */
		public static IDownloadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IDownloadService ? (IDownloadService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
