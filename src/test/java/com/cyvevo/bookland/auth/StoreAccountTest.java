/*
 * Runs StoreAccount and AccountModel against the test store server. It covers refused sign-ins,
 * token expiry and renewal with the stored password, and logout once that password stops working.
 */
package com.cyvevo.bookland.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

	/** Sign-in refusals: a wrong password and an unknown user get their statuses and store no account. */
	@Test
	public void loginRefusals() throws Exception {
		StoreTestSupport.start();
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());

		assertEquals(AuthorizationResponse.STATUS_WRONG_PASSWORD,
				StoreAccount.login(am, "reader@example.com", "nope").getStatusCode());
		assertEquals(AuthorizationResponse.STATUS_USER_NOTFOUND,
				StoreAccount.login(am, "nobody@example.com", "secret1").getStatusCode());
		assertTrue(StoreAccount.getAccounts(am).isEmpty());
	}

	/** An expired token is renewed with the stored password; when that is refused the account is logged out. */
	@Test
	public void revalidationAfterTokenExpires() throws Exception {
		StoreServer server = StoreTestSupport.start();
		// The 1-second lifetime applies to the token issued at login. Restoring 3600 seconds right
		// after means renewed tokens stay valid for the rest of the test.
		server.setTokenLifetimeSeconds(1);
		StoreTestSupport.logIn("reader@example.com", "secret1");
		server.setTokenLifetimeSeconds(3600);
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = StoreAccount.getAccount("reader@example.com");
		String expired = am.peekAuthToken(account, "com.elefant.reader2.store");
		// 1100 ms is just past the 1-second lifetime, so the stored token has expired by now.
		Thread.sleep(1100);

		AccountModel accountModel = ModelsFactory.getAccountModel();
		// isSessionValid renews the token silently: it returns true, and the token now differs
		// from the expired one.
		assertTrue(accountModel.isSessionValid());
		assertNotEquals(expired, accountModel.getAccessToken().getToken());
		accountModel.revalidateSession();
		assertTrue(accountModel.isLogged());

		// Changing the password only in AccountManager makes the next renewal fail. That must
		// throw AccountChangedException and log the account out.
		am.setPassword(account, "changed-elsewhere");
		try {
			accountModel.revalidateSession();
			fail();
		} catch (AccountModel.AccountChangedException expected) {
		}
		assertFalse(accountModel.isLogged());
	}
}
