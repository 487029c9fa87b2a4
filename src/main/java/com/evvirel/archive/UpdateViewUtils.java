package com.evvirel.archive;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.DeviceUtils;

/**
 * Maps an issue's status code to its label, progress bar and button. A status without a case
 * leaves the view as it was.
 */
public class UpdateViewUtils {
	
	public static void updateViewControls(IssueInfo issue, TextView button) {
		// update status label
		switch (issue.getStatusOfIssue()) {
		case 0: {
			// On tablets the button itself shows the price (see updateButtonText), so the label
			// stays hidden.
			if (DeviceUtils.isTablet()) {
				button.setVisibility(View.INVISIBLE);
			} else {
				// show the price
				button.setVisibility(View.VISIBLE);
				button.setText(issue.price);
			}
			break;
		}
		case 1:
		case 2: {
			button.setVisibility(View.INVISIBLE);
			break;
		}
		case 3: {
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.state_downloading);
			break;
		}
		case 4: {
			// readyWithoutMedia means the PDF can already be opened, so a paused media download
			// gets no visible label.
			if (!issue.readyWithoutMedia) {
				button.setVisibility(View.VISIBLE);
				button.setText(R.string.state_paused);
			}
			else {
				button.setVisibility(View.INVISIBLE);
				button.setText(R.string.state_media);
			}
			break;
		}
		case 6: {
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.state_decompress);
			break;
		}
		case 7: {
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.state_caching);
			break;
		}
		case 8: {
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.state_media);
			break;
		}
		default:
			break;
		}
	}
	
	public static void updateViewControls(IssueInfo issue, ProgressBar button) {
		// update progressbar status
		switch (issue.getStatusOfIssue()) {
		case 0:
		case 1:
		case 2: {
			button.setProgress(0);
			button.setVisibility(View.INVISIBLE);
			break;
		}
		// Progress is not reset while paused, so the bar keeps its position.
		case 4: {
			if (!issue.readyWithoutMedia) button.setVisibility(View.VISIBLE);
			else button.setVisibility(View.INVISIBLE);
			break;
		}
		// This covers statuses 3, 6, 7, 8 and any unlisted value.
		default: {
			button.setVisibility(View.VISIBLE);
			break;
		}
		}
		
	}
	
	public static void updateViewControls(IssueInfo issue, Button button) {
		// Tablets get text buttons, and phones get icon-only buttons.
		if (DeviceUtils.isTablet()) {
			updateButtonText(issue, button);
		} else {
			updateButtonImage(issue, button);
		}
	}
	
	public static void updateButtonImage(IssueInfo issue, Button button) {
		switch (issue.getStatusOfIssue()) {
		case 0: {
			button.setBackgroundResource(R.drawable.ic_pay);
			break;
		}
		case 1: {
			button.setBackgroundResource(R.drawable.ic_download);
			break;
		}
		case 2: {
			button.setBackgroundResource(R.drawable.ic_read);
			break;
		}
		case 3: {
			button.setBackgroundResource(R.drawable.icon_pause);
			break;
		}
		case 4: {
			if (!issue.readyWithoutMedia) button.setBackgroundResource(R.drawable.ic_download);
			else button.setBackgroundResource(R.drawable.ic_read);
			break;
		}
		case 7:
		case 6: {
			button.setBackgroundResource(R.drawable.icon_pause);
			break;
		}
		case 8: {
			button.setBackgroundResource(R.drawable.ic_read);
			break;
		}
		default:
			break;
		}
	}
	
	public static void updateButtonText(IssueInfo issue, Button button) {
		switch (issue.getStatusOfIssue()) {
		case 0: {
			button.setText(issue.price);
			break;
		}
		case 1: {
			button.setText(R.string.free);
			break;
		}
		case 2: {
			button.setText(R.string.btn_view);
			break;
		}
		case 3: {
			button.setText(R.string.pause);
			break;
		}
		case 4: {
			if (!issue.readyWithoutMedia) button.setText(R.string.resume);
			else button.setText(R.string.btn_view);
			break;
		}
		case 7:
		case 6: {
			// While media is decompressed or cached, an issue with a ready PDF can already be
			// viewed.
			if (issue.readyWithoutMedia) button.setText(R.string.btn_view);
			else button.setText(R.string.pause);
			break;
		}
		case 8: {
			button.setText(R.string.btn_view);
			break;
		}
		default:
			break;
		}
	}

}
