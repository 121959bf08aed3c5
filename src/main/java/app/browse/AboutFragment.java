/*
 * Builds a Leanback guided-step About screen from string resources and opens a read-only text page
 * for the chosen legal or support row. onCreateActions fills the list and onCreateGuidance
 * supplies the header and icon. onGuidedActionClicked maps a row id back to its title and body
 * strings, which InfoFragment.newInstance writes into this fragment's own arguments before the new
 * step is pushed over this one.
 */
package app.browse;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.adjust.sdk.Adjust;
import com.wellelia.androidtv.R;

import java.util.List;

/**
 * About screen. Ids 2 to 5 open an InfoFragment with matching text. Rows 1, 6 and 7 are disabled
 * and only display values.
 */
public class AboutFragment extends LeanbackWizardFragment {

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        // Rows appear in the order they are added, not by id, so id 1 shows fifth, after ids 2 to
        // 5. Clicks are routed by id, so reordering these calls needs no change to the switch.
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(2)
                        .title(getString(R.string.about_tv_useterms))
                        .editable(false)
                        .build());

        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(3)
                        .title(getString(R.string.about_tv_politics))
                        .editable(false)
                        .build());

        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(4)
                        .title(getString(R.string.about_tv_rightowners))
                        .editable(false)
                        .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(5)
                .title(getString(R.string.about_tv_support))
                .editable(false)
                .build());

        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(1)
                        .title(getString(R.string.about_maintainedby))
                        .description(getString(R.string.about_maintainedbyaddress))
                        .multilineDescription(true)
                        .editable(false)
                        .enabled(false)
                        .build());

        // Disabled rows only display a value, and the click switch has no case for ids 1, 6 and 7.
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(6)
                        .title(getString(R.string.versionof))
                        .description("4.1.1")
                        .editable(false)
                        .enabled(false)
                        .build());

        // The ad id is read once, when the list is built, and the row is never updated afterwards.
        // A value that becomes known later shows only the next time this screen is created.
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(7)
                        .title("Ads Id :")
                        .description(Adjust.getAdid())
                        .editable(false)
                        .enabled(false)
                        .build());

    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The breadcrumb is null, so only the title, the description and the layered icon fill the
        // guidance panel.
        return new GuidanceStylist.Guidance(
                getString(R.string.about_editedby),
                getString(R.string.about_editedbyaddress),
                null,
                getActivity().getDrawable(R.drawable.about_icon_layer));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        String title = null;
        String desc = null;

        // Each case pairs a row title with its matching long text. An id outside 2 to 5 leaves
        // both null, so nothing opens.
        switch ((int) action.getId()) {
            case 2:
                title = getString(R.string.about_tv_useterms);
                desc = getString(R.string.about_tv_useterms_desc);
                break;
            case 3:
                title = getString(R.string.about_tv_politics);
                desc = getString(R.string.about_tv_politics_desc);
                break;
            case 4:
                title = getString(R.string.about_tv_rightowners);
                desc = getString(R.string.about_tv_rightowners_desc);
                break;
            case 5:
                title = getString(R.string.about_tv_support);
                desc = getString(R.string.about_tv_support_desc);
                break;
        }

        if (title != null & desc != null) {
            // GuidedStepFragment.add stacks the info step above this one, and its Back row calls
            // onBackPressed to return here.
            GuidedStepFragment fragment = InfoFragment.newInstance(title, desc, this);
            GuidedStepFragment.add(getFragmentManager(), fragment);
        }

    }

}
