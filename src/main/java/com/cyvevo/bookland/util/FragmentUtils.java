/*
 * Adds a dialog fragment to an activity's fragment manager in a single transaction.
 */
package com.cyvevo.bookland.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {

	/**
	 * Shows the dialog through a transaction committed allowing state loss, so a call made after
	 * the activity saved its state does not throw; an activity that is finishing shows nothing.
	 */
	public static void showDialogSafely(FragmentActivity activity, DialogFragment dialog, String tag) {
		if (activity.isFinishing()) {
			return;
		}
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// Adding the dialog with a tag puts it in this transaction, so the state-loss commit below
		// covers it, and callers can find it again by that tag.
		transaction.add(dialog, tag);
		transaction.commitAllowingStateLoss();
	}
}
