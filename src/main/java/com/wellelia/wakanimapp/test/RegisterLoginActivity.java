/*
 * Hosts login and registration, opening on either a plan chooser or an intro fragment and swapping
 * login or register forms into the same content frame. onCreate reads intent extras, may show a
 * toast, starts a support-configuration request whose reply sets the background image and the
 * shared configuration, and wires two buttons that only show toasts. Every fragment change goes on
 * the back stack, and onBackPressed chooses between refreshing plans, popping, or finishing. The
 * stopped flag tracks whether onStop ran since the last onResume.
 */
package com.wellelia.wakanimapp.test;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.SupportConfiguration;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.browse.ChoosePlanFragment;
import app.browse.IntroFragment;
import app.dialogs.DialogHelper;
import app.helpers.BaseContextHelper;

public class RegisterLoginActivity extends FragmentActivity {

    public WelleliaWebClient webClient;

    public final DialogHelper displayHelper = new DialogHelper(this);
    public Typeface regularTypeface;
    /**
     * Both come from launch extras in onCreate and decide whether the back key refreshes the plan
     * chooser instead of leaving it.
     */
    private boolean isChoosePlanOnly = false;
    private boolean loadHomeOnExit = false;

    private Button confidButton;
    private Button helpButton;

    /**
     * Runs when the support configuration request replies; any status other than OK leaves the
     * background untouched.
     */
    private void loadBackgroundImage(ImageView backgroundImage, WelleliaWebClient.ResponseStatus status, String message, String response) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            int screenWidth = displayHelper.getScreenWidth();
            int screenHeight = displayHelper.getScreenHeight();
            int cutPct = 0;
            // With cutPct at 0 the cut is 0 for any height, e.g. 1080 * 0 / 100 = 0, and that
            // value fills the last slot of the URL.
            int cutPosition = (int) (screenHeight * (double) cutPct/100);

            Gson gson = new GsonBuilder().create();
            SupportConfiguration configuration = gson.fromJson(response, SupportConfiguration.class);
            // Gson gives null for an empty body; that, or an activity already closing, ends here
            // before the shared configuration is replaced.
            if ((configuration == null) || this.isFinishing()) {
                return;
            }
            // Static, so the latest configuration is visible to other code through the class, not
            // only to this activity.
            WelleliaWebClient.supportConfiguration = configuration;
            // The host can be overridden by the wellelia.image.host system property; the five %s
            // slots take website id, country, width, height and cut, so a 1920 by 1080 screen
            // yields a 1920x1080 segment.
            String configURL = "https://" + System.getProperty("wellelia.image.host", "wakacdnimage.azureedge.net") + "/CatalogueImage/mostpopulartitles/%s/%s/%sx%s/%s?s=2";
            String imageUrl = String.format(configURL, configuration.websiteId.toLowerCase(), configuration.country.toLowerCase(), screenWidth, screenHeight, cutPosition);

            if (!this.isFinishing()) {
                Glide.with(this).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(backgroundImage);

            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Starts false and is changed only by onResume and onStop, so it is true between a stop and
     * the next resume.
     */
    private boolean stopped = false;

    public boolean isStopped() {
        return stopped;
    }

    public void showLogin() {
        showAuthFragment(LoginRegisterFormFragment.FormMode.LOGIN);
    }

    public void showAuthFragment(LoginRegisterFormFragment.FormMode type) {
        LoginRegisterFormFragment fragment = new LoginRegisterFormFragment();
        Bundle args = new Bundle();
        // The type travels as its ordinal, so reordering FormMode constants changes which view
        // the fragment shows.
        args.putInt("view_type", type.ordinal());
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations: forms slide in from the right and slide
        // back out to the right when popped.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(androidx.leanback.R.id.content_frame, fragment);
        // Each form is a back-stack entry, so back returns to whatever fragment was shown before
        // it.
        fragmentTransaction.addToBackStack(LoginRegisterFormFragment.class.getName());
        fragmentTransaction.commit();
    }

    public void showRegister() {
        showAuthFragment(LoginRegisterFormFragment.FormMode.REGISTER);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(androidx.leanback.R.id.content_frame);

        // While the plan chooser shows, back is consumed to refresh plans unless the screen was
        // opened for plan choice only without loadHomeOnExit.
        if (f instanceof ChoosePlanFragment && (loadHomeOnExit || !isChoosePlanOnly)) {
            ((ChoosePlanFragment)f).refreshPlans(loadHomeOnExit);
            return;
        }

        // The first fragment from onCreate is itself a back-stack entry, so a count of 1 means
        // only it is left; finishing then avoids popping to an empty frame.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Made before super.onCreate, as a form fragment restored during it takes this client in
        // its own onCreate.
        webClient = new WelleliaWebClient(this);

        super.onCreate(savedInstanceState);

        Typeface.createFromAsset(this.getAssets(), "fonts/geomanist-medium-webfont.ttf");
        regularTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/geomanist-regular-webfont.ttf");

        setContentView(R.layout.activity_register_login);

        Intent intent = getIntent();
        isChoosePlanOnly = intent.getBooleanExtra("isChoosePlanOnly", false);
        loadHomeOnExit = intent.getBooleanExtra("loadHomeOnExit", false);
        Bundle activityBundleOnLogin = intent.getBundleExtra("activity_bundle_on_login");
        // Class.cast lets a missing extra through as null but throws if the extra holds something
        // other than a Class.
        Class activityClassOnLogin = Class.class.cast(intent.getSerializableExtra("activity_class_on_login"));
        String errorMessage = intent.getStringExtra("message_error");
        String toastMessage = intent.getStringExtra("message_account_invalid");
        // A non-empty error message takes precedence over the account-invalid message.
        if (errorMessage != null && !errorMessage.equals("")) {
            toastMessage = errorMessage;
        }
        if (!isFinishing() && toastMessage != null && !toastMessage.equals("")) {
            Toast toast = Toast.makeText(RegisterLoginActivity.this, toastMessage, Toast.LENGTH_SHORT);
            toast.show();
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = isChoosePlanOnly ? new ChoosePlanFragment() : new IntroFragment();

        final RelativeLayout mainRelativeLayout = findViewById(R.id.root_view);
        confidButton = findViewById(R.id.btn_confid);
        helpButton = findViewById(R.id.btn_help);

        final ImageView backgroundImage = findViewById(R.id.backgroundIntro);

        // Without a network connection no request is made and the background keeps its layout
        // default.
        if (displayHelper != null && BaseContextHelper.isNetworkAvailable(this)) {
            webClient.getSupportConfiguration(((status, message, response) -> {
                loadBackgroundImage(backgroundImage, status, message, response);
            }));
        }


        confidButton.setTypeface(regularTypeface);
        confidButton.setTextSize(15);
        confidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(RegisterLoginActivity.this, getResources().getString(R.string.about_tv_politics_desc), Toast.LENGTH_SHORT).show();
            }
        });
        helpButton.setTypeface(regularTypeface);
        helpButton.setTextSize(15);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(RegisterLoginActivity.this, getResources().getString(R.string.about_tv_support_desc), Toast.LENGTH_SHORT).show();
            }
        });
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(androidx.leanback.R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        // Allows the commit even after state was saved; this activity discards saved state anyway.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        // Calls the one-argument super, so nothing goes into outPersistentState, then empties
        // outState as well.
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

}
