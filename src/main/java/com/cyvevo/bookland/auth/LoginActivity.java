/*
 * Reads the email and password, checks them locally, then runs LoginTask on a shared single-thread
 * executor. The task calls StoreAccount.login, which adds the account and its token on success,
 * then fetches and stores the account info. The outcome is kept in the task's fields, either an
 * exception or the response's status code. onPostExecute turns it into a finished activity or an
 * error message. The progress view and the disabled button cover the time the task runs.
 */
package com.cyvevo.bookland.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store's login screen: signs in with email and password, stores the account and its info,
 * and tells AccountModel; a refusal or failure is shown under the form.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	/**
	 * The executor is static and single-threaded, so login attempts from any instance of this
	 * screen run one at a time, in the order they were started.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private EditText emailEt;
	private EditText passwordEt;
	private Button loginBtn;
	private TextView errorTv;
	private View progressV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_login);
		emailEt = (EditText) findViewById(R.id.et_store_login_email);
		passwordEt = (EditText) findViewById(R.id.et_store_login_password);
		loginBtn = (Button) findViewById(R.id.btn_store_login);
		errorTv = (TextView) findViewById(R.id.tv_store_login_error);
		progressV = findViewById(R.id.pb_store_login_progress);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	private void attemptLogin() {
		// Only the email is trimmed; the password is taken exactly as typed.
		String email = emailEt.getText().toString().trim();
		String password = passwordEt.getText().toString();
		// The email is checked first, so when both are invalid only the email error shows.
		if (!StringUtils.isValidEmail(email)) {
			showError(getString(R.string.store_login_invalid_email));
		} else if (!StringUtils.isValidPassword(password)) {
			showError(getString(R.string.store_login_invalid_password));
		} else {
			new LoginTask(email, password).executeOnExecutor(executor);
		}
	}

	private void showError(String message) {
		errorTv.setText(message);
		errorTv.setVisibility(View.VISIBLE);
	}

	private void setBusy(boolean busy) {
		progressV.setVisibility(busy ? View.VISIBLE : View.GONE);
		loginBtn.setEnabled(!busy);
	}

	private class LoginTask extends AsyncTask<Void, Void, Void> {

		private final String email;
		private final String password;
		private AuthorizationResponse response;
		/**
		 * Set only when the login itself throws. In that case response may still be null, so
		 * onPostExecute must check this field before reading the response.
		 */
		private Exception e;

		LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			errorTv.setVisibility(View.GONE);
			setBusy(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			AccountManager accountManager = AccountManager.get(getApplicationContext());
			try {
				response = StoreAccount.login(accountManager, email, password);
				if (response.getStatusCode() == AuthorizationResponse.STATUS_OK) {
					// A failure to fetch the account info is caught here and reported to
					// AccountModel. It does not turn a successful login into an on-screen error,
					// so the OK branch below still runs.
					try {
						StoreAccount.setAccountInfo(accountManager, StoreAccount.getAccount(email), ManagersFactory
								.getCommunicationManager().getAccountInfo(response.getAccessToken()));
					} catch (Exception infoError) {
						ModelsFactory.getAccountModel().abortSigned(infoError);
					}
				}
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setBusy(false);
			// The early return keeps the switch from reading a null response.
			if (e != null) {
				showError(getString(StringUtils.getErrorMessageId(e)));
				return;
			}
			switch (response.getStatusCode()) {
			case AuthorizationResponse.STATUS_OK:
				ModelsFactory.getAccountModel().successSigned(email);
				Bundle accountResult = new Bundle();
				accountResult.putString(AccountManager.KEY_ACCOUNT_NAME, email);
				accountResult.putString(AccountManager.KEY_ACCOUNT_TYPE, StoreAccount.ACCOUNT_TYPE);
				// Passes the account name and type back to whoever started this screen through
				// addAccount. AccountAuthenticatorActivity delivers that result when the activity
				// finishes.
				setAccountAuthenticatorResult(accountResult);
				setResult(RESULT_OK);
				finish();
				break;
			case AuthorizationResponse.STATUS_WRONG_PASSWORD:
				showError(getString(R.string.store_login_wrong_password));
				break;
			case AuthorizationResponse.STATUS_USER_NOTFOUND:
				showError(getString(R.string.store_login_user_not_found));
				break;
			default:
				showError(getString(R.string.store_login_failed));
				break;
			}
		}
	}
}
