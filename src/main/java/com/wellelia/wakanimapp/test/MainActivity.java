/*
 * Shows the main browse fragment, sets up a shared update checker with store links chosen by build
 * flag, and may show its update dialog right away, all in onCreate. The checker's callback opens
 * the store page on -1, falling back to a web page and then to a toast. Saved state is emptied on
 * save, so each recreation starts from scratch.
 */
package com.wellelia.wakanimapp.test;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.wellelia.androidtv.R;

import app.browse.Flags;
import app.browse.MainFragmentTV;
import update.AppUpdateChecker;
import update.UpdateCallback;

public class MainActivity extends WelleliaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Add the fragment unless one was restored, as adding again would stack a second copy. As
        // onSaveInstanceState clears the saved state, a recreated activity restores none and adds it.
        if (getSupportFragmentManager().findFragmentById(R.id.page_list_fragment) == null) {
            Bundle extras = getIntent().getExtras();
            Fragment fragment = new MainFragmentTV();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (extras != null) {
                // Launch extras become the fragment's arguments; with none, the fragment is
                // created without arguments.
                fragment.setArguments(extras);
            }
            fragmentTransaction.add(R.id.page_list_fragment, fragment).commit();
        }

        String packageName = getPackageName();
        // Google Play market URIs
        Uri marketIntentUri = Uri.parse("market://details?id=" + packageName);
        Uri webIntentUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        // App Update Checker mode
        int mode = 5;
        if (Flags.AMAZON_BUILD) {
            // Amazon marketplace URIs
            marketIntentUri = Uri.parse("amzn://apps/android?p=" + packageName);
            webIntentUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
            // App Update Checker mode
            mode = 0;
        }
        // Final copies for the anonymous callback below, which can only capture effectively final
        // locals; the originals are reassigned above.
        final Uri marketUri = marketIntentUri;
        final Uri webUri = webIntentUri;
        AppUpdateChecker.getInstance(this)
            .setMode(mode)
            .setInitialDelay(86400000L, (short) 4)
            .setMaxAttempts((byte) 8)
            .setRetryDelay(86400000L, (short) 4)
            .setRetryCount((byte) 3)
            .setPriority((byte) 1)
            .setShowDialog(true)
            .setCancelable(false)
            .setCallback(new UpdateCallback() {
                @Override
                public void onResult(byte error) {
                    // Only -1 leads to the store link; any other error value is ignored here.
                    if (error == -1) {
                        // Open the store listing, falling back to the web page
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                        } catch (ActivityNotFoundException e_main) {
                            // The market scheme needs a store app to handle it; without one, the
                            // web URL is tried instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                            // Resolving first keeps this second startActivity from throwing inside
                            // the catch block, where nothing would handle it.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                            // No app can open the store page
                            else {
                                // Show message
                                if (!MainActivity.this.isFinishing()) {
                                    // Skipped once the activity is finishing; the string resource
                                    // takes the web URL as its format argument.
                                    Toast.makeText(MainActivity.this, String.format(MainActivity.this.getResources().getString(R.string.error_message_no_app_can_open_url), webUri.toString()), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            })
            .start();

        // The dialog is skipped only when the checker's status is 5 and Play Services reports
        // SERVICE_MISSING; either condition failing alone still shows it.
        if (AppUpdateChecker.getInstance(this).getStatus() != 5 || GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SERVICE_MISSING) {
            AppUpdateChecker.showUpdateDialog(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only calls super and never setIntent, so getIntent keeps returning the intent that
        // created the activity.
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the view and fragment state it wrote are wiped too; clearing before
        // super would have no effect.
        outState.clear();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true marks the search key as handled, so the platform's own search UI is not
        // started.
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

}
