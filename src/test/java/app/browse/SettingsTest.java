/*
 * Exercises the settings grid and the screens its cards lead to under Robolectric. Most tests log
 * in an account, host the grid in a bare host activity and click a card by its item id. They then
 * inspect the intent started, the dialog shown, the stored preferences, the database row and the
 * scheduled jobs. Clicks run synchronously and the main looper is idled after each one, so intents
 * and dialogs can be read at once; only server round trips are awaited with idleUntil. Two tests
 * recreate an activity mid-flow to check that a guided step and the plan cards survive a rotation.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.test.AboutActivity;
import com.wellelia.wakanimapp.test.PlayerSettingsActivity;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.WelleliaDatabaseHelper;
import app.settings.PrefKeys;
import app.settings.SettingsMenuItem;
import testsupport.AppTestBase;

/**
 * The settings grid and the screens its cards open: about, player settings, live support,
 * logout, and the plan chooser with its purchase.
 */
public class SettingsTest extends AppTestBase {

    /** The settings grid in a screen of its own, as the main menu's settings page shows it. */
    private static WelleliaHostActivity settings() {
        // setupActivity creates and resumes the host; commitNow adds the fragment synchronously so
        // its views exist before the looper is idled to let the grid bind its cards.
        WelleliaHostActivity screen = Robolectric.setupActivity(WelleliaHostActivity.class);
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsMenuFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Clicks the card of the entry with this id, as the D-pad centre key does. */
    private static void click(WelleliaHostActivity screen, String id) {
        VerticalGridView grid = screen.findViewById(androidx.leanback.R.id.browse_grid);
        // Only cards already laid out as grid children are searched, so an entry scrolled out of
        // view is reported as missing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ItemBridgeAdapter.ViewHolder card = (ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
            // Cards are matched by their item id, not by visible text.
            if (id.equals(((SettingsMenuItem) card.getItem()).getId())) {
                card.getViewHolder().view.performClick();
                // Idling lets work posted by the click run before the caller checks started
                // intents or dialogs.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no card " + id);
    }

    private static Intent next(WelleliaHostActivity screen) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one;
        // null means nothing was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachCardOpensItsScreen() {
        logIn("free@example.com", "password2");
        WelleliaHostActivity screen = settings();

        // Started intents are consumed in click order, so each check reads the intent its own
        // click produced.
        click(screen, "PLAYER");
        assertEquals(PlayerSettingsActivity.class.getName(), next(screen).getComponent().getClassName());
        click(screen, "SUBSCRIBE");
        Intent plans = next(screen);
        assertEquals(RegisterLoginActivity.class.getName(), plans.getComponent().getClassName());
        // The subscribe card opens the registration screen only for choosing a plan, marked by
        // this extra.
        assertTrue(plans.getBooleanExtra("isChoosePlanOnly", false));
        click(screen, "ABOUT");
        Intent about = next(screen);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Started from the grid without extras: each text row, support included, opens its page.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        GuidedStepFragment aboutStep = GuidedStepFragment.getCurrentGuidedStepFragment(aboutScreen.getFragmentManager());
        // Rows with ids 2 to 5 each open an InfoFragment titled like the row; clicking its first
        // action goes back before the next row is tried.
        for (long row = 2; row <= 5; row++) {
            aboutStep.onGuidedActionClicked(aboutStep.findActionById(row));
            // Framework fragment transactions are queued, so they are executed here before the
            // current guided step is read.
            aboutScreen.getFragmentManager().executePendingTransactions();
            GuidedStepFragment info = GuidedStepFragment.getCurrentGuidedStepFragment(aboutScreen.getFragmentManager());
            assertTrue(info instanceof InfoFragment);
            assertEquals(aboutStep.findActionById(row).getTitle().toString(), info.getGuidanceStylist().getTitleView().getText().toString());
            info.onGuidedActionClicked(info.getActions().get(0));
            aboutScreen.getFragmentManager().executePendingTransactions();
        }
    }

    @Test
    public void liveSupportShowsTheServersToken() {
        logIn("subscriber@example.com", "password1");
        WelleliaHostActivity screen = settings();
        click(screen, "LIVESUPPORT");

        WelleliaAndroidApplication app = (WelleliaAndroidApplication) RuntimeEnvironment.getApplication();
        // Support becomes active only after a server answer, so the flag is polled before the
        // dialog is read.
        assertTrue(idleUntil(app::isLiveSupportActive, 10000));
        // The token must begin with the test server's prefix, and the dialog message must contain
        // the whole token.
        assertTrue(app.getLiveSupportToken().startsWith("dbg"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getLiveSupportToken()));
    }

    @Test
    public void logoutReturnsToLoginWithTokensCleared() {
        WelleliaWebClient client = logIn("subscriber@example.com", "password1");
        // Read before logout, because the user row is looked up by this id afterwards.
        String userId = client.getUserId();
        Context app = RuntimeEnvironment.getApplication();
        // A job is scheduled first so that the empty pending-jobs check shows logout cancelled it.
        ProvideDataRecommendationsJobService.schedule(app);
        WelleliaHostActivity screen = settings();
        click(screen, "DISCONNECT");

        assertEquals(RegisterLoginActivity.class.getName(), next(screen).getComponent().getClassName());
        // Logout also finishes the settings screen; afterwards there are no stored tokens, no user
        // row, no pending jobs, and a fresh client reports signed out.
        assertTrue(screen.isFinishing());
        assertTrue(app.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(WelleliaDatabaseHelper.getInstance(app).getUserById(userId));
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertFalse(new WelleliaWebClient(app).isLoggedIn());
    }

    @Test
    public void subscriptionPlanEndsUnpaidWithItsDialog() {
        logIn("free@example.com", "password2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterLoginActivity.class).putExtra("isChoosePlanOnly", true);
        RegisterLoginActivity screen = Robolectric.buildActivity(RegisterLoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Clicks the inner card view of the first plan card, not its container.
        screen.findViewById(R.id.fl_tablet_card_1).findViewById(R.id.cardView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No store on this machine: billing answers unavailable, nothing is bought.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.google_billing_unavailable_message), shadowOf(dialog).getMessage().toString());
        // Nothing is started and the account stays without a valid subscription after the dialog.
        assertNull(shadowOf(screen).getNextStartedActivity());
        WelleliaWebClient client = new WelleliaWebClient(screen);
        assertFalse(WelleliaDatabaseHelper.getInstance(screen).getUserById(client.getUserId()).isAccountValidSVOD());
    }

    @Test
    public void skipButtonsChoiceIsStoredAfterARotation() {
        ActivityController<PlayerSettingsActivity> controller = Robolectric.buildActivity(PlayerSettingsActivity.class).setup();
        GuidedStepFragment player = GuidedStepFragment.getCurrentGuidedStepFragment(controller.get().getFragmentManager());
        // Action 0 opens the confirm step; pending transactions run so it is on the back stack
        // before the rotation.
        player.onGuidedActionClicked(player.findActionById(0));
        controller.get().getFragmentManager().executePendingTransactions();

        // recreate destroys and rebuilds the activity, which must restore the confirm step from
        // its saved state.
        controller.recreate();
        GuidedStepFragment confirm = GuidedStepFragment.getCurrentGuidedStepFragment(controller.get().getFragmentManager());
        assertTrue(confirm instanceof ConfirmFragment);
        confirm.onGuidedActionClicked(confirm.findActionById(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true passed to getBoolean means a missing key fails the check as well as
        // a stored true.
        assertFalse(controller.get().getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PrefKeys.SHOW_SKIP_BUTTONS, true));
    }

    @Test
    public void planCardsOfARegistrationComeBackOnceAfterARotation() {
        ActivityController<RegisterLoginActivity> controller = Robolectric.buildActivity(RegisterLoginActivity.class).setup();
        controller.get().findViewById(R.id.btn_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) controller.get().findViewById(R.id.et_user)).setText("rotating@example.com");
        ((EditText) controller.get().findViewById(R.id.et_password)).setText("secret-42");
        controller.get().findViewById(R.id.btn_submit).performClick();
        // The plan cards appear only after the server accepts the registration, hence the long
        // wait.
        assertTrue(idleUntil(() -> controller.get().findViewById(R.id.fl_tablet_card_1) != null, 20000));

        // The rotation brings the intro back on top; going back shows the plans' view again.
        controller.recreate();
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        for (int card : new int[] {R.id.fl_tablet_card_1, R.id.fl_tablet_card_2}) {
            // Each card container must hold exactly one child; cards added again after the
            // rotation would give two.
            assertEquals(1, ((ViewGroup) controller.get().findViewById(card)).getChildCount());
        }
    }
}
