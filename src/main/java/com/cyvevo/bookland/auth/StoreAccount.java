/*
 * Keeps the store account's credentials in AccountManager. login authorises through the
 * communication manager and, on success, adds or updates the account and writes the token through
 * setAccessToken. getAccessToken reads that token and its expiry back, and once the token is not
 * valid it authorises again with the stored password. invalidateAuthToken clears both, so the next
 * getAccessToken starts over. Account info is stored separately as user data, with the balance
 * kept as Gson JSON.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.books.AppConst;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * The store account kept in AccountManager: the email is the account name, the password is kept to
 * sign in again when the token has expired, the token is the auth token of type
 * AppConst.STORE_ACCOUNT_AUTH_TOKEN_TYPE with its expiry in the user data, and the account info is kept in
 * the user data under the AccountInfo keys.
 */
public class StoreAccount {

	public static final String ACCOUNT_TYPE = "com.elefant.reader2.bookland";

	private static final String BALANCE_SH_KEY = "AccountInfo.balance";

	private static final String LOG_TAG = StoreAccount.class.getSimpleName();

	/**
	 * Accounts compare by name and type, so a new Account built from the email matches the stored
	 * one.
	 */
	public static Account getAccount(String email) {
		return new Account(email, ACCOUNT_TYPE);
	}

	public static List<Account> getAccounts(AccountManager accountManager) {
		return Arrays.asList(accountManager.getAccountsByType(ACCOUNT_TYPE));
	}

	/**
	 * Null when nothing is stored for the account.
	 */
	public static AccountInfo getAccountInfo(AccountManager accountManager, Account account) {
		String userName = accountManager.getUserData(account, AccountInfo.USER_NAME_SH_KEY);
		String depositUrl = accountManager.getUserData(account, AccountInfo.DEPOSIT_URL_SH_KEY);
		String balance = accountManager.getUserData(account, BALANCE_SH_KEY);
		// Null only when all three keys are absent. A partial set still gives an info object, with
		// the missing fields left null.
		if (userName == null && depositUrl == null && balance == null) {
			return null;
		}
		AccountInfo info = new AccountInfo();
		info.setUsername(userName);
		info.setDeposit_url(depositUrl);
		if (balance != null) {
			// The balance is Gson JSON of Money, as written by setAccountInfo.
			info.setBalance(new Gson().fromJson(balance, Money.class));
		}
		return info;
	}

	/**
	 * A null info clears what is stored.
	 */
	public static void setAccountInfo(AccountManager accountManager, Account account, AccountInfo accountInfo) {
		accountManager.setUserData(account, AccountInfo.USER_NAME_SH_KEY, accountInfo != null ? accountInfo.getUsername() : null);
		accountManager.setUserData(account, AccountInfo.DEPOSIT_URL_SH_KEY, accountInfo != null ? accountInfo.getDeposit_url() : null);
		// A null balance also writes null, even when the username and deposit URL are set.
		accountManager.setUserData(account, BALANCE_SH_KEY,
				accountInfo != null && accountInfo.getBalance() != null ? new Gson().toJson(accountInfo.getBalance()) : null);
	}

	/**
	 * The stored token while it is valid; otherwise signs in again with the stored password (this
	 * blocks, so call it off the main thread). When that fails the token returned is not valid.
	 */
	public static AccessToken getAccessToken(AccountManager accountManager, Account account) {
		AccessToken token = new AccessToken();
		// peekAuthToken only reads the cached token and can give null, for example after
		// invalidateAuthToken.
		token.setToken(accountManager.peekAuthToken(account, AppConst.STORE_ACCOUNT_AUTH_TOKEN_TYPE));
		String expiration = accountManager.getUserData(account, AccountModel.KEY_TOKEN_EXPARATION_DATE);
		if (expiration != null) {
			// setAccessToken stores the expiry as a decimal string. When no expiry is stored, the
			// token keeps its default expiry.
			token.setExparationDate(Long.parseLong(expiration));
		}
		if (token.isValid()) {
			return token;
		}
		String password = accountManager.getPassword(account);
		if (password != null) {
			try {
				AuthorizationResponse response = ManagersFactory.getCommunicationManager().authorize(account.name, password);
				if (response.getStatusCode() == AuthorizationResponse.STATUS_OK) {
					// Storing the new token and expiry lets the next call return it without
					// signing in again.
					setAccessToken(accountManager, account, response.getAccessToken());
					return response.getAccessToken();
				}
				OSTLogger.w(LOG_TAG, "sign-in with the stored password refused: " + response.getStatusDescription());
			} catch (Exception e) {
				OSTLogger.e(LOG_TAG, "could not sign in again", e);
			}
		}
		// Reached on a refusal, an error or a missing password. The stale or empty token is
		// returned, never null.
		return token;
	}

	public static void invalidateAuthToken(AccountManager accountManager, Account account) {
		String token = accountManager.peekAuthToken(account, AppConst.STORE_ACCOUNT_AUTH_TOKEN_TYPE);
		if (token != null) {
			accountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
		}
		// Clearing the expiry as well as the token means the next getAccessToken starts from a
		// token with no value and no expiry.
		accountManager.setUserData(account, AccountModel.KEY_TOKEN_EXPARATION_DATE, null);
	}

	/**
	 * Signs in against the store. On success the account is added (or its password updated) with
	 * its token; the caller then stores the account info and tells AccountModel.
	 */
	public static AuthorizationResponse login(AccountManager accountManager, String email, String password)
			throws IOException, JSONException, InterruptedException {
		AuthorizationResponse response = ManagersFactory.getCommunicationManager().authorize(email, password);
		if (response.getStatusCode() == AuthorizationResponse.STATUS_OK) {
			Account account = getAccount(email);
			// A new account gets the password when it is created. An existing one has its password
			// replaced, so the stored password is the one from the last successful login made
			// through here.
			if (!getAccounts(accountManager).contains(account)) {
				accountManager.addAccountExplicitly(account, password, null);
			} else {
				accountManager.setPassword(account, password);
			}
			setAccessToken(accountManager, account, response.getAccessToken());
		}
		return response;
	}

	/**
	 * Opens the login screen.
	 */
	public static void addNewAccount(AccountManager accountManager, Activity activity, Bundle options) {
		// Only the activity is used; the account manager and options are not read.
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	private static void setAccessToken(AccountManager accountManager, Account account, AccessToken token) {
		accountManager.setAuthToken(account, AppConst.STORE_ACCOUNT_AUTH_TOKEN_TYPE, token.getToken());
		// The expiry is written as its decimal string, which getAccessToken parses back with
		// Long.parseLong.
		accountManager.setUserData(account, AccountModel.KEY_TOKEN_EXPARATION_DATE, String.valueOf(token.getExparationDate()));
	}
}
