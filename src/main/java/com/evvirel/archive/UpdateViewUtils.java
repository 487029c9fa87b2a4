/*
 * Maps an issue's download status to the look of its list controls: a status label, a progress bar
 * and an action button. Each overload reads getStatusOfIssue() once and sets visibility, text or
 * background from it. readyWithoutMedia changes the paused result, and the tablet
 * CACHING/DECOMPRESS button text, because such an issue can already be read.
 * DeviceUtils.isTablet() chooses text buttons on tablets and image buttons elsewhere. On tablets
 * the price label is hidden because the button text shows the price. Statuses that are not listed
 * leave the label and the button unchanged.
 */
package com.evvirel.archive;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.DeviceUtils;

public class UpdateViewUtils {
	
	public static void updateViewControls(IssueInfo issue, TextView label) {
		// update status label
		switch (issue.getStatusOfIssue()) {
		case IssueInfo.READY_FOR_PURCHASE: {
			if (DeviceUtils.isTablet()) {
				label.setVisibility(View.INVISIBLE);
			} else {
				// show the price
				label.setVisibility(View.VISIBLE);
				label.setText(issue.price);
			}
			break;
		}
		case IssueInfo.READY_FOR_DOWNLOADING:
		case IssueInfo.READY_FOR_READING: {
			label.setVisibility(View.INVISIBLE);
			break;
		}
		case IssueInfo.DOWNLOADING: {
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.state_downloading);
			break;
		}
		case IssueInfo.PAUSE_OF_DOWNLOADING: {
			// In the media-only paused case the label is hidden, yet its text is still set to the
			// media state.
			if (!issue.readyWithoutMedia) {
				label.setVisibility(View.VISIBLE);
				label.setText(R.string.state_paused);
			}
			else {
				label.setVisibility(View.INVISIBLE);
				label.setText(R.string.state_media);
			}
			break;
		}
		case IssueInfo.DECOMPRESS: {
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.state_decompress);
			break;
		}
		case IssueInfo.CACHING: {
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.state_caching);
			break;
		}
		case IssueInfo.MEDIA: {
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.state_media);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * The ready states reset progress to 0 and hide the bar. Paused shows the bar only while the
	 * main archive is incomplete. Every other status, including unknown ones, shows the bar and
	 * leaves its progress and mode as they are.
	 */
	public static void updateViewControls(IssueInfo issue, ProgressBar progressBar) {
		// update progressbar status
		switch (issue.getStatusOfIssue()) {
		case IssueInfo.READY_FOR_PURCHASE:
		case IssueInfo.READY_FOR_DOWNLOADING:
		case IssueInfo.READY_FOR_READING: {
			progressBar.setProgress(0);
			progressBar.setVisibility(View.INVISIBLE);
			break;
		}
		case IssueInfo.PAUSE_OF_DOWNLOADING: {
			if (!issue.readyWithoutMedia) progressBar.setVisibility(View.VISIBLE);
			else progressBar.setVisibility(View.INVISIBLE);
			break;
		}
		default: {
			progressBar.setVisibility(View.VISIBLE);
			break;
		}
		}
		
	}
	
	public static void updateViewControls(IssueInfo issue, Button button) {
		if (DeviceUtils.isTablet()) {
			updateButtonText(issue, button);
		} else {
			updateButtonImage(issue, button);
		}
	}
	
	/**
	 * DOWNLOADING, CACHING and DECOMPRESS show the pause icon whatever readyWithoutMedia is,
	 * unlike the text variant. A paused issue that is readable without media shows the read icon.
	 */
	public static void updateButtonImage(IssueInfo issue, Button button) {
		switch (issue.getStatusOfIssue()) {
		case IssueInfo.READY_FOR_PURCHASE: {
			button.setBackgroundResource(R.drawable.ic_pay);
			break;
		}
		case IssueInfo.READY_FOR_DOWNLOADING: {
			button.setBackgroundResource(R.drawable.ic_download);
			break;
		}
		case IssueInfo.READY_FOR_READING: {
			button.setBackgroundResource(R.drawable.ic_read);
			break;
		}
		case IssueInfo.DOWNLOADING: {
			button.setBackgroundResource(R.drawable.icon_pause);
			break;
		}
		case IssueInfo.PAUSE_OF_DOWNLOADING: {
			if (!issue.readyWithoutMedia) button.setBackgroundResource(R.drawable.ic_download);
			else button.setBackgroundResource(R.drawable.ic_read);
			break;
		}
		case IssueInfo.CACHING:
		case IssueInfo.DECOMPRESS: {
			button.setBackgroundResource(R.drawable.icon_pause);
			break;
		}
		case IssueInfo.MEDIA: {
			button.setBackgroundResource(R.drawable.ic_read);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Purchase shows the issue's price string. CACHING and DECOMPRESS offer viewing when the issue
	 * is readable without media, and pausing otherwise.
	 */
	public static void updateButtonText(IssueInfo issue, Button button) {
		switch (issue.getStatusOfIssue()) {
		case IssueInfo.READY_FOR_PURCHASE: {
			button.setText(issue.price);
			break;
		}
		case IssueInfo.READY_FOR_DOWNLOADING: {
			button.setText(R.string.free);
			break;
		}
		case IssueInfo.READY_FOR_READING: {
			button.setText(R.string.btn_view);
			break;
		}
		case IssueInfo.DOWNLOADING: {
			button.setText(R.string.pause);
			break;
		}
		case IssueInfo.PAUSE_OF_DOWNLOADING: {
			if (!issue.readyWithoutMedia) button.setText(R.string.resume);
			else button.setText(R.string.btn_view);
			break;
		}
		case IssueInfo.CACHING:
		case IssueInfo.DECOMPRESS: {
			if (issue.readyWithoutMedia) button.setText(R.string.btn_view);
			else button.setText(R.string.pause);
			break;
		}
		case IssueInfo.MEDIA: {
			button.setText(R.string.btn_view);
			break;
		}
		default:
			break;
		}
	}

}
