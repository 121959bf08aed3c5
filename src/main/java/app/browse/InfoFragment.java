/*
 * Shows one read-only text page as a guided step with a single Back row that closes it.
 * newInstance puts the title and body into the parent step's argument Bundle and hands that same
 * Bundle to the new step. onCreateGuidance then reads them back from there, and the keys also
 * remain on the parent.
 */
package app.browse;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.wellelia.androidtv.R;

import java.util.List;

public class InfoFragment extends LeanbackWizardFragment {

    public static GuidedStepFragment newInstance(String title, String desc, LeanbackWizardFragment parentFragment) {

        GuidedStepFragment fragment = new InfoFragment();

        Bundle args = parentFragment.getArguments();
        args.putString("title", title);
        args.putString("desc", desc);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(1)
                        .title(getString(R.string.back))
                        .editable(false)
                        .build());
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getArguments().getString("title"),
                getArguments().getString("desc"),
                getString(R.string.menu_prop),
                null);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The only row is Back, so its id isn't checked, and onBackPressed pops this step off the
        // stack.
        getActivity().onBackPressed();
    }
}
