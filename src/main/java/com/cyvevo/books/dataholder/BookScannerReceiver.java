/*
 * Receives broadcasts and forwards each one to ReaderDataService as a start command carrying the
 * same action and data URI. An intent whose action is INTENT_WRAPPER is first unwrapped from its
 * EXTRA_INTENT extra. If GlobalUtils reports an initialization error, the process exits instead of
 * forwarding.
 */
package com.cyvevo.books.dataholder;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class BookScannerReceiver extends BroadcastReceiver {
	public static final String INTENT_WRAPPER = "com.elefant.reader2.intent.action.SCAN_INTENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (INTENT_WRAPPER.equals(intent.getAction())) 
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (GlobalUtils.getInitializationError() != null) {
			Log.e("CyvevoBookScannerService", "<onReceive> ignoring intent since we have initialization error");
			// System.exit ends the whole process, so the return after it is not reached.
			System.exit(-1);
			return;
		}
		String action = intent.getAction();
		
		// This is an explicit intent to ReaderDataService; only the action and data are copied, so
		// the extras of the received intent are not passed on.
		Intent ourIntent = new Intent(action, intent.getData(), context, ReaderDataService.class);
		context.startService(ourIntent);
	}

}
