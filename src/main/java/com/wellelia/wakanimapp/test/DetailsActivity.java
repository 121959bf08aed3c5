package com.wellelia.wakanimapp.test;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.wellelia.androidtv.R;

public class DetailsActivity extends WelleliaActivity {

    private DetailFragment detailFragment;


    /**
     * Forwards the result of a launched activity to the detail fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (detailFragment != null) {
            detailFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    // When this is the task's root, go back to the main screen instead of leaving the app.
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // The slide-out transition is applied right after finish.
            overridePendingTransition(R.anim.stay, R.anim.right_out);
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.right_out);
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // requestFeature has to run before setContentView adds content, or the framework throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setupBackground();
        setContentView(R.layout.activity_details);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, so adding it again would duplicate it; the restored one is looked up.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            detailFragment = new DetailFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            if (extras != null) {
                // Intent extras, when present, become the fragment's arguments.
                detailFragment.setArguments(extras);
            }
            fragmentTransaction.add(R.id.details_content, detailFragment).commit();
        } else {
            detailFragment = (DetailFragment) getFragmentManager().findFragmentById(R.id.details_content);
        }
    }
}
