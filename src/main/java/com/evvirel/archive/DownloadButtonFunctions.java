/*
 * Builds and dispatches service requests that start, pause, resume and delete the downloads of an
 * issue's main archive and its media archive, each keyed by the issue hash. Every request fills
 * the hash into a fixed URL template and starts the service through an explicit intent made from
 * Dependence.INTENT_SERVICE, with a numeric "type" extra selecting the action. Some actions also
 * change the IssueInfo status and, when the issue's fragment has a view, switch its download
 * progress bar between indeterminate and determinate. The purchase and open paths cast the context
 * to BaseArchiveActivity.
 */
package com.evvirel.archive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.download.services.GetIssueHash;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadButtonFunctions {

	public static void downloadPdfArchive(Context context, IssueInfo issue, Map<String, Fragment> mPageReferenceMap) {
		String hash = issue.hash;

		// downloading
		issue.setStatusOfIssue(IssueInfo.DOWNLOADING);
		// The @HASH placeholder becomes the query's code parameter, so the same template serves
		// every issue.
		String link = "https://api.reader-service.example/v2/issues.api.php?code=@HASH&type=zip";
		link = link.replace("@HASH", hash);
		// create intent with download params
		Log.d("MyLog new Api", "create download with url"
				+ link);
		Intent intent = new Intent(Dependence.INTENT_SERVICE);
		// This request is built inline rather than through sendIntent because it also carries
		// task_pubid from the issue.
		intent.putExtra("type", 6);
		intent.putExtra("url", link);
		intent.putExtra("task_hash", hash);
		intent.putExtra("task_pubid", issue.publication);
		Log.d("MyLog", "create download intent with " + hash + " hash");
		context.startService(ExplicitFromImplicitIntent
				.createExplicitFromImplicitIntent(context, intent));

		// the progress bar's tag holds the hash of its issue
		Fragment currentFragment = mPageReferenceMap.get(hash);
		if (currentFragment != null) {
			View fragmentView = currentFragment.getView();
			if (fragmentView != null) {
				ProgressBar downloadProgress = (ProgressBar) fragmentView
						.findViewById(R.id.progressBarDownload);
				if (downloadProgress != null) {
					if (hash.equals(downloadProgress.getTag().toString())) {
						downloadProgress.setIndeterminate(true);
					}
				}
			}
		}
	}
	
	/**
	 * Starts the media archive download with type 12. The publication id is looked up through
	 * PublicationAPI by the same hash instead of being passed in.
	 */
	public static void downloadMediaArchive(Context context, String hash) {
		String link = "https://api.reader-service.example/v2/media.api.php?code=@HASH&type=mmzip2";
		link = link.replace("@HASH", hash);
		// create intent with download params
		Log.d("MyLog",
				"create download with url" + link);
		Intent intent = new Intent(
				Dependence.INTENT_SERVICE);
		intent.putExtra("type", 12);
		intent.putExtra("url", link);
		intent.putExtra("task_hash", hash);
		intent.putExtra("task_pubid", PublicationAPI.getInstance().getIssueById(hash).publication);
		Log.d("MyLog", "create download intent with " + hash +" hash");
		context.startService(ExplicitFromImplicitIntent
				.createExplicitFromImplicitIntent(context, intent));
	}
	
	/**
	 * Sends the issue hash, the device id and action "get" to GetIssueHash. The context is cast to
	 * BaseArchiveActivity both for the task's host and for its purchase helper, so any other
	 * context throws ClassCastException.
	 */
	public static void showBuyDialog(Context context, IssueInfo issue) {
		ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
		attributes.add(new BasicNameValuePair("issueID", issue.hash));
		attributes.add(new BasicNameValuePair("DeviceID", Dependence.DEVICE_ID));
		attributes.add(new BasicNameValuePair("action", "get"));

		new GetIssueHash(attributes, (BaseArchiveActivity)context, ((BaseArchiveActivity)context).getPurchaseHelper()).execute();
	}
	
	/**
	 * Marks the issue paused and sends type 3 for both the issue URL and the media URL, so pausing
	 * stops the media download too. It then returns the progress bar to determinate mode.
	 */
	public static void pauseDownloading(Context context, IssueInfo issue, Map<String, Fragment> mPageReferencemap) {
		String hash = issue.hash;
		// paused
		issue.setStatusOfIssue(IssueInfo.PAUSE_OF_DOWNLOADING);
		String link = "https://api.reader-service.example/v2/issues.api.php?code=@HASH&type=zip";
		link = link.replace("@HASH", hash);
		Log.d("MyLog new Api", "="
				+ link);

		Log.d("MyLog", "pause for "
				+ link);
		sendIntent(context, hash, link, 3);
		
		link = "https://api.reader-service.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
		Log.d("MyLog", "pause for "
				+ link);
		sendIntent(context, hash, link, 3);
		
		// The view update is guarded so that a failure there is only logged; both pause requests
		// have already been sent by this point.
		try {
			// the progress bar's tag holds the hash of its issue
			Fragment currentFragment = mPageReferencemap.get(hash);
			if (currentFragment != null) {
				View fragmentView = currentFragment.getView();
				if (fragmentView != null) {
					ProgressBar downloadProgress = (ProgressBar) fragmentView
							.findViewById(R.id.progressBarDownload);
					if (downloadProgress != null) {
						if (hash.equals(downloadProgress.getTag().toString())) {
							downloadProgress.setIndeterminate(false);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d("MyLog", "pause fail: " + e.toString());
		}
		
		
	}
	
	/**
	 * Sends type 3 for the media URL only and leaves the issue status unchanged.
	 */
	public static void pauseMediaDownloading(Context context, IssueInfo issue) {
		String hash = issue.hash;
		
		String link = "https://api.reader-service.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
		sendIntent(context, hash, link, 3);
		Log.d("MyLog", "pause for media "
				+ link);
	}
	
	/**
	 * Sends type 4 for both archive URLs without touching the issue status. It then also
	 * broadcasts type 4 with the hash to Dependence.INTENT_BROADCAST_RECEIVER.
	 */
	public static void deleteDownloading(Context context, IssueInfo issue) {
		String hash = issue.hash;
		String link = "https://api.reader-service.example/v2/issues.api.php?code=@HASH&type=zip".replace("@HASH", hash);
		Log.d("MyLog new Api", "create download with url" + link);
		Log.d("MyLog", "pause for " + link);
		sendIntent(context, hash, link, 4);
		link = "https://api.reader-service.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
		Log.d("MyLog", "pause for " + link);
		sendIntent(context, hash, link, 4);

		// also notify the receiver about the deletion directly
		Intent intentFix = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
		intentFix.putExtra("type", 4);
		intentFix.putExtra("task_hash", hash);
		context.sendBroadcast(intentFix);
	}
	
	
	public static void continueProcess(Context context, IssueInfo issue) {
		
		
		// An issue already readable without media takes its media status. If that status is
		// READY_FOR_READING, the flag is cleared and nothing is sent. Otherwise the status is
		// recomputed by checkStatus().
		if (issue.readyWithoutMedia) {
			issue.setStatusOfIssue(issue.getMediaStatus());
			if (issue.getStatusOfIssue() == IssueInfo.READY_FOR_READING) {
				issue.readyWithoutMedia = false;
				return;
			}
		} else {
			issue.setStatusOfIssue(issue.checkStatus());
		}
		String hash = issue.hash;
		// DOWNLOADING resends type 5 for the issue URL. DECOMPRESS and CACHING restart their local
		// step (types 18 and 19, with isMedia false) and call continueMediaDownloading, which acts
		// only when readyWithoutMedia is set. Every status except READY_FOR_READING then reaches
		// the media resume below.
		switch (issue.getStatusOfIssue()) {
		case IssueInfo.READY_FOR_READING:
			return;
		case IssueInfo.DOWNLOADING: {
			String link = "https://api.reader-service.example/v2/issues.api.php?code=@HASH&type=zip";
			link = link.replace("@HASH", hash);
			Log.d("MyLog new Api",
					"create download with url" + link);
			Log.d("MyLog", "continue for "
					+ link);
			sendIntent(context, hash, link, 5);
			break;
		}
		case IssueInfo.DECOMPRESS:
			sendIntentLocal(context, 18, issue.hash, issue.publication, false);
			continueMediaDownloading(context, issue);
			break;
		case IssueInfo.CACHING:
			sendIntentLocal(context, 19, issue.hash, issue.publication, false);
			continueMediaDownloading(context, issue);
			break;
		default:
			break;
		}
		
		String link = "https://api.reader-service.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
		Log.d("MyLog", "continue for "
				+ link);
		sendIntent(context, hash, link, 5);
	}
	
	/**
	 * Acts only on issues already readable without media. A paused one is moved to MEDIA before
	 * type 5 is sent for the media URL; any other status is kept.
	 */
	public static void continueMediaDownloading(Context context, IssueInfo issue) {
		if (issue.readyWithoutMedia) {
			if (issue.getStatusOfIssue() == IssueInfo.PAUSE_OF_DOWNLOADING) {
				issue.setStatusOfIssue(IssueInfo.MEDIA);
			}
			String hash = issue.hash;
			String link = "https://api.reader-service.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
			Log.d("MyLog", "continue for "
					+ link);
			sendIntent(context, hash, link, 5);
		}
	}
	
	/**
	 * The common form for control requests: type, URL and hash, with no publication id.
	 */
	private static void sendIntent(Context context, String hash, String link, int state) {
		Intent intent = new Intent(Dependence.INTENT_SERVICE);
		intent.putExtra("type", state);
		intent.putExtra("url", link);
		intent.putExtra("task_hash", hash);
		context.startService(ExplicitFromImplicitIntent
				.createExplicitFromImplicitIntent(context, intent));
	}
	
	/**
	 * Carries no URL; isMedia goes out as unzip_type, and every caller in this class passes false.
	 */
	private static void sendIntentLocal(Context context, int state, String hash, String pubId, boolean isMedia) {
		Intent intent = new Intent(Dependence.INTENT_SERVICE);
		intent.putExtra("type", state);
		intent.putExtra("task_pubid", pubId);
		intent.putExtra("task_hash", hash);
		intent.putExtra("unzip_type", isMedia);
		context.startService(ExplicitFromImplicitIntent
				.createExplicitFromImplicitIntent(context, intent));
	}
	
	/**
	 * The dialog is cancelable, so dismissing it changes nothing. "Open" calls openPdf on the
	 * hosting activity. "Wait" resumes the media download, closes the dialog and refreshes the
	 * issue's controls.
	 */
	public static void showOpenDialog(final Context context, final IssueInfo issue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.open_dialog_msg);
		builder.setCancelable(true);
		final BaseArchiveActivity activity = (BaseArchiveActivity)context;
		builder.setPositiveButton(R.string.open_dialog_open, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.openPdf(issue);
			}
		});
		
		builder.setNegativeButton(R.string.open_dialog_wait, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This must run before updateIssueControls, because it may switch a paused issue
				// to MEDIA and the refresh should show that status.
				continueMediaDownloading(context, issue);
				dialog.cancel();
				activity.updateIssueControls(issue);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
