/*
 * Shows one item's details by hosting BookDetailsFragment under an action bar whose custom view
 * holds a back arrow and the item title. Callers launch the screen through the static start
 * methods, which put the item id, the title and an optional content language into the Intent.
 * onCreate reads these back, shows the title and passes the id and language on to the fragment.
 * Back navigation comes from the custom icon and from the home menu item, and both go through
 * onBackPressed.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.fragment.BookDetailsFragment;

public class BookDetailsActivity extends OptionsMenuActivity {
    /**
     * Extra keys are prefixed with the class's simple name, which gives, for example,
     * "BookDetailsActivity.item_id".
     */
    private static final String ITEM_ID_KEY = BookDetailsActivity.class.getSimpleName() + ".item_id";
    private static final String ITEM_TITLE_KEY = BookDetailsActivity.class.getSimpleName() + ".item_title";
    /**
     * Only the four-argument start puts this extra. Without it, onCreate creates the fragment with
     * the id alone.
     */
    public static final String LANGUAGE_KEY = BookDetailsActivity.class.getSimpleName() + ".contentLanguage";
    
    public static void start(Activity activity, String itemTitle, String itemId) {
        activity.startActivity(getStartIntent(activity, itemTitle, itemId));
    }
    
    public static void start(Activity activity, String itemTitle, String itemId, String contentLanguage) {
        Intent startIntent = getStartIntent(activity, itemTitle, itemId);
        startIntent.putExtra(LANGUAGE_KEY, contentLanguage);
        activity.startActivity(startIntent);
    }
    
    private static Intent getStartIntent(Activity activity, String itemTitle, String itemId) {
        Intent startIntent = new Intent(activity, BookDetailsActivity.class);
        startIntent.putExtra(ITEM_ID_KEY, itemId);
        startIntent.putExtra(ITEM_TITLE_KEY, itemTitle);
        return startIntent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);

        // The extras bundle must exist, which holds when the activity is launched through start.
        // The language read returns null when that extra was not added.
        Bundle extras = getIntent().getExtras();
        String itemTitle = extras.getString(ITEM_TITLE_KEY);
        String itemId = extras.getString(ITEM_ID_KEY);
        String contentLanguage = getIntent().getExtras().getString(LANGUAGE_KEY);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM replaces the whole option set, so the
        // custom view is the only thing shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        // The icon inside the custom view works as the back button.
        findViewById(R.id.actionbar_app_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BookDetailsActivity.this.onBackPressed();
            }
        });

        // Set actionbar title
        ((TextView) findViewById(R.id.actionbar_title)).setText(itemTitle);


        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment bookDetailsFragment = fragmentManager.findFragmentById(R.id.fl_book_details);

        // After a configuration change the fragment manager restores the existing fragment into
        // fl_book_details, so a new one is added only on first creation. Adding it every time
        // would stack a second copy.
        if (bookDetailsFragment == null) {
            if (contentLanguage != null) {
                bookDetailsFragment = BookDetailsFragment.newInstance(itemId, contentLanguage);
            } else {
                bookDetailsFragment = BookDetailsFragment.newInstance(itemId);
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fl_book_details, bookDetailsFragment);
            ft.commit();                
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent class handles each item first; home is handled here only when the parent did
        // not consume it.
        boolean consumed = super.onOptionsItemSelected(item);
        
        if (!consumed) {
            switch (item.getItemId()) {
            case android.R.id.home:
                consumed = true;
                onBackPressed();
                break;
            default:        
                break;
            }
        }
        return consumed;
    }
}
