/*
 * Shows one plan card, using the subscription layout for SUB and the free layout otherwise, and
 * scales it up while it has focus. Clicking a SUB card starts a purchase behind a progress dialog
 * and a purchasing guard. On success it fetches the user, then loads home data and starts the main
 * activity. On failure it closes the dialog on the main thread. Clicking a NORMAL card either goes
 * back, when the launching intent asks for plan choice only, or loads home directly. setTrial has
 * to be called before the view is created for the button text to reflect it.
 */
package app.plans;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.home.HomeDataLoader;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;

public class PlanFragment extends Fragment {

    /**
     * Chooses both the inflated layout and the click path; the no-argument constructor sets
     * NORMAL.
     */
    private PlanType planType;
    /**
     * Read only in onCreateView, so a later setTrial call does not change an existing button.
     */
    private boolean trial;

    private ProgressDialog progressDialog;
    private boolean choosePlanOnly;
    private CardView cardView;
    /**
     * Blocks repeated clicks during a purchase; it is cleared only when the purchase fails, so
     * after a success the card ignores further clicks.
     */
    private boolean purchasing = false;

    public PlanFragment() {
        planType = PlanType.NORMAL;
    }

    public PlanFragment(PlanType planType) {
        this.planType = planType;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View card;
        if (planType == PlanType.SUB) {
            card = inflater.inflate(R.layout.card_plan_item, container, false);
        }else {
            card = inflater.inflate(R.layout.free_card_plan_item, container, false);
        }

        Typeface geomanistM = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface geomanistR = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");

        cardView = card.findViewById(R.id.cardView);
        // Raises the maximum elevation to eight times the current one, e.g. an elevation of 2
        // allows up to 16.
        cardView.setMaxCardElevation(cardView.getCardElevation() * 8);


        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ScaleAnimation scaleAnimation;

                if (hasFocus) {
                    // Grows the card from 1.0 to 1.1 around its centre (pivot 0.5 of its own size)
                    // over 500 ms. fillAfter keeps the enlarged size after the animation ends; the
                    // else branch shrinks it back the same way.
                    scaleAnimation = new ScaleAnimation(1.f, 1.1f, 1.f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(500);
                    scaleAnimation.setFillAfter(true);
                    v.startAnimation(scaleAnimation);
                } else {
                    scaleAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(500);
                    scaleAnimation.setFillAfter(true);
                    v.startAnimation(scaleAnimation);
                }
            }
        });

        LinearLayout ll_infos = (LinearLayout) card.findViewById(R.id.ll_infos_plan);

        TextView title_plan = (TextView) card.findViewById(R.id.tv_title_plan);
        Button btn_plan = (Button) card.findViewById(R.id.btn_plan);

        title_plan.setTypeface(geomanistM);
        if (planType == PlanType.SUB) {
            // Only SUB cards change the button text, picking the trial or no-trial call to action
            // from the trial flag.
            btn_plan.setText(getString(trial ? R.string.sub_plan_cta_trial : R.string.sub_plan_cta_no_trial));
        }

        Activity activity = getActivity();
        if(activity != null){
            // Defaults to false when the extra is absent; if there is no activity, the field keeps
            // its previous value.
            choosePlanOnly = activity.getIntent().getBooleanExtra("isChoosePlanOnly", false);
        }


        btn_plan.setTypeface(geomanistM);
        // The click is bound to the card view, not to the button.
        cardView.setOnClickListener(card1 -> onPlanClicked(card1));


        // Applies the regular font to direct TextView children only. Buttons are excluded
        // explicitly because Button extends TextView, so they keep the medium font set above.
        for (int i = 0; i < ll_infos.getChildCount(); i++) {
            if (!(ll_infos.getChildAt(i) instanceof Button)) {
                if (ll_infos.getChildAt(i) instanceof TextView) {
                    ((TextView)ll_infos.getChildAt(i)).setTypeface(geomanistR);
                }
            }
        }


        return card;
    }

    private void onPlanClicked(View card1) {
        // Requires the host activity to be a RegisterLoginActivity, whose web client is passed on
        // to the purchase and home-loading steps.
        RegisterLoginActivity activity = (RegisterLoginActivity)getActivity();
        WelleliaWebClient webClient = activity.webClient;

        if (purchasing) {
            return;
        }

        if (planType == PlanType.SUB) {
            purchasing = true;
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.purchasing), true);
            Adjust.trackEvent(new AdjustEvent("siehqt"));
            // The purchase result arrives in onPurchaseConfirmed with a success flag.
            WelleliaActivity.purchaseSubscription(getActivity(), bSuccess -> onPurchaseConfirmed(webClient, bSuccess));
        }else {
            Adjust.trackEvent(new AdjustEvent("qwlker"));

            if (choosePlanOnly) {
                Activity current = getActivity();
                // Backs out only while the activity is still alive, so a click after it starts
                // finishing does nothing.
                if(current != null && !current.isFinishing() && !current.isDestroyed()){
                    current.onBackPressed();
                }
            }else {
                loadHome(webClient);
            }
        }
    }

    /**
     * Success goes on to the user fetch and the home load. Failure posts finishPurchase to the
     * card's view queue so it runs on the main thread. The guard is cleared right away, before
     * that posted step runs, so the user can try again.
     */
    private void onPurchaseConfirmed(WelleliaWebClient webClient, boolean bSuccess) {
        if (bSuccess) {
            webClient.fetchUser((responseStatus, s, data) -> onLoginCompleted(webClient, responseStatus, s, data));
        } else {
            cardView.post(this::finishPurchase);

            purchasing = false;
        }
    }

    /**
     * Does nothing once the activity is gone. If the activity is stopped, it starts the
     * choose-plan activity again. It then dismisses the progress dialog if it is still showing.
     */
    private void finishPurchase() {
        RegisterLoginActivity activity = (RegisterLoginActivity) getActivity();
        if(activity == null ||  activity.isFinishing() || activity.isDestroyed()){
            return;
        }

        if (activity.isStopped()) {
            WelleliaActivity.startChoosePlanActivity(activity, false);
        }
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Posting through the card view moves the alive check and the home load onto the main thread.
     */
    private void onLoginCompleted(WelleliaWebClient webClient, WelleliaWebClient.ResponseStatus responseStatus, String s, String data) {
        // The fetch status is ignored, so home loads whatever the user fetch returned.
        cardView.post(() -> loadHomeIfAlive(webClient));
    }

    private void loadHomeIfAlive(WelleliaWebClient webClient) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        loadHome(webClient);
    }

    private void loadHome(WelleliaWebClient webClient) {
        // A new loader is created for each call, with null as its second argument.
        HomeDataLoader homeDataLoader = new HomeDataLoader(getActivity(),null);

        homeDataLoader.fetchHomeData(webClient, (list1, list2, list3, list4, list5, list6) -> onHomeLoaded(homeDataLoader, list1, list2, list3, list4, list5, list6));
    }

    /**
     * The six lists are not used here; the finished load only triggers the main activity, passing
     * whether this was plan choice only.
     */
    private void onHomeLoaded(HomeDataLoader homeDataLoader, ArrayList list1, ArrayList list2, ArrayList list3, ArrayList list4, ArrayList list5, ArrayList list6) {
        homeDataLoader.startMainActivity(choosePlanOnly);
    }


    @Override
    public void onDestroyView() {
        // progressDialog stays null unless a purchase was started; dismissing it here keeps it
        // from outliving the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onDestroyView();
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public enum PlanType {NORMAL, SUB}

}
