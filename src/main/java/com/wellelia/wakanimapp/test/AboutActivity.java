/*
 * Screen that shows AboutFragment as the root guided step filling the content view, and hands it
 * the launching intent's extras as its arguments.
 */
package com.wellelia.wakanimapp.test;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import app.browse.AboutFragment;
import app.browse.WelleliaHostActivity;

public class AboutActivity extends WelleliaHostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AboutFragment fragment = new AboutFragment();
        // Extras may be null, in which case the fragment simply gets null arguments.
        fragment.setArguments(getIntent().getExtras());
        GuidedStepFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
