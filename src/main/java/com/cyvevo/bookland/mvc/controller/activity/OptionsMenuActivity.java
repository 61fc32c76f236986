/*
 * Extends the store base screen with an account menu driven by AccountModel. It listens to the
 * model from onCreate to onDestroy and rebuilds the options menu whenever the login state or the
 * account info changes. While logged out, the menu holds a single Log in action that starts the
 * account manager's add-account flow. While logged in, it holds a spinner: its first two rows show
 * the user name and balance, and its last two rows open My books or log out.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.mvc.controller.adapter.ActionBarOverflowSpinnerAdapter;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the account menu to the action bar: "Log in" while logged out; once logged in, an overflow
 * spinner with the user name, the balance, "My books" and "Log out".
 */
public class OptionsMenuActivity extends BaseActivity implements AccountModel.AccountStateListener {

    /**
     * Ids of the two menu items; only one of them is added at a time, depending on the login
     * state.
     */
    private static final int MENU_LOG_IN = 1;
    private static final int MENU_ACCOUNT = 2;
    /**
     * Row indexes in the list getAccountItems builds: 0 is the name, 1 the balance, 2 My books and
     * 3 Log out. Reordering that list means changing these.
     */
    private static final int POSITION_MY_BOOKS = 2;
    private static final int POSITION_LOG_OUT = 3;

    private AccountModel accountModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountModel = ModelsFactory.getAccountModel();
        // Removed again in onDestroy, so the model does not keep calling a finished activity.
        accountModel.addAccountModelListener(this);
    }

    @Override
    protected void onDestroy() {
        accountModel.removeAccountModelListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (accountModel.isLogged()) {
            // The spinner uses the action bar's themed context, so its rows are styled for the
            // action bar rather than the window.
            Spinner accountSpinner = new Spinner(getSupportActionBar().getThemedContext());
            accountSpinner.setAdapter(new ActionBarOverflowSpinnerAdapter(this, getAccountItems()));
            accountSpinner.setOnItemSelectedListener(accountItemSelectedListener);
            // The spinner becomes the item's action view, so picks arrive through
            // accountItemSelectedListener and not through onOptionsItemSelected.
            menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, R.string.bookland_label).setActionView(accountSpinner)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, MENU_LOG_IN, Menu.NONE, R.string.menu_log_in).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_LOG_IN) {
            // Starts the account manager's flow for adding a store account; once the model reports
            // the new state, onLogStateChanged rebuilds the menu.
            StoreAccount.addNewAccount(AccountManager.get(this), this, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The user name and the balance come first; the drop-down shows them as a header.
     */
    private List<String> getAccountItems() {
        List<String> items = new ArrayList<String>();
        AccountInfo info = accountModel.getAccountInfo();
        // Falls back to the account email when there is no account info or its user name is empty,
        // for example before the account info has loaded.
        items.add(info != null && !StringUtils.isEmptyOrNull(info.getUsername()) ? info.getUsername() : accountModel.getEmail());
        // An empty string keeps the balance row in place, so the action rows stay at positions 2
        // and 3.
        items.add(info != null && info.getBalance() != null ? StringUtils.getMoneyString(info.getBalance()) : "");
        items.add(getString(R.string.menu_my_books));
        items.add(getString(R.string.menu_log_out));
        return items;
    }

    /**
     * The header rows do nothing, and the spinner goes back to the first row after an action, so
     * the same action can be picked again.
     */
    private AdapterView.OnItemSelectedListener accountItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == POSITION_MY_BOOKS) {
                startActivity(new Intent(OptionsMenuActivity.this, OwnedBooksActivity.class));
            } else if (position == POSITION_LOG_OUT) {
                accountModel.logOut();
            }
            // setSelection(0) calls this listener again with position 0, which does nothing, so
            // there is no loop; the spinner's first selection at layout time is also ignored.
            if (position != 0) {
                parent.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onLogStateChanged(boolean isLoged) {
        // Invalidating makes the framework call onCreateOptionsMenu again, which switches between
        // Log in and the spinner.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAccountInfoUpdated(AccountInfo accountInfo) {
        // The spinner's rows are read only when the menu is built, so a rebuild is the only way
        // new name or balance text appears.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAccountCurrencyChanged() {
    }
}
