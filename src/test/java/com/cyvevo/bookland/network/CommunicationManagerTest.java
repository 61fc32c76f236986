/*
 * Calls CommunicationManager directly against a store server started for each test, with no
 * screens involved. The tests check how guest responses parse into start page, category, item and
 * download models. They also check that account calls need a login and that a purchase depends on
 * the server's billing answer. A missing network is shown to fail before any contact.
 */
package com.cyvevo.bookland.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.util.FileUtils;

import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {

	private StoreServer server;
	private CommunicationManager cm;

	/**
	 * Runs before each test, so every test talks to a freshly started server.
	 */
	@Before
	public void setUp() {
		server = StoreTestSupport.start();
		cm = ManagersFactory.getCommunicationManager();
	}

	/** The catalogue for a guest: start page lists, a category page by offset and limit, an item with a free download. */
	@Test
	public void catalogueStartPageCategoryPageItemAndDownload() throws Exception {
		StartPage startPage = cm.getStartPage(60, 90);
		assertEquals(3, startPage.getContentLanguages().size());
		assertEquals("Popular", startPage.getStartPagesBookList().get(0).getTitle());
		assertEquals("b1", startPage.getStartPagesBookList().get(0).getItemsList().getItems().get(0).getId());
		assertEquals("New", startPage.getStartPagesBookList().get(1).getTitle());
		// A guest's start page carries no balance.
		assertNull(startPage.getBalance());

		Category page = cm.getCategory("/books", CommunicationManager.SortOption.POPULAR,
				CommunicationManager.SortDirection.DESC, 50, 50, 60, 90);
		// Offset 50 and limit 50 over 65 items leave 15 on this page, while the total still
		// reports 65.
		assertEquals(65, page.getItems().getTotalCount());
		assertEquals(15, page.getItems().getItems().size());

		Item item = cm.getItem("b1");
		assertEquals("The Free Reader", item.getTitle());
		assertEquals("eng", item.getLanguages().get(0).getId());
		assertEquals("Fiction", item.getCategories().get(0).getName());
		assertEquals(2, item.getFiles().size());
		assertTrue(item.isFreeForDownload());
		// The sample link is made absolute against the server's base URL.
		assertTrue(item.getSample().startsWith(server.getBaseUrl()));

		// The free file is fetched through its direct URL without signing in.
		HttpResponse download = cm.getDirectDownloadResponse(item.getFiles().get(0).getDirectDownloadUrl());
		assertEquals(200, download.getStatusLine().getStatusCode());
		assertEquals("attachment; filename=\"b1.epub\"", download.getFirstHeader("content-disposition").getValue());
		assertTrue(FileUtils.streamToString(download.getEntity().getContent()).startsWith("The Free Reader"));
	}

	/** Account calls need a signed-in account; a purchase is answered unpaid until the billing stand-in is set paid. */
	@Test
	public void accountAndPurchaseAnsweredUnpaid() throws Exception {
		// Without a signed-in account the call throws AccountChangedException; fail() catches the
		// case where it returns normally.
		try {
			cm.getAccountInfo();
			fail();
		} catch (AccountModel.AccountChangedException expected) {
		}
		StoreTestSupport.logIn("reader@example.com", "secret1");
		assertEquals("Ann Reader", cm.getAccountInfo().getUsername());
		assertEquals(5.0, cm.getAccountInfo().getBalance().getAmount(), 0);
		// Once signed in, the start page carries the balance, unlike the guest case.
		assertEquals(5.0, cm.getStartPage(60, 90).getBalance().getAmount(), 0);
		assertFalse(cm.getItem("b2").isAquired());

		// While billing is unpaid, purchase returns null instead of an item.
		assertNull(cm.purchase("b2", 21));

		server.setBillingPaid(true);
		// The same call repeated after setBillingPaid returns the item, now acquired.
		Item owned = cm.purchase("b2", 21);
		assertTrue(owned.isAquired());
		// An acquired file is fetched by its URL through the authenticated download path.
		HttpResponse download = cm.getAuthDownloadResponse(owned.getFiles().get(0).getUrl());
		assertEquals(200, download.getStatusLine().getStatusCode());
		// The balance drops to about 0.01 after the purchase, checked with a 0.001 tolerance.
		assertEquals(0.01, cm.getAccountInfo().getBalance().getAmount(), 0.001);
	}

	/** Offline, calls fail with the "no internet" error before any request. */
	@Test
	public void offlineIsNoInternet() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			cm.getStartPage(60, 90);
			fail();
		} catch (java.io.IOException e) {
			// The failure surfaces as an IOException with exactly this message.
			assertEquals("no internet", e.getMessage());
		}
	}
}
