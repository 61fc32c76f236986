/*
 * Keeps all the state of a horizontal progress dialog in the argument bundle. newInstance stores
 * it, onCreateDialog rebuilds the platform dialog from it, and updateProgress writes the new value
 * back there as well as to a live dialog. The cancel button, when present, cancels the dialog,
 * which BaseDialogFragment reports as a negative result.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/** A progress bar dialog counting 0..100 percent, with an optional title and cancel button. */
public class ProgressHorizontalDialog extends BaseDialogFragment {

	private static final String KEY_MESSAGE = "ProgressHorizontalDialog.message";
	private static final String KEY_TITLE = "ProgressHorizontalDialog.title";
	private static final String KEY_CANCEL = "ProgressHorizontalDialog.cancelText";
	private static final String KEY_PROGRESS = "ProgressHorizontalDialog.progress";
	private static final String KEY_SECONDARY = "ProgressHorizontalDialog.secondaryProgress";

	/** title and cancelText may be null (none). */
	public static ProgressHorizontalDialog newInstance(int dlgId, String message, String title,
			String cancelText, int progress, int secondaryProgress) {
		Bundle args = new Bundle();
		args.putInt(KEY_DLG_ID, dlgId);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_CANCEL, cancelText);
		args.putInt(KEY_PROGRESS, progress);
		args.putInt(KEY_SECONDARY, secondaryProgress);
		ProgressHorizontalDialog dialog = new ProgressHorizontalDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
		dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		// With a fixed max of 100, progress values are percentages; e.g. 45 fills just under half
		// the bar.
		dialog.setMax(100);
		dialog.setMessage(args.getString(KEY_MESSAGE));
		dialog.setTitle(args.getString(KEY_TITLE));
		dialog.setProgress(args.getInt(KEY_PROGRESS));
		dialog.setSecondaryProgress(args.getInt(KEY_SECONDARY));
		// A null cancel text adds no button.
		if (args.getString(KEY_CANCEL) != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, args.getString(KEY_CANCEL),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// Calls cancel rather than dismiss, so onCancel runs and the host gets
							// BUTTON_NEGATIVE.
							d.cancel();
						}
					});
		}
		return dialog;
	}

	/** Shows percent (0..100); kept for a dialog not created yet or created again. */
	public void updateProgress(int percent) {
		// Stored first so that a dialog rebuilt later, e.g. after rotation, shows the latest
		// percent instead of the starting one.
		getArguments().putInt(KEY_PROGRESS, percent);
		// getDialog is null before onCreateDialog has run, and then only the stored value changes.
		if (getDialog() != null) {
			((android.app.ProgressDialog) getDialog()).setProgress(percent);
		}
	}
}
