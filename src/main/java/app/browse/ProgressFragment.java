/*
 * Supplies a large indeterminate spinner built in code with no layout file. Inside a FrameLayout
 * it is 160 by 160 pixels and centred; in any other container it keeps default layout parameters.
 */
package app.browse;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class ProgressFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(container.getContext(), null, android.R.attr.progressBarStyleLarge);
        if (container instanceof FrameLayout) {
            // These sizes are raw pixels, not scaled by screen density.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(160, 160);
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
        }
        return progressBar;
    }
}
