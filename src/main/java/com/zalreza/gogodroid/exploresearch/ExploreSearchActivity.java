/*
 * Hosts the explore search fragment and picks its theme from the search type passed by the caller.
 * A boolean resource chooses whether that theme uses a toolbar or an action bar, and the toolbar,
 * when used, becomes the support action bar. Back and Up both ask the fragment to set its results
 * before the activity closes.
 */
package com.zalreza.gogodroid.exploresearch;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.app.GogoActivity;

public class ExploreSearchActivity extends GogoActivity {
    private static final String TAG = "ExploreSearchActivity";

    protected void onCreate(Bundle savedInstanceState) {
        CompatibilityHelper.requestActivityTransitions(this);
        boolean bUseToolBar = getResources().getBoolean(R.bool.explore_search_use_toolbar);

        Bundle b = getIntent().getExtras();
        if (b != null) {

            // getInt gives 0 when the type extra is absent. The theme must be set before
            // super.onCreate for it to apply.
            int searchType = b.getInt("type");
            int iTheme;

            if (bUseToolBar) {
                iTheme = GogoUIUtils.getSearchCategoryThemeNoActionBar(searchType);
            } else {
                iTheme = GogoUIUtils.getSearchCategoryTheme(searchType);
            }
            setTheme(iTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.explore_search);

        if (bUseToolBar) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
            // A missing toolbar view is skipped, and any failure from setSupportActionBar is
            // swallowed, leaving the activity without that toolbar.
            if (toolbar != null) {
                try {
                    setSupportActionBar(toolbar);
                } catch (Throwable e) {
                    // Ignored
                }
            }
        }

        // On recreation the fragment manager restores the fragment under the same tag, and Back
        // and Up rely on that tag to find it.
        if (savedInstanceState == null) { // add the fragment (not on rotation)
            ExploreSearchFragment fragExploreSearch = new ExploreSearchFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.explore_search_list_frag, fragExploreSearch, "EXPLORESEARCH");
            ft.commit();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ExploreSearchFragment fragment = (ExploreSearchFragment) getSupportFragmentManager().findFragmentByTag("EXPLORESEARCH");
        // setResults runs before super, so the fragment's result is in place before the activity
        // finishes.
        if (item.getItemId() == android.R.id.home) {
            fragment.setResults();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed () {
        ExploreSearchFragment fragment = (ExploreSearchFragment) getSupportFragmentManager().findFragmentByTag("EXPLORESEARCH");
        fragment.setResults();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Exceptions from the base onDestroy are logged at debug level and not rethrown.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }
}
