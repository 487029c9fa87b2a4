/*
 * Builds the tablet's publication picker from the current publication list and passes the chosen
 * publication's hash to the activity handed to newInstance. newInstance must run before the dialog
 * is created, since onCreateDialog reads the static activity field.
 */
package com.evvirel.archivetablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;

import java.util.ArrayList;

/**
 * The tablet's publication picker: lists the publications, and a choice opens that one.
 */
public class MagazineListDialog extends DialogFragment {

	/** Only newInstance assigns this field, as in AboutUsDialog. */
	private static BaseArchiveActivity activity;

	/**
	 * The activity goes into a static field rather than the fragment's arguments, so every
	 * instance shares the last one passed.
	 */
	public static MagazineListDialog newInstance(BaseArchiveActivity _activity) {
		activity = _activity;
		return new MagazineListDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list is read once, at creation, so the dialog does not follow later changes to it.
		final ArrayList<Publication> publications = PublicationAPI.getInstance().getPublicationList();

		return new AlertDialog.Builder(activity)
				.setTitle(R.string.magazines_list)
				.setItems(PublicationAPI.getInstance().getPublicationsNames(publications),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the position of the tapped name, so this relies on the
								// names being listed in the order of publications.
								activity.onPublicationSelected(publications.get(which).hash);
							}
						})
				.create();
	}
}
