/*
 * Serves as the common base for dialogs that keep their id in the argument bundle and hand each
 * user action to the hosting activity. A cancel is reported as a negative button press with no
 * data.
 */
package com.cyvevo.bookstall.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs: each has an id, and what the user does with it is reported to the
 * host activity when that implements {@link OnBaseDialogCallback}.
 */
public class BaseDialogFragment extends DialogFragment {

	protected static final String KEY_DLG_ID = "BaseDialogFragment.dlgId";

	public interface OnBaseDialogCallback {
		void onDialogResult(int dlgId, int action, Bundle resultData);
	}

	/** Reports the action (a DialogInterface.BUTTON_* value) to the host. */
	protected void sendResult(int action, Bundle resultData) {
		// A host that doesn't implement the callback receives nothing. The arguments must hold
		// KEY_DLG_ID, as the newInstance factories set it.
		if (getActivity() instanceof OnBaseDialogCallback) {
			((OnBaseDialogCallback) getActivity()).onDialogResult(
					getArguments().getInt(KEY_DLG_ID), action, resultData);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		sendResult(DialogInterface.BUTTON_NEGATIVE, null);
	}
}
