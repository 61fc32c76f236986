/*
 * Builds an AdobeDrmJni around a callback and asks it to fulfil the given .acsm URI. Errors become
 * a long toast, using a string resource when the message code names one. Progress reports are
 * ignored, and a finished download opens in the reader activity. The anonymous callback holds only
 * the application context, so it never keeps the calling activity alive.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.books.AppConst;

import java.util.Locale;

public class AcsmUtil {

	/**
	 * Hands an .acsm licence to the Adobe DRM engine: a fulfilled book opens in the reader, a
	 * refusal is told to the user.
	 */
	public static void startAdobeDrmAcsm(Context context, Uri acsm) {
		final Context app = context.getApplicationContext();
		new AdobeDrmJni(new AdobeDrmMessageCallBack() {
			@Override
			public void errorMessageAdobeDrmCallback(final String errMsg) {
				// The code (first word) names the message, with or without its e_/w_ prefix.
				String code = errMsg.split(" ")[0].toLowerCase(Locale.ENGLISH);
				// getIdentifier returns 0 when no string resource has that name, so a code such as
				// e_x is tried as is first and then as x.
				int id = app.getResources().getIdentifier(code, "string", app.getPackageName());
				if (id == 0) {
					id = app.getResources().getIdentifier(code.replaceFirst("^[ew]_", ""), "string", app.getPackageName());
				}
				// When no resource matches, the engine's message is shown unchanged.
				final String text = id != 0 ? app.getString(id) : errMsg;
				// Posting to the main looper lets the toast be shown whichever thread calls back.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(app, text, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void stateProgressChange(StateProgress state, float value) {
			}

			@Override
			public void downloadComplete(String url) {
				// The url becomes the intent data for the reader. NEW_TASK is required because the
				// start comes from the application context, not from an activity.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setClassName(app, AppConst.CLASSNAME_VIEWER_READER_ACTIVITY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
		}).fulfilmentAdobeDRM(acsm);
	}
}
