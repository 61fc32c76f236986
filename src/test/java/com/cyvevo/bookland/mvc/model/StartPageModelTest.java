/*
 * Follows StartPageModel's state changes as it loads the start page from the store server. A
 * listener records each state value, and the test checks that a load also fills the content
 * settings and replaces the account info stored on the device. Changing the content language and
 * logging out each set off a fresh load, adding two state changes apiece. The second test stores
 * null account info and checks that a load leaves it null.
 */
package com.cyvevo.bookland.mvc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Money;

import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartPageModelTest {

	/**
	 * Loading the start page reaches the content settings (languages) and the account (balance,
	 * name); a new content language loads it again in that language, and logging out loads it again
	 * without the account.
	 */
	@Test
	public void stateFlowReachesContentSettingsAndAccount() throws Exception {
		StoreTestSupport.start();
		StoreTestSupport.logIn("reader@example.com", "secret1");
		// Stale info is stored in the account first, so the name and balance read later must come
		// from the load and not from storage.
		AccountInfo stale = new AccountInfo();
		stale.setUsername("Old name");
		stale.setBalance(new Money(1, "USD"));
		StoreAccount.setAccountInfo(AccountManager.get(RuntimeEnvironment.getApplication()),
				StoreAccount.getAccount("reader@example.com"), stale);

		final StartPageModel model = ModelsFactory.getStartPageModel();
		final List<Integer> states = new ArrayList<Integer>();
		model.addListener(new StartPageState.StartPageStateListener() {
			@Override
			public void onStateChanged(StartPageState state) {
				states.add(state.getState());
			}
		});
		model.loadStartPage();
		// loadStartPage returns before loading finishes, so the test waits for STATE_LOADED.
		CoreTestSupport.waitFor(() -> model.getState().getState() == StartPageState.STATE_LOADED);

		// One load produces exactly two state changes, in this order.
		assertEquals("[1, 2]", states.toString());
		ContentSettingsModel contentSettings = ModelsFactory.getContentSettingsModel();
		assertEquals(3, contentSettings.getContentLanguages().size());
		assertEquals("eng", contentSettings.getContentLanguage());
		AccountInfo info = ModelsFactory.getAccountModel().getAccountInfo();
		assertEquals("Ann Reader", info.getUsername());
		assertEquals(5.0, info.getBalance().getAmount(), 0);

		contentSettings.setContentLanguage("rus");
		// A new language alone starts another load: two more changes make four, and the first
		// list's title now comes in Russian.
		CoreTestSupport.waitFor(() -> states.size() == 4 && model.getState().isLoadedSuccessfully());
		assertEquals("Популярное", model.getState().getStartPage().getStartPagesBookList().get(0).getTitle());

		ModelsFactory.getAccountModel().logOut();
		// Log-out also reloads: two more changes make six, and the page no longer carries a user
		// name.
		CoreTestSupport.waitFor(() -> states.size() == 6 && model.getState().isLoadedSuccessfully());
		assertNull(model.getState().getStartPage().getUserName());
	}

	/** Logged in with no stored account info: the loaded start page leaves it so. */
	@Test
	public void startPageWithoutStoredAccountInfo() throws Exception {
		StoreTestSupport.start();
		StoreTestSupport.logIn("reader@example.com", "secret1");
		StoreAccount.setAccountInfo(AccountManager.get(RuntimeEnvironment.getApplication()),
				StoreAccount.getAccount("reader@example.com"), null);

		final StartPageModel model = ModelsFactory.getStartPageModel();
		model.loadStartPage();
		CoreTestSupport.waitFor(() -> model.getState().getState() == StartPageState.STATE_LOADED);
		// The load doesn't put account info back when none was stored.
		assertNull(ModelsFactory.getAccountModel().getAccountInfo());
	}
}
