/*
 * Carries out a tapped external link in the reader by opening a browser, a gallery, a video player
 * or the phone dialer from the PDFActivity. open classifies the URL with substring tests and runs
 * the matching handler. It then sends the link type and URL to analytics, even when the handler
 * opened nothing. Videos either play in a separate activity or in a YouTubeVideoView over the
 * page, which the ReaderView and the activity share.
 */
package com.evvirel.pdfreader;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.evvirel.activities.GalleryActivity;
import com.evvirel.activities.PDFActivity;
import com.evvirel.activities.PlayerViewActivity;
import com.evvirel.pdfreader.media.YouTubeVideoView;
import com.evvirel.utils.GoogleAnaliticsSender;

import java.io.File;

public class OpeningLink {

	private PDFActivity mContext;
	private ReaderView readerView;

	public OpeningLink(PDFActivity context, ReaderView _readerView) {
		mContext = context;
		this.readerView = _readerView;
	}

	public void open(LinkInfoExternal li, RectF rect) {
		String sceenname = "Actions in Reader Mode";
		String category = "Interactive_Multimedia";
		String linckType = "link";

		String link = li.url;

		// Any URL that matches none of the tests keeps the default type and goes to the browser.
		if (link.startsWith("ovr") || link.startsWith("http")
				|| link.startsWith("https")) {
			linckType = "link";
		}

		if (link.contains("glr://")) {
			linckType = "Gallery";
		}

		if (link.contains("youtube.com")) {
			linckType = "Video";
		}

		if (link.contains("tel://")) {
			linckType = "Call to phone number";
		}

		Log.d("Google analitics", "linckType" + linckType);

		switch (linckType) {
		case "link":
			// Only a leading "ovr" is replaced by "http".
			link = li.url.replaceFirst("^ovr", "http");
			// A failure to start the view, such as no app for the URI, is only logged.
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(link));
				mContext.startActivity(browserIntent);
			} catch (Exception e) {
				Log.d("MyLogReaderView", "link = " + link + "  error: "
						+ e.toString());
			}
			break;
		case "Gallery":
			openGallery(link);
			break;
		case "Video":
			// At any zoom other than 1 nothing opens, though analytics is still sent.
			if (this.readerView.mScale == 1) {
				openVideo(li, rect);
			}
			break;
		case "Call to phone number":
			String tellNumber = link.substring(li.url.indexOf("tel://") + 6);
			openTelCall(tellNumber.trim());
			break;
		default:
			break;
		}
		GoogleAnaliticsSender.sendGoogleAnalitics(mContext, sceenname,
				category, linckType, linckType + " " + li.url);

	}

	public void openTelCall(String url) {
		String tel = "tel:" + url;
		// ACTION_DIAL fills in the dialer without placing the call.
		Intent tellCall = new Intent(new Intent(Intent.ACTION_DIAL, Uri
				.parse(tel)));

		Log.d("1 tel:", url);
		mContext.startActivity(tellCall);
	}

	public void sendLinkStatistics(String url) {
	}

	public void openGallery(String url) {
		String s = url
				.substring(url.lastIndexOf("://") + "://".length());
		if (s.contains("gallery-"))
			s = s.substring(8);
		String myFolder = PDFActivity.ISSUES_FILE_PATH
				+ "media/gallery-" + s;

		Log.d("MyLog OpeningGallery", myFolder);
		File f = new File(myFolder);
		// If the folder is missing, nothing opens.
		if (f.exists()) {
			Intent intent = new Intent(mContext, GalleryActivity.class);
			intent.putExtra("url", myFolder);
			mContext.startActivity(intent);
			Log.d("MyLog OPEN_GALLERY", s);
		}
	}

	public void openVideo(LinkInfoExternal li, RectF rect) {
		// A link area 110 high or less, or 200 wide or less, uses the player activity, e.g. 300 x
		// 100.
		if (rect.height() <= 110 || rect.width() <= 200) {
			// small link area: play in a separate activity
			Intent intent = new Intent(mContext, PlayerViewActivity.class);
			intent.putExtra("url", li.url);
			mContext.startActivity(intent);
		} else {
			openVideoInPage(li, rect);
		}
	}

	public void openVideoInPage(LinkInfoExternal li, RectF rect) {
		// The first video creates the view, adds it to the content layout and registers it with
		// the activity. Later videos reuse the view after hiding it.
		if (readerView.videoView == null) {

			readerView.videoView = new YouTubeVideoView(mContext, 0, false);
			readerView.videoView.isExists = false;

			mContext.getContentLayout().addView(
					readerView.videoView.youTubeView);
			mContext.setVideoView(readerView.videoView);
		} else {
			readerView.videoView.hide(true);
			readerView.videoView.isExists = true;
		}
		// The player is positioned from the link rectangle and the displayed view's offset before
		// the video loads.
		readerView.videoView.setParams(rect, readerView.subScreenSizeOffset(readerView
				.getDisplayedView()));
		readerView.videoView.loadVideo(li.url, 0, true);
	}
}
