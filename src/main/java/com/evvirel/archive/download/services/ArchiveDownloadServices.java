/*
 * Android service that takes numbered commands from start intents and forwards them to a
 * DownloadManager created in onCreate. A ServiceHelper keeps per-issue state: it is erased on
 * deletion and notified when media unzipping and caching finish. The "type" extra picks the
 * command, and the "url", "task_hash", "task_pubid" and "unzip_type" extras carry its arguments.
 * Bound clients get a binder whose addTask looks up the issue's publication through PublicationAPI
 * and whose startManage starts the manager.
 */
package com.evvirel.archive.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

public class ArchiveDownloadServices extends Service {

	 /**
	  * Created in onCreate, so every command handled in onStart works on this single manager
	  * instance.
	  */
	 private DownloadManager mDownloadManager;
	
	 private ServiceHelper serviceHelper;

	@Override
	public IBinder onBind(Intent intent) {
		
		return new DownloadServiceImpl();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mDownloadManager = new DownloadManager(this);
		
		serviceHelper = new ServiceHelper(this);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Intents with any other action are ignored.
		if (intent != null && intent.getAction().equals(Dependence.INTENT_SERVICE)) {
			// numeric command codes sent with the "type" extra
			int type = intent.getIntExtra("type", -1);
			switch (type) {
			// The first request starts the manager; once it is running, a repeat request
			// re-broadcasts the add events for all existing tasks instead.
			case 2: {
				if (!mDownloadManager.isRunning()) {
					mDownloadManager.startManage();
				} else {
					mDownloadManager.reBroadcastAddAllTask();
				}
				break;
			}
			case 3: {
				String url = intent.getStringExtra("url");
				if(!TextUtils.isEmpty(url)) {
					mDownloadManager.pauseTask(url);
				}
				break;
			}
			case 4: {
				String url = intent.getStringExtra("url");
				
				if(!TextUtils.isEmpty(url)) {
					mDownloadManager.deleteTask(url);
					
					// The helper's state is keyed by the hash taken from the URL, not by the URL
					// itself, so it is cleared after the task is removed.
					serviceHelper.eraseIssueStateKeeper(com.evvirel.utils.TextUtils.extractHashFromUrl(url));
				}
				break;
			}
			case 5: {
				String url = intent.getStringExtra("url");
				if(!TextUtils.isEmpty(url)) {
					mDownloadManager.continueTask(url);
				}
				break;
			}
			case 6: {
				String url = intent.getStringExtra("url");
				
				// A URL that already has a task is not added again; false marks this as a PDF
				// download rather than a media download.
				if(!TextUtils.isEmpty(url) && !mDownloadManager.hasTask(url)) {
					
					String hash = intent.getStringExtra("task_hash");
					String pubId = intent.getStringExtra("task_pubid");
					
					Log.d("MyLog", "ADD_PDF_DOWNLOADING TASK with "+ hash + "hash");
					mDownloadManager.addTask(url, hash, pubId, false);
										
		
				}
		        
				break;
			}
			case 7: {
				mDownloadManager.close();
				break;
			}
			case 12: {
				
				String url = intent.getStringExtra("url");

				// Same duplicate check as the PDF case, but true marks the task as a media
				// download.
				if(!mDownloadManager.hasTask(url)) {
					
					String hash = intent.getStringExtra("task_hash");
					String pubId = intent.getStringExtra("task_pubid");
										
					Log.d("MyLog", "ADD_MEDIA_DOWNLOADING TASK with "+ hash + "hash");
		            mDownloadManager.addTask(url, hash, pubId, true);
				}
				break;
			}

            case 11: {
            	String hash = intent.getStringExtra("task_hash");
            	String pubId = intent.getStringExtra("task_pubid");
            	
			String taskType = intent.getStringExtra("unzip_type");
            	
				// For media unzips, the helper is notified before the manager closes out the unzip
				// task.
				if(taskType.contains("media"))
					serviceHelper.onMediaUnzipComplete(hash);
            	
            	mDownloadManager.finishUnzip(hash, pubId, taskType);

                break;
            }
            
            case 18: {
            	
            	// Here "unzip_type" is read as a boolean media flag; in the finish command above
            	// it is read as a string.
            	addUnzipTask(intent);
            	
            	break;
            }
            
            case 19: {
            	
            	String hash = intent.getStringExtra("task_hash");
            	String pubId = intent.getStringExtra("task_pubid");
            	
            	// Queues page-thumbnail rendering for an issue already on disk.
            	mDownloadManager.addNewCachingTask(hash, pubId);
            	
            	break;
            }
            
            case 15: {
            	
            	String hash = intent.getStringExtra("task_hash");
            	
				// Sent by CachingRenderTask.onPostExecute when rendering ends without
				// cancellation; the helper is updated before the manager finishes the task.
				serviceHelper.onCachingComplete(hash);
            	
				mDownloadManager.finishCaching(hash);
            	
            	break;
            }

			}
		}
	}

    private void addUnzipTask( Intent intent ) {
    	String hash = intent.getStringExtra("task_hash");
		String pubId = intent.getStringExtra("task_pubid");
		
		boolean isMedia = intent.getBooleanExtra("unzip_type", false);
		
		mDownloadManager.addNewUnzipTask(hash, pubId, isMedia);
	}

	private class DownloadServiceImpl extends IDownloadService.Stub {

		@Override
		public void pauseTask(String url) throws RemoteException {
		}

		@Override
		public void deleteTask(String url) throws RemoteException {
		}

		@Override
		public void continueTask(String url) throws RemoteException {
		}



		@Override
		public void addTask(String url, String hash, boolean isMediaDownloading) throws RemoteException {


			// The issue id passed to PublicationAPI is the task hash; its publication becomes the
			// publication id for the task.
			mDownloadManager.addTask(url, hash, PublicationAPI.getInstance().getIssueById(hash).publication, isMediaDownloading);
										
		}

		@Override
		public void startManage() throws RemoteException {
			mDownloadManager.startManage();
		}
	}

	

}
