/*
 * Shows the about screen inside the sliding-menu shell. The activity marks its menu item, loads a
 * content frame and, on a first start only, places a fragment in it. The fragment inflates the
 * about layout, fills in the app's version name from the package manager and makes the links in
 * the license text clickable.
 */
package com.cyvevo.bookutils.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class AboutActivity extends BaseSlidingActivity {

	private FragmentManager mFragmentManager;
	private FirstFragment mFirstFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.ABOUT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame); // container

		mFragmentManager = getSupportFragmentManager();
		// Only on a fresh start: after a restore the fragment manager re-adds the saved fragment
		// itself, so replacing again would stack a duplicate. In that case mFirstFragment stays
		// null.
		if (savedInstanceState == null) {
			mFirstFragment = new FirstFragment();
			mFragmentManager.beginTransaction()
					.replace(R.id.content_frame, mFirstFragment).commit();
		}

		setActionbarTitle(R.string.slide_item_about);
	}

	public static class FirstFragment extends SherlockFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.about_book_utils, null);
			TextView verName = (TextView) v
					.findViewById(R.id.about_version_name_id);
			verName.setText(getVersionName());
			TextView aboutLic = (TextView) v
					.findViewById(R.id.elefant_about_id);
			// Without LinkMovementMethod, link spans in this text are drawn but taps on them do
			// nothing.
			aboutLic.setMovementMethod(LinkMovementMethod.getInstance());
			return v;
		}

		private String getVersionName() {
			// Returned when the package manager cannot resolve this app's own package name.
			String versionName = "unknown";

			try {
				PackageInfo packageInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// don't do anything we will return unknown
			}

			return versionName;

		}
	}

}
