/*
 * Builds an indeterminate progress dialog from its arguments, so the fragment system can recreate
 * it with the same id and message.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.os.Bundle;

/** A spinning progress dialog with an optional message. */
public class ProgressDialog extends BaseDialogFragment {

	private static final String KEY_MESSAGE = "ProgressDialog.messageResId";

	/** messageResId -1 shows no message. */
	public static ProgressDialog newInstance(int dlgId, int messageResId) {
		Bundle args = new Bundle();
		args.putInt(KEY_DLG_ID, dlgId);
		args.putInt(KEY_MESSAGE, messageResId);
		ProgressDialog dialog = new ProgressDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		int messageResId = getArguments().getInt(KEY_MESSAGE);
		// -1 is the no-message marker from newInstance; any other value is used as a string
		// resource id.
		if (messageResId != -1) {
			dialog.setMessage(getString(messageResId));
		}
		return dialog;
	}
}
