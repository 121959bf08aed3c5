/*
 * Screen for a genre catalogue. It sets the background and layout, then on first creation adds a
 * GenreCatalogueFragment to the details_content container, with the intent extras as its
 * arguments.
 */
package com.wellelia.wakanimapp.test;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.wellelia.androidtv.R;

import app.browse.GenreCatalogueFragment;

/**
 * Activity showing the catalog of a genre.
 */
public class CatalogGenreActivity extends WelleliaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBackground();
        setContentView(R.layout.activity_catalog_genre);
        // Only on first creation: after recreation the support fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            GenreCatalogueFragment genreFragment = new GenreCatalogueFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // With no extras the fragment is added without arguments.
            if (extras != null) {
                genreFragment.setArguments(extras);
            }

            transaction.add(R.id.details_content, genreFragment).commit();
        }
    }
}
