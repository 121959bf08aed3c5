/*
 * Hosts the player settings guided steps: the launch intent's extras, possibly null, become the
 * fragment's arguments, and addAsRoot places it as the first step in the window's content view.
 */
package com.wellelia.wakanimapp.test;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import app.browse.PlayerSettingsFragment;
import app.browse.WelleliaHostActivity;

public class PlayerSettingsActivity extends WelleliaHostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayerSettingsFragment fragment = new PlayerSettingsFragment();
        fragment.setArguments(getIntent().getExtras());
        GuidedStepFragment.addAsRoot(this, fragment, android.R.id.content);
    }

}
