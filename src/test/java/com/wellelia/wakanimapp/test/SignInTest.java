/*
 * Drives sign-in, registration, the quick-connect PIN, token refresh and stored-user rules in
 * Robolectric against the server the tests run on. loginForm opens the form from the intro screen
 * and submit fills it and sends it, so logins reach the server through the real views. started
 * peeks at the next started activity to see where the app went. Network answers are awaited with
 * idleUntil.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.GsonBuilder;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.remoteconfig.data.BannerAlertConfig;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.browse.ChoosePlanFragment;
import app.browse.WelleliaHostActivity;
import app.database.WelleliaDatabaseHelper;
import crypto.TokenCrypto;
import app.browse.MainFragmentTV;
import testsupport.AppTestBase;

public class SignInTest extends AppTestBase {

    /**
     * Peeks without consuming, so it can be polled repeatedly in idleUntil.
     */
    private static boolean started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null && screen.getName().equals(intent.getComponent().getClassName());
    }

    /** The login form, opened from the intro's Login button. */
    private static LoginRegisterFormFragment loginForm(RegisterLoginActivity activity) {
        // Clicking Login puts the form in place of the intro, and idling the looper commits that
        // fragment transaction before the lookup.
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginRegisterFormFragment) activity.getSupportFragmentManager().findFragmentById(androidx.leanback.R.id.content_frame);
    }

    private static RegisterLoginActivity submitLogin(String user, String password) {
        RegisterLoginActivity activity = Robolectric.buildActivity(RegisterLoginActivity.class).setup().get();
        // The returned form is not needed here, because submit finds the fields through the
        // activity.
        loginForm(activity);
        return submit(activity, user, password);
    }

    private static RegisterLoginActivity submit(RegisterLoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.et_user)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    @Test
    public void splashSendsSignedOutUserToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With nobody signed in, the splash screen starts the login screen.
        assertTrue(idleUntil(() -> started(splash, RegisterLoginActivity.class), 5000));
    }

    @Test
    public void loginTypedInTheFormReachesHome() {
        RegisterLoginActivity activity = submitLogin("subscriber@example.com", "password1");
        // Home starts only after the server accepts the credentials.
        assertTrue(idleUntil(() -> started(activity, MainActivity.class), 20000));
    }

    @Test
    public void backOnTheIntroOfALoadHomeOnExitStartLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterLoginActivity.class).putExtra("loadHomeOnExit", true);
        RegisterLoginActivity activity = Robolectric.buildActivity(RegisterLoginActivity.class, intent).setup().get();
        // With loadHomeOnExit set, back on the intro finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginFormRestoredAfterRecreationSignsIn() {
        ActivityController<RegisterLoginActivity> screen = Robolectric.buildActivity(RegisterLoginActivity.class).setup();
        loginForm(screen.get());
        // recreate() replaces the activity, so the new instance is used from here on.
        RegisterLoginActivity activity = screen.recreate().get();
        // The recreated activity shows the intro again; back returns to the restored form.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        submit(activity, "subscriber@example.com", "password1");
        assertTrue(idleUntil(() -> started(activity, MainActivity.class), 20000));
    }

    @Test
    public void homeKeepsItsMenuWhenRecreated() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // After recreation, page_list_fragment still holds a MainFragmentTV.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.page_list_fragment) instanceof MainFragmentTV);
    }

    @Test
    public void bannerWithoutTheDevicesLanguageIsNotShown() {
        // Parsed as AppRemoteConfig parses its alert_banner value.
        BannerAlertConfig banner = new GsonBuilder().create().fromJson("{\"enabled\":true,\"bannerMessage\":{\"en\":\"Maintenance tonight\"}}", BannerAlertConfig.class);
        // The message is shown only for a language it has text for: English has some, French has
        // none.
        assertTrue(banner.getBannerMessage().shouldDisplayMessage(Locale.ENGLISH));
        assertFalse(banner.getBannerMessage().shouldDisplayMessage(Locale.FRENCH));
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        RegisterLoginActivity activity = submitLogin("subscriber@example.com", "wrong-password");
        TextView error = activity.findViewById(R.id.tv_error_password);
        String failed = activity.getString(R.string.error_login_fail);
        // The error text appears only after the server refuses the login, so the test waits for
        // it; home is never started.
        assertTrue(idleUntil(() -> failed.contentEquals(error.getText()), 10000));
        assertFalse(started(activity, MainActivity.class));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        RegisterLoginActivity activity = submitLogin("subscriber@example.com", "");
        TextView error = activity.findViewById(R.id.tv_error_password);
        assertEquals(activity.getString(R.string.error_password_empty), error.getText().toString());
        // No progress dialog means the form stopped before sending any request.
        assertNull(((LoginRegisterFormFragment) activity.getSupportFragmentManager()
                .findFragmentById(androidx.leanback.R.id.content_frame)).progressDialog);
    }

    @Test
    public void registeringSignsTheNewUserInAndOpensThePlans() {
        RegisterLoginActivity activity = Robolectric.buildActivity(RegisterLoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A user the server does not know yet registers through the same form fields.
        submit(activity, "newcomer@example.com", "secret-42");
        // Registering signs the new user in and ends on the plan choice.
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(androidx.leanback.R.id.content_frame) instanceof ChoosePlanFragment, 20000));
    }

    @Test
    public void pinSignsInOnceTheSiteActivatesIt() throws Exception {
        RegisterLoginActivity activity = Robolectric.buildActivity(RegisterLoginActivity.class).setup().get();
        LoginRegisterFormFragment form = loginForm(activity);
        activity.findViewById(R.id.btn_quick_connect).performClick();
        // The code comes from the server, so the view starts out empty.
        TextView code = form.quickConnectDialog.findViewById(R.id.tv_alert_qc_code);
        assertTrue(idleUntil(() -> code.getText().length() > 0, 10000));

        // The user types the shown code on the web site.
        HttpsURLConnection site = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getPort() + "/stub/activatepin").openConnection();
        site.setRequestMethod("POST");
        site.setDoOutput(true);
        // The form body pairs the shown code with the subscriber's name, with @ percent-encoded as
        // %40.
        site.getOutputStream().write(("code=" + code.getText() + "&username=subscriber%40example.com").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, site.getResponseCode());

        // Waits up to 30 s for the form to see the activation and open home.
        assertTrue(idleUntil(() -> started(activity, MainActivity.class), 30000));
    }

    @Test
    public void tokenExpiredOnTheServerIsRefreshedAndTheStatusCheckRetried() {
        Context app = RuntimeEnvironment.getApplication();
        boolean[] signedIn = {false};
        WelleliaWebClient client = new WelleliaWebClient(app);
        // Signs in through the client directly, without the form.
        client.loginWithPassword("subscriber@example.com", "password1", (status, message, body) -> signedIn[0] = status == WelleliaWebClient.ResponseStatus.OK);
        assertTrue(idleUntil(() -> signedIn[0], 10000));
        // A token the server does not know, as it forgets one once it has expired.
        String expired = new TokenCrypto(app).encrypt(app, "e30.e30.expired".getBytes(StandardCharsets.UTF_8));
        SharedPreferences tokens = app.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
        // commit() writes at once, so the screen created next reads the expired token.
        tokens.edit().putString("authToken_v3", expired).commit();

        // Resuming checks the account: the user fetch gets a 401, the token is refreshed, and the
        // retried fetch stores the user with the new token.
        WelleliaHostActivity screen = Robolectric.buildActivity(WelleliaHostActivity.class).setup().get();
        assertTrue(idleUntil(() -> {
            User user = WelleliaDatabaseHelper.getInstance(app).getUserById(client.getUserId());
            String stored = tokens.getString("authToken_v3", null);
            // Passes only once the user is stored and the stored token has changed and equals that
            // user's access token.
            return user != null && !expired.equals(stored) && stored.equals(user.getAccessToken());
        }, 10000));
        // The screen is still open after the refresh.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void storedUserIsUpdatedWhateverTheCaseOfItsId() {
        Context app = RuntimeEnvironment.getApplication();
        WelleliaWebClient client = logIn("subscriber@example.com", "password1");
        WelleliaDatabaseHelper db = WelleliaDatabaseHelper.getInstance(app);
        User user = db.getUserById(client.getUserId());
        // Upper-casing the id makes it differ from the stored one in case only.
        user.setUserId(client.getUserId().toUpperCase());
        user.setDisplayName("Renamed");
        // addUser has to update the existing user instead of adding a second one.
        db.addUser(user);
        // A lookup by the original id sees the new name.
        assertEquals("Renamed", db.getUserById(client.getUserId()).getDisplayName());
    }
}
