/*
 * Starts AboutActivity and checks that it shows the package's version name and that the licence
 * text carries tappable links.
 */
package com.cyvevo.bookutils.activities;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheVersionNameAndTheLicenceWithLinks() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		assertEquals(versionName, ((TextView) about.findViewById(R.id.about_version_name_id)).getText().toString());
		TextView licence = (TextView) about.findViewById(R.id.elefant_about_id);
		// LinkMovementMethod is what makes the URLSpans respond to taps; without it the links
		// would show but do nothing.
		assertTrue(licence.getMovementMethod() instanceof LinkMovementMethod);
		// Collects spans over the whole text; at least one URLSpan shows that the licence text
		// contains links.
		URLSpan[] links = ((Spanned) licence.getText()).getSpans(0, licence.length(), URLSpan.class);
		assertTrue(links.length > 0);
	}
}
