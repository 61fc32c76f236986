/*
 * Binds DataHolderConnector to the data-holder binding of ReaderDataService, then checks string
 * storage and the relaying of analytics calls. The service is created with the bind action so that
 * bindService resolves, and the main looper is idled before any call so the connection is in
 * place. The relayed analytics calls are checked through the lines written to the Robolectric log.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvevo.books.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataHolderConnectorTest {

	@After
	public void tearDown() {
		ServiceHost.destroyAll();
	}

	/** Strings are kept by the bound data holder and analytics calls reach the analytics stand-in. */
	@Test
	public void boundDataHolderKeepsStringsAndRelaysAnalytics() {
		CoreTestSupport.migrated();
		ServiceHost.create(ReaderDataService.class, ReaderDataService.ACTION_BIND_DATA_HOLDER);
		DataHolderConnector connector = new DataHolderConnector();
		connector.bind();
		shadowOf(Looper.getMainLooper()).idle();

		// Put, get, remove, get: after removal the key reads back as null, and both changes report
		// success.
		assertTrue(connector.putString(DataHolderConnector.BACKUP_KEY, "/books/a.epub"));
		assertEquals("/books/a.epub", connector.getString(DataHolderConnector.BACKUP_KEY));
		assertTrue(connector.removeString(DataHolderConnector.BACKUP_KEY));
		assertNull(connector.getString(DataHolderConnector.BACKUP_KEY));

		connector.sendGoogleAnaliticsEvent("store", "open", "book", 3L);
		// A null value is passed through and logged as the word null.
		connector.sendGoogleAnaliticsEvent("store", "close", "book", null);
		connector.sendGoogleAnaliticsTiming("load", "page", "t1", 120);
		List<String> sent = new ArrayList<String>();
		// Relayed calls are read back from the log under the tag GA_TrackerCommands, one line per
		// call in the form 'kind a / b / c / value'.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GA_TrackerCommands")) sent.add(item.msg);
		assertTrue(sent.toString(), sent.contains("event store / open / book / 3"));
		assertTrue(sent.toString(), sent.contains("event store / close / book / null"));
		assertTrue(sent.toString(), sent.contains("timing load / page / t1 / 120"));
		connector.unbind();
	}
}
