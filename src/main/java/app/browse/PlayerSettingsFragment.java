/*
 * Shows one player setting, whether skip buttons appear, as a guided-step row whose description
 * reads Yes or No from SharedPreferences, defaulting to true when the key is absent. Clicking the
 * row opens a ConfirmFragment whose Yes and No callbacks write true or false to that preference.
 * When the confirm step closes, onResume here re-reads the preference and updates the row.
 */
package app.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.wellelia.androidtv.R;

import java.util.List;

import app.settings.PrefKeys;

public class PlayerSettingsFragment extends LeanbackWizardFragment {

    /**
     * Both fields are loaded in onCreate, again in onCreateView and again in onResume, so the row
     * and the confirm step's default follow the latest stored value.
     */
    private SharedPreferences prefs = null;
    private Boolean skipButtonsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is loaded before super.onCreate because GuidedStepFragment builds its actions
        // there, and onCreateActions reads skipButtonsEnabled.
        prefs = getActivity().getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        skipButtonsEnabled = prefs.getBoolean(PrefKeys.SHOW_SKIP_BUTTONS, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(0)
                        .title(getString(R.string.show_player_skip_buttons))
                        .description(getActivity().getString(skipButtonsEnabled ? R.string.yes : R.string.no))
                        .editable(false)
                        .build());
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getActivity().getString(R.string.player),
                null,
                getActivity().getString(R.string.action_settings),
                getActivity().getDrawable(R.drawable.player_settings_icon_layer));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        skipButtonsEnabled = prefs.getBoolean(PrefKeys.SHOW_SKIP_BUTTONS, true);

        return super.onCreateView(layoutInflater, container, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        String title = null;
        String desc = null;
        String breadcrumbs = null;
        // -1 marks that no case matched. Only id 0 exists, so any other id leaves every field
        // unset and opens nothing.
        int drawable = -1;

        switch ((int) action.getId()) {
            case 0:
                title = getString(R.string.player);
                desc = getString(R.string.show_player_skip_buttons);
                breadcrumbs = getString(R.string.action_settings);
                drawable = R.drawable.player_settings_icon_layer;
                break;
        }

        if ((title != null & desc != null) && (breadcrumbs != null && drawable != -1)) {

            ActionCallback confirmAction = new ActionCallback() {
                @Override
                public void run() {
                    // commit writes synchronously, so the value is stored before the confirm step
                    // calls onBackPressed and this fragment's onResume reads it back.
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PrefKeys.SHOW_SKIP_BUTTONS, true);
                        editor.commit();
                    }
                }
            };

            ActionCallback cancelAction = new ActionCallback() {
                @Override
                public void run() {
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PrefKeys.SHOW_SKIP_BUTTONS, false);
                        editor.commit();
                    }
                }
            };

            // defaultYes is the current value, so the confirm step starts on the answer already
            // stored. For example, with skip buttons on, focus starts on Yes, and picking it
            // writes true again.
            GuidedStepFragment fragment = ConfirmFragment.newInstance(title, desc, breadcrumbs, drawable, confirmAction, cancelAction, skipButtonsEnabled, this);
            GuidedStepFragment.add(getFragmentManager(), fragment);

        }

    }

    @Override
    public void onResume() {
        // This runs before super.onResume and assumes the skip-buttons row is still at index 0.
        // notifyActionChanged(0) then redraws that row with the new Yes or No.
        skipButtonsEnabled = prefs.getBoolean(PrefKeys.SHOW_SKIP_BUTTONS, true);
        getActions().get(0).setDescription(getActivity().getString(skipButtonsEnabled ? R.string.yes : R.string.no));
        notifyActionChanged(0);
        super.onResume();
    }

}
