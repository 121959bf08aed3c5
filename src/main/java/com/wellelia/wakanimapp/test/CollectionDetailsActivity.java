package com.wellelia.wakanimapp.test;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.wellelia.androidtv.R;

public class CollectionDetailsActivity extends WelleliaActivity {

    private ShowDetailsFragment detailsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setupBackground();
        setContentView(R.layout.activity_details);
        // detailsFragment is only assigned here, so after recreation it stays null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            detailsFragment = new ShowDetailsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (extras != null) {
                detailsFragment.setArguments(extras);
            }

            transaction.add(R.id.details_content, detailsFragment).commit();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the fragment. Nothing is forwarded while the field is null after
        // recreation.
        if (detailsFragment != null) {
            detailsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
