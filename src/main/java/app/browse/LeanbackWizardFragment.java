/*
 * Base class shared by the guided-step screens here. Apart from a pass-through onCreate, it only
 * supplies the wizard theme through onProvideTheme.
 */
package app.browse;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import com.wellelia.androidtv.R;

public class LeanbackWizardFragment extends GuidedStepFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Example_LeanbackWizard;
    }
}
