/*
 * Shows account and app actions as a five-column grid of icon cards and handles clicks on them.
 * onCreate builds the item list: subscribe first when the user has no valid SVOD and registration
 * is allowed, then disconnect, player, about and live support. setupGrid then wires the presenter,
 * adapter and click listener, copies the list into the adapter and tells the host browse fragment
 * its data is ready. Clicks dispatch on the item id: disconnect clears the token prefs,
 * notifications, recommendation updates and the stored user before opening the login screen, and
 * the others open screens or start a support session. onResume removes any leftover fragment
 * tagged "progress_fragment".
 */
package app.browse;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.AboutActivity;
import com.wellelia.wakanimapp.test.PlayerSettingsActivity;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.database.WelleliaDatabaseHelper;
import app.subscription.IconCardPresenter;
import app.subscription.RegistrationUtils;
import app.settings.SettingsMenuItem;

import java.util.ArrayList;

/**
 * Settings menu shown as a grid of icon cards.
 */
public class SettingsMenuFragment extends BaseBrowseFragment {
    /**
     * Mirrors menuItems; kept in step by refreshMenuItems.
     */
    private ArrayObjectAdapter menuAdapter;
    /**
     * Built once in onCreate; its order is the grid order.
     */
    private ArrayList<SettingsMenuItem> menuItems;
    /**
     * Own instance created in onCreate, used for the user lookup there and for live support; the
     * disconnect branch uses the host activity's client instead.
     */
    private WelleliaWebClient webClient;
    private DialogHelper dialogHelper;
    private WelleliaAndroidApplication app;

    private void setupGrid() {
        // Medium focus zoom; the false argument turns off the focus dimmer.
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
        gridPresenter.setNumberOfColumns(5);
        setGridPresenter(gridPresenter);
        IconCardPresenter cardPresenter = new IconCardPresenter(getActivity());
        menuAdapter = new ArrayObjectAdapter(cardPresenter);
        setAdapter(menuAdapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Clicks on anything but a SettingsMenuItem are ignored.
                if (item instanceof SettingsMenuItem) {
                    final String entryId = ((SettingsMenuItem)item).getId();
                    Activity activity = getActivity();
                    WelleliaActivity wActivity = (WelleliaActivity) activity;
                    if (entryId == "DISCONNECT") {
                        WelleliaDatabaseHelper databaseHelper = wActivity.databaseHelper;
                        WelleliaWebClient webClient = wActivity.webClient;

                        // Without a stored user, disconnect does nothing.
                        User currentUser = databaseHelper.getUserById(webClient.getUserId());
                        if (currentUser == null) {
                            return;
                        }
                        // commit() writes synchronously, so the token prefs are empty before the
                        // login screen starts.
                        SharedPreferences.Editor prefs = activity.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE).edit();
                        prefs.clear();
                        prefs.commit();

                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();

                        // Recommendation updates are stopped the same way MainFragmentTV starts
                        // them: the job on Android O and later, the service before.
                        if (!Flags.FREEZE_RECOMMENDATIONS) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ProvideDataRecommendationsJobService.cancel(activity.getApplicationContext());
                            } else {
                                activity.stopService(new Intent(activity.getApplicationContext(), ProvideDataRecommendationsService.class));
                            }
                        }

                        // wipe user out of the DB
                        databaseHelper.removeUser();
                        Intent intent = new Intent(activity, RegisterLoginActivity.class);
                        startActivity(intent);

                        // Finishing after starting login keeps the user from going back to a
                        // screen with no account behind it.
                        activity.finish();
                    }
                    else if (entryId == "PLAYER") {
                        Intent intent = new Intent(activity, PlayerSettingsActivity.class);
                        startActivity(intent);
                    }
                    else if (entryId == "SUBSCRIBE") {
                        Analytics.logSubscribeButtonClick("navigation_menu");
                        WelleliaActivity.openChoosePlan(getActivity());
                        // Subscribe, live support and unknown ids return early, so only
                        // disconnect, player and about get the fade transition below.
                        return;
                    }
                    else if (entryId == "ABOUT") {
                        Intent intent = new Intent(activity, AboutActivity.class);
                        startActivity(intent);
                    }
                    else if (entryId == "LIVESUPPORT") {
                        DialogHelper.initializeSession(app, getActivity(), webClient);
                        return;
                    }
                    else {
                        return;
                    }
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });
        // Needs menuItems filled and menuAdapter created, so setupGrid runs at the end of
        // onCreate.
        refreshMenuItems();
        // Without a host there is no one to notify, and the call is skipped.
        if (getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    /**
     * Brings the adapter in line with menuItems: drops adapter items beyond the list's length,
     * replaces positions that hold an item, appends the rest, then redraws the whole range.
     */
    protected void refreshMenuItems() {
        if (menuItems.size() < menuAdapter.size()) {
            menuAdapter.removeItems(menuItems.size(), menuAdapter.size());
        }
        int position = 0;
        for (SettingsMenuItem item: menuItems) {
            // With an empty adapter and five list items, every pass takes the add branch and the
            // cards go in at positions 0 to 4.
            if (menuAdapter.size()>0 && position <= menuAdapter.size()-1 && menuAdapter.get(position)!=null) {
                menuAdapter.replace(position, item);
            } else {
                menuAdapter.add(position, item);
            }
            position++;
        }
        // The whole range is notified so replaced cards redraw too.
        menuAdapter.notifyArrayItemRangeChanged(0, menuAdapter.size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.webClient = new WelleliaWebClient(getActivity());
        this.dialogHelper = new DialogHelper(getActivity());
        // The application context is cast to read and pass the app's shared state.
        this.app = (WelleliaAndroidApplication) getActivity().getApplicationContext();

        menuItems = new ArrayList<SettingsMenuItem>();

        // The user comes from the database singleton; null counts as no valid SVOD below.
        User currentUser = WelleliaDatabaseHelper.getInstance(getActivity()).getUserById(webClient.getUserId());

        // Display SUBSCRIBE CTA only if no valid SVOD
        if ((currentUser == null || !currentUser.isAccountValidSVOD()) && RegistrationUtils.isRegistrationAllowed()){
            SettingsMenuItem menuItemUpgrade = new SettingsMenuItem(
                    "SUBSCRIBE", getActivity().getDrawable(R.drawable.ic_star_vecto),
                    getActivity().getString(R.string.sub_plan_cta_no_trial));
            menuItems.add(menuItemUpgrade);
        }

        SettingsMenuItem menuItemDisconnect = new SettingsMenuItem(
                "DISCONNECT", getActivity().getDrawable(R.drawable.ic_account_circle_black),
                getActivity().getString(R.string.menu_deco));
        menuItems.add(menuItemDisconnect);

        SettingsMenuItem menuItemPlayer = new SettingsMenuItem(
                "PLAYER", getActivity().getDrawable(R.drawable.ic_play_circle_filled_black),
                getActivity().getString(R.string.player));
        menuItems.add(menuItemPlayer);

        SettingsMenuItem menuItemAbout = new SettingsMenuItem(
                "ABOUT", getActivity().getDrawable(R.drawable.ic_info_black), getActivity().getString(R.string.menu_prop));
        menuItems.add(menuItemAbout);

        SettingsMenuItem menuItemLiveSupport = new SettingsMenuItem(
                "LIVESUPPORT", getActivity().getDrawable(R.drawable.ic_help_black),
                getActivity().getString(R.string.live_support));
        menuItems.add(menuItemLiveSupport);

        setupGrid();
    }

    @Override
    public void onResume(){
        super.onResume();

        Fragment progressFragment = getFragmentManager().findFragmentByTag("progress_fragment");
        if (progressFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the state has been
            // saved, where a plain commit would throw.
            getFragmentManager().beginTransaction().remove(progressFragment).commitAllowingStateLoss();
        }
    }
}
