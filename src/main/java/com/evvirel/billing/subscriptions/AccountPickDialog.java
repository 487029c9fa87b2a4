/*
 * Shows a dialog listing the device's Google account names, passes the one the user taps to a
 * registered listener and then closes. A flag switches the title and description between the
 * email-verification and the restore wording. setRestore must be called before the dialog is
 * created, because the flag is read only in onCreateDialog. The listener, by contrast, is read
 * only when a row is tapped.
 */
package com.evvirel.billing.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.NstyleMan.R;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.MyApp;

public class AccountPickDialog extends DialogFragment {

	/**
	 * Read only while building the dialog, so a change after onCreateDialog has no effect on the
	 * shown text.
	 */
	private boolean isRestore;

	public static AccountPickDialog newInstance() {
		return new AccountPickDialog();
	}

	private IOnTaskCompleteListener taskCompleteListener;

	public void setTaskCompleteListener(IOnTaskCompleteListener listener) {
		taskCompleteListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.account_list, null);
		ListView listView = (ListView) v.findViewById(R.id.listView);

		// The same array backs the adapter and the click handler, which keeps row positions and
		// array indexes aligned.
		final String[] accounts = DeviceUtils.getUserGoogleAccounts();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MyApp.getContext(), android.R.layout.simple_list_item_1, accounts);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (taskCompleteListener != null) {
					// i is the tapped row's position, which indexes accounts directly because the
					// adapter was built from that array.
					taskCompleteListener.onTaskComplete(accounts[i]);
				} else {
					Toast.makeText(MyApp.getContext(), "taskCompleteListener = null", Toast.LENGTH_LONG).show();
				}
				// Runs whether or not a listener was set, so every tap closes the dialog.
				AccountPickDialog.this.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Defaults to the verification title and switches to the restore title only when isRestore
		// is set.
		int titleId = R.string.verify_email_title;
		if (isRestore) {
			titleId = R.string.restore_title;
		}
		((TextView) v.findViewById(R.id.tvDescription)).setText(isRestore ? R.string.restore_body : R.string.verify_email);
		builder.setTitle(titleId).setView(v);
		return builder.create();
	}

	public void setRestore(boolean isRestore) {
		this.isRestore = isRestore;
	}
}
