/*
 * Tracks which account is signed in and the account data kept for it by StoreAccount, using
 * AccountManager as the store and preferences only to remember the current email between launches.
 * Sign-in, logout, session checks and start-page updates all change this state. Changes are sent
 * to listeners through Runnables posted to a shared Handler, so callbacks run later on that
 * handler's thread and not inside the call that caused them. Most public accessors first call
 * validateLoggedState. That check throws IllegalStateException unless the remembered account is
 * still in the system account list, so callers should check isLogged first.
 */
package com.cyvevo.bookland.mvc.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.text.TextUtils;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

public class AccountModel implements StartPageState.StartPageStateListener {

	/**
	 * Thrown by revalidateSession after it has already logged the user out because no valid token
	 * could be obtained.
	 */
	public static class AccountChangedException extends Exception {
		private static final long serialVersionUID = 5283789790238748L;
	}

	public static final String KEY_IS_LOGGED = "BLAccountManager.isLoged";
	public static final String KEY_TOKEN_EXPARATION_DATE = "BLAccountManager.tokenExparationDate";
	public static final String KEY_TOKEN = "BLAccountManager.token";
	public static final String KEY_PASSWORD = "BLAccountManager.password";
	public static final String KEY_EMAIL = "BLAccountManager.email_v1";
	public static final String LOG_TAG = AccountModel.class.getSimpleName();
	/**
	 * Null while logged out. setLoggedOutState is the only place that clears it.
	 */
	private Account account;
	/**
	 * Copy-on-write, so a posted notification can iterate while other threads add or remove
	 * listeners. A listener added twice is called twice.
	 */
	private List<AccountStateListener> listeners;
	private Handler handler;
	private PreferencesManager prefsManager;
	private CommunicationManager communicationmanager;
	private AccountManager accountManager;

	/**
	 * Package-private so instances come from ModelsFactory. restoreCurrentAccount runs last
	 * because it needs prefsManager and accountManager to be set.
	 */
	AccountModel() {
		this.listeners = new CopyOnWriteArrayList<AccountModel.AccountStateListener>();
		this.handler = ApplicationContainer.getHandler();
		this.prefsManager = ManagersFactory.getPrefferencesmanager();
		this.communicationmanager = ManagersFactory.getCommunicationManager();
		this.accountManager = AccountManager.get(GlobalUtils.getApplication());
		restoreCurrentAccount();
	}

	/**
	 * Order matters: the account is set and its email saved before the notification reads
	 * isLogged. The stored info is then written back through updateAccountInfo so listeners get an
	 * info update as well.
	 */
	public void successSigned(String emailNewAccount) {
		account = StoreAccount.getAccount(emailNewAccount);
		saveCurrentAccount();
		notifyListenersLoggedStateChanged(isLogged());
		updateAccountInfo(StoreAccount.getAccountInfo(accountManager, account));
	}

	/**
	 * Always ends by throwing IOException after clearing the account. The cause is only logged,
	 * not attached to the thrown exception.
	 */
	public void abortSigned(Exception e) throws IOException {
		setLoggedOutState();
		OSTLogger.e("caught exception while login", e);
		throw new IOException("Could not get account info after login");
	}
	
	public void updateAccountInfo() throws IOException, JSONException, AccountChangedException, InterruptedException {
		validateLoggedState();
		AccountInfo accountInfo = communicationmanager.getAccountInfo();
		updateAccountInfo(accountInfo);
	}

	/**
	 * Works on a clone instead of the object read from the store. If nothing is stored, null is
	 * written and broadcast.
	 */
	public void updateAccountBalance(Money balance) {
		validateLoggedState();
		AccountInfo oldAccountInfo = StoreAccount.getAccountInfo(accountManager, account);
		AccountInfo newAccountInfo = null;
		if (oldAccountInfo != null) {
			newAccountInfo = oldAccountInfo.clone();
			newAccountInfo.setBalance(balance);
		}
		updateAccountInfo(newAccountInfo);
	}
	
	/**
	 * The old balance is read before the store is overwritten, because the currency check needs
	 * it. Listeners get the info update first and then a possible currency change.
	 */
	private void updateAccountInfo(final AccountInfo accountInfo) {
		Money oldBalance = null;
		Money newBalance = null;
		AccountInfo oldAccountInfo = StoreAccount.getAccountInfo(accountManager, account); 
		if (oldAccountInfo != null) {
			oldBalance = oldAccountInfo.getBalance();
		}
		if (accountInfo != null) {
			newBalance = accountInfo.getBalance();
		}
		StoreAccount.setAccountInfo(accountManager, account, accountInfo);
		notifyListenersAccountInfoUpdated(accountInfo);
		checkIfCurrencyChanged(oldBalance, newBalance);
	}
	
	/**
	 * For example, an old balance in EUR and a new one in USD posts onAccountCurrencyChanged. If
	 * either balance is null, nothing is posted.
	 */
	private void checkIfCurrencyChanged(Money oldBalance, Money newBalance) {
		if(oldBalance != null && newBalance != null) {
			String oldCurrency = oldBalance.getCurrency();
			String newCurrency = newBalance.getCurrency();
			if(!oldCurrency.equals(newCurrency)) {
				notifyListenersCurrencyChanged();
			}
		}
	}

	public AccountInfo getAccountInfo() {
		validateLoggedState();
		return StoreAccount.getAccountInfo(accountManager, account);
	}
	
	public AccessToken getAccessToken() {
		validateLoggedState();
		return StoreAccount.getAccessToken(accountManager, account);
	}
	
	public String getEmail() {
		validateLoggedState();
		return account.name;
	}

	/**
	 * The old account is captured before setLoggedOutState nulls the field. This lets
	 * saveCurrentAccount store a null email and invalidate the old account's token. A false
	 * notification is posted even if no one was logged in.
	 */
	public void logOut() {
		OSTLogger.d(LOG_TAG, "logout()");
		Account oldAccount = account;
		setLoggedOutState();
		saveCurrentAccount(oldAccount);
		notifyListenersLoggedStateChanged(false);
	}

	/**
	 * Revalidates only when the current token is missing or invalid, so a valid session costs no
	 * extra token request.
	 */
	public void validateSessionIfNeeded() throws IOException, JSONException, AccountChangedException, InterruptedException {
		validateLoggedState();
		if (!isSessionValid()) {
			revalidateSession();
		}
	}

	/**
	 * Drops the cached token and asks for a fresh one. If there is none or it is not valid, the
	 * user is logged out and AccountChangedException is thrown. On success the current email is
	 * persisted again.
	 */
	public void revalidateSession() throws IOException, JSONException, AccountChangedException, InterruptedException {
		OSTLogger.d(LOG_TAG, "revalidateSession()");
		validateLoggedState();
		StoreAccount.invalidateAuthToken(accountManager, account);
		final AccessToken accessToken = StoreAccount.getAccessToken(accountManager, account);
		if (accessToken == null || !accessToken.isValid()) {
			OSTLogger.w(LOG_TAG, "revalidation failed due to accaunt changed, loging out");
			logOut();
			throw new AccountChangedException();
		}
		saveCurrentAccount();
	}

	/**
	 * Logged in means the remembered account still appears among StoreAccount's accounts. An
	 * account removed from the device therefore reads as logged out.
	 */
	public boolean isLogged() {
		return StoreAccount.getAccounts(accountManager).contains(account);
	}

	public boolean isSessionValid() {
		validateLoggedState();
		AccessToken accessToken = StoreAccount.getAccessToken(accountManager, account);
		boolean result = accessToken != null && accessToken.isValid();
		OSTLogger.d(LOG_TAG, "isSessionValid() result: " + result);
		return result;
	}

	public void addAccountModelListener(AccountStateListener listener) {
		listeners.add(listener);
	}

	public void removeAccountModelListener(AccountStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onStateChanged(StartPageState state) {
		int stateInt = state.getState();
		StartPage startPage = state.getStartPage();
		if (stateInt == StartPageState.STATE_LOADED
				&& startPage != null && isLogged()) {
			boolean accountInfoChanged = false;
			Money startPageBalance = startPage.getBalance();
			AccountInfo accountInfo = StoreAccount
					.getAccountInfo(accountManager, account);
			// With no stored info there is nothing to bring up to date.
			if (accountInfo == null) {
				return;
			}
			Money balance = accountInfo.getBalance();
			if ((startPageBalance != null)
					&& !startPageBalance.equals(balance)) {
				accountInfo.setBalance(startPageBalance);
				accountInfoChanged = true;
			}
			if (!StringUtils.isBlank(startPage.getUserName())
					&& !startPage.getUserName().equals(
							accountInfo.getUsername())) {
				String userName = startPage.getUserName();
				if (!StringUtils.isEmptyOrNull(userName)) {
					userName = StringUtils.removeDashFromNameEnd(userName);
				}
				accountInfo.setUsername(userName);
				accountInfoChanged = true;
			}
			if (accountInfoChanged) {
				StoreAccount.setAccountInfo(accountManager, account,
						accountInfo);
				notifyListenersAccountInfoUpdated(accountInfo);
			}
		}
	}

	/**
	 * Does nothing when already logged out, so logOut can be called repeatedly.
	 */
	private void setLoggedOutState() {
		if (account != null) {
			StoreAccount.invalidateAuthToken(accountManager, account);
			accountManager.clearPassword(account);
			account = null;
		}
	}

	/**
	 * The value is captured when posting, so listeners see the state at the time of the change
	 * even if it changes again before the Runnable runs.
	 */
	private void notifyListenersLoggedStateChanged(final boolean logged) {
		Runnable notifyListenersRunable = new Runnable() {
			@Override
			public void run() {
				for (AccountStateListener listener : listeners) {
					listener.onLogStateChanged(logged);
				}
			}
		};
		handler.post(notifyListenersRunable);
	}
	
	private void notifyListenersAccountInfoUpdated(final AccountInfo accountInfo) {
		Runnable notifyListenersRunable = new Runnable() {
			@Override
			public void run() {
				for (AccountStateListener listener : listeners) {
					listener.onAccountInfoUpdated(accountInfo);
				}
			}
		};
		handler.post(notifyListenersRunable);
	}
	
	private void notifyListenersCurrencyChanged() {
		Runnable notifyListenersRunable = new Runnable() {
			@Override
			public void run() {
				for (AccountStateListener listener : listeners) {
					listener.onAccountCurrencyChanged();
				}
			}
		};
		handler.post(notifyListenersRunable);
	}

	/**
	 * Unchecked, so callers of the public accessors are not forced to handle it.
	 */
	private void validateLoggedState() {
		if (!isLogged()) {
			throw new IllegalStateException("Not logged");
		}
	}

	/**
	 * If the saved email no longer matches an account in the system list, logOut clears the saved
	 * email and posts a logged-out notification.
	 */
	private void restoreCurrentAccount() {
		String savedEmail = prefsManager.getAccountEmail();
		if (!TextUtils.isEmpty(savedEmail)) {
			account = StoreAccount.getAccount(savedEmail);
			if (!isLogged()) {
				logOut();
			}
		}
	}

	private void saveCurrentAccount() {
		prefsManager.setAccountEmail(account != null ? account.name : null);
	}

	/**
	 * Used by logOut. It runs after account has been nulled, so it stores a null email and then
	 * invalidates the token of the account that was just dropped.
	 */
	private void saveCurrentAccount(Account oldAccount) {
		prefsManager.setAccountEmail(account != null ? account.name : null);
		if(oldAccount != null) {
			StoreAccount.invalidateAuthToken(accountManager, oldAccount);
		}
	}

	private void dumpState() {
		OSTLogger.d(LOG_TAG,"**************************** STATE ***********************************");
		OSTLogger.d(LOG_TAG,"account: "+account);
		OSTLogger.d(LOG_TAG,"**********************************************************************");
	}

	/**
	 * Callbacks arrive through the handler, never directly inside the method that made the change.
	 */
	public interface AccountStateListener {
		void onLogStateChanged(boolean isLoged);
		void onAccountInfoUpdated(AccountInfo accountInfo);
		void onAccountCurrencyChanged();
	}
}
