/*
 * start() prepares the store side of a Robolectric test. It resets the store's static singletons
 * so they are rebuilt for the current Application, and registers a ReaderDataService host for
 * binding. It also restarts the test store server, replacing any server a previous test left
 * running. logIn drives sign-in through the same calls the app makes, and deliverScans feeds
 * queued service starts to the hosted service.
 */
package com.cyvevo.bookland;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.BookRequestDbManager;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ServiceHost;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import storeserver.StoreServer;

/**
 * The store side of a test: the migrated core, the store's singletons made afresh for this test's
 * Application, the books DB service bindable, and a new store server stand-in (billing unpaid) that
 * the app points at.
 */
public class StoreTestSupport {

	/**
	 * Kept across tests in the JVM, so start can stop the previous server before starting another.
	 */
	private static StoreServer server;

	private static ReaderDataService booksDb;

	public static StoreServer start() {
		// A previous test's item loads (e.g. the reload on logging out) must not end in this one.
		ModelsFactory.clearItemModelsMap();
		CoreTestSupport.migrated();
		// Nulled statics make the next ModelsFactory or ManagersFactory call build new instances.
		clearStatics(ModelsFactory.class);
		clearStatics(ManagersFactory.class);
		clearStatics(BookRequestDbManager.class);
		hostBooksDb();
		if (server != null) {
			server.stop();
		}
		try {
			server = StoreServer.start(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The app reads its base URL from this system property, so its requests go to this
		// server's address.
		System.setProperty(CommunicationManager.BASE_URL_PROPERTY, server.getBaseUrl());
		return server;
	}

	/**
	 * Lets BookRequestDbManager's bindService reach a ReaderDataService, as the system would (all in
	 * this one process).
	 */
	private static void hostBooksDb() {
		booksDb = ServiceHost.create(ReaderDataService.class, ReaderDataService.ACTION_BIND_BOOK_REQUEST);
	}

	/** Hands every service start still pending, all scans for ReaderDataService, to the books DB service. */
	public static void deliverScans() {
		Intent intent;
		// The loop drains the queue, and any start for another service fails the test.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!ReaderDataService.class.getName().equals(intent.getComponent().getClassName())) {
				throw new AssertionError("not a scan: " + intent);
			}
			booksDb.onStartCommand(intent, 0, 1);
		}
	}

	/** Signs the account in as the login screen does. */
	public static void logIn(String email, String password) throws Exception {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		// Signs in, stores the account info fetched with the new access token, then calls
		// successSigned. The idle call lets work posted during these steps finish.
		StoreAccount.login(am, email, password);
		StoreAccount.setAccountInfo(am, StoreAccount.getAccount(email), ManagersFactory.getCommunicationManager()
				.getAccountInfo(StoreAccount.getAccessToken(am, StoreAccount.getAccount(email))));
		ModelsFactory.getAccountModel().successSigned(email);
		CoreTestSupport.idle();
	}

	public static void clearStatics(Class<?> cls) {
		try {
			for (Field f : cls.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
					continue;
				}
				f.setAccessible(true);
				// Maps are emptied in place, ints are set to 0, and every other field is set to
				// null.
				if (Map.class.isAssignableFrom(f.getType())) {
					((Map<?, ?>) f.get(null)).clear();
				} else if (f.getType() == int.class) {
					f.setInt(null, 0);
				} else {
					f.set(null, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
