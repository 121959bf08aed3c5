package app.browse;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.wellelia.androidtv.R;

import java.util.List;

/**
 * Yes/No step that runs one of two callbacks and then closes itself.
 */
public class ConfirmFragment extends LeanbackWizardFragment {

    private ActionCallback positiveAction = null;
    private ActionCallback negativeAction = null;
    private boolean defaultYes = false;

    /**
     * drawableInt is unboxed by putInt, so it must not be null.
     */
    public static ConfirmFragment newInstance(String title, String desc, String breadcrumbs, Integer drawableInt, ActionCallback positive, ActionCallback negative, boolean defaultYes, LeanbackWizardFragment parentFragment) {

        ConfirmFragment fragment = new ConfirmFragment();

        // The Bundle is shared with the parent in the same way as in InfoFragment, so the keys
        // land in the parent's arguments too. A parent started without extras has none.
        Bundle args = parentFragment.getArguments() != null ? parentFragment.getArguments() : new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        args.putString("breadcrumbs", breadcrumbs);
        args.putInt("drawableInt", drawableInt);
        fragment.setArguments(args);

        // The callbacks are held only in fields and are set only here. The instance is retained,
        // so they outlive a configuration change; after a process restore they are null.
        fragment.setRetainInstance(true);
        fragment.positiveAction = positive;
        fragment.negativeAction = negative;
        fragment.defaultYes = defaultYes;

        return fragment;

    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(0)
                        .title(getString(R.string.yes))
                        .editable(false)
                        .build());

        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(1)
                        .title(getString(R.string.no))
                        .editable(false)
                        .build());
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getArguments().getString("title"),
                getArguments().getString("desc"),
                getArguments().getString("breadcrumbs"),
                getActivity().getDrawable(getArguments().getInt("drawableInt")));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // Id 0 is Yes and id 1 is No, matching onCreateActions. Callbacks lost to a process restore
        // are skipped, so the step closes and the parent shows the value still stored.
        switch ((int)action.getId()) {
            case 0:
                if (positiveAction != null) positiveAction.run();
                break;
            case 1:
                if (negativeAction != null) negativeAction.run();
                break;
        }

        // The step closes whichever button was chosen.
        getActivity().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after super.onResume so the list exists. defaultYes preselects Yes (position 0),
        // otherwise No (position 1).
        if (!getActions().isEmpty()) {
            setSelectedActionPosition(defaultYes ? 0 : 1);
        }

    }
}
