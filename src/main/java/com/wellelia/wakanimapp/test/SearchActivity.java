/*
 * Search screen around a SearchFragment taken from its layout. D-pad left or down with no results
 * moves focus to the search bar, and a new intent either opens a fresh search screen when results
 * are shown or restarts recognition.
 */
package com.wellelia.wakanimapp.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.wellelia.androidtv.R;

public class SearchActivity extends WelleliaActivity {
    private SearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupBackground();

        // Inflate the layout for this activity
        setContentView(R.layout.search);
        // Looked up through the platform fragment manager; if the layout has no such fragment, the
        // key and intent handlers do nothing.
        searchFragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (searchFragment != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!searchFragment.hasResults()) {
                    // Without results, move focus to the search bar
                    searchFragment.focusSearchBar();
                }
            }
        }
        // The key still reaches super, so default handling runs after any focus change.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (searchFragment != null) {
            if (searchFragment.hasResults()) {
                // Open a fresh search screen
                Intent newSearch = new Intent(this, SearchActivity.class);
                startActivity(newSearch);
            } else {
                searchFragment.startRecognition();
            }
        }
    }

}
