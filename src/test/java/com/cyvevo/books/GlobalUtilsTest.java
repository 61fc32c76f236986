package com.cyvevo.books;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalUtilsTest {

	/** J2: MIME types, translations and app properties right after a first-run migration. */
	@Test
	public void propertiesMimeTypesAndTranslationsAfterMigration() {
		CoreTestSupport.migrated();
		assertEquals("application/epub+zip", GlobalUtils.getMimeType("epub"));
		assertEquals("fb2.zip", GlobalUtils.getExtension("application/x-zip-compressed-fb2"));
		assertEquals("Open", GlobalUtils.getTranslation("Open"));
		assertEquals("en", GlobalUtils.getAppPropertyValue("app.gui.language"));
	}
}
