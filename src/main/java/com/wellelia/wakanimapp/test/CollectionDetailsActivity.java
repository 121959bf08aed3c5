/*
 * Details screen for a collection. It hosts a ShowDetailsFragment in details_content using the
 * framework android.app fragment manager, not the support one. The activity keeps a reference to
 * that fragment so onActivityResult can hand results to it. The reference is set when the fragment
 * is created, or recovered from the manager after recreation.
 */
package com.wellelia.wakanimapp.test;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.wellelia.androidtv.R;

public class CollectionDetailsActivity extends WelleliaActivity {

    /**
     * Null until onCreate runs; onActivityResult checks for null before forwarding.
     */
    private ShowDetailsFragment detailsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        // That is why this call comes first.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setupBackground();
        setContentView(R.layout.activity_details);
        // After recreation the fragment manager restores the fragment, which is looked up.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            detailsFragment = new ShowDetailsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (extras != null) {
                detailsFragment.setArguments(extras);
            }

            // The framework transaction class is imported to match getFragmentManager; mixing it
            // with the support manager would not compile.
            transaction.add(R.id.details_content, detailsFragment).commit();
        } else {
            detailsFragment = (ShowDetailsFragment) getFragmentManager().findFragmentById(R.id.details_content);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the fragment.
        if (detailsFragment != null) {
            detailsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
