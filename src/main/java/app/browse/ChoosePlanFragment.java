/*
 * Shows two plan cards side by side, each a PlanFragment placed in its own container through the
 * child fragment manager. onCreate reads "isTrialAvailable" from the arguments and creates the web
 * client. onCreateView inflates the layout and sizes both cards from the screen width. It then
 * puts a subscription plan carrying the trial flag in the first card and a default plan in the
 * second. refreshPlans hands the client to a new HomeDataLoader, and the other lifecycle and menu
 * overrides only call super.
 */
package app.browse;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs.DialogHelper;
import app.helpers.BaseContextHelper;
import app.home.HomeDataLoader;
import app.plans.PlanFragment;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.List;

/**
 * Fragment that shows the plans as two cards.
 */
public class ChoosePlanFragment extends Fragment implements PurchasesUpdatedListener {

    private View rootView = null;
    private LinearLayout planCardOne;
    private LinearLayout planCardTwo;
    /**
     * False when there are no arguments or no such key, since Bundle.getBoolean defaults to false.
     */
    private boolean isTrialAvailable;

    /**
     * Both cards are recreated on every onCreateView; these fields hold the latest pair.
     */
    private PlanFragment cardTwoFragment;
    private PlanFragment cardOneFragment;

    /**
     * Created in onCreate; refreshPlans passes it to the loader, so a call before onCreate would
     * pass null.
     */
    private WelleliaWebClient client;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

    }

    public void refreshPlans(boolean isDeepRefresh) {
        new HomeDataLoader(getActivity(), null).loadHome(client);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            isTrialAvailable = bundle.getBoolean("isTrialAvailable");
        }

        client = new WelleliaWebClient(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.choose_plan_fragment, container, false);
        // Held as the base type and used only for getScreenWidth below.
        BaseContextHelper dialogHelper = new DialogHelper(getActivity());


        // fontPath
        final String mediumFontPath = "fonts/geomanist-medium-webfont.ttf";
        final String regularFontPath = "fonts/geomanist-regular-webfont.ttf";
        final int MAX_HEIGHT_LOGO = 170;
        final int MAX_WIDTH_LOGO = 341;

        Typeface tfMedium = Typeface.createFromAsset(getContext().getAssets(), mediumFontPath);
        final Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), regularFontPath);

        TextView tvPageTitle = rootView.findViewById(R.id.tv_title);
        tvPageTitle.setTypeface(tfMedium);

        int screenWidth = dialogHelper.getScreenWidth();
        // Both sizes scale the fixed maxima by the screen width over a base of 1024, in integer
        // arithmetic, so the fraction is dropped. Example: a width of 1920 gives a height of
        // 326400 / 1024 = 318 and a width of 654720 / 1024 = 639.
        int logoHeight = Math.round(screenWidth * MAX_HEIGHT_LOGO / 1024);
        int logoWidth = Math.round(screenWidth * MAX_WIDTH_LOGO / 1024);

        HorizontalScrollView hsvTabletCardViews = rootView.findViewById(R.id.hsv_tablet_cardviews);

        LinearLayout llTabletCardViewWrapper = rootView.findViewById(R.id.ll_tablet_cardview_wrapper);
        planCardOne = rootView.findViewById(R.id.ll_tablet_card_1);
        planCardTwo = rootView.findViewById(R.id.ll_tablet_card_2);
        FrameLayout flCard1 = rootView.findViewById(R.id.fl_tablet_card_1);
        FrameLayout flCard2 = rootView.findViewById(R.id.fl_tablet_card_2);

        // One LayoutParams instance is shared by both cards. Each card is logoWidth wide and wraps its
        // content in height.
        LinearLayout.LayoutParams flCardParams = new LinearLayout.LayoutParams(logoWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        planCardOne.setLayoutParams(flCardParams);
        planCardTwo.setLayoutParams(flCardParams);


        // The cards go through this fragment's child manager, so they are restored with it and
        // find their containers in its view; replace drops the cards of an earlier view. The
        // commit is scheduled rather than run at once, so it executes after this view has been
        // returned.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The first card is the subscription plan and takes the trial flag read in onCreate; it
        // fades in.
        cardOneFragment = new PlanFragment(PlanFragment.PlanType.SUB);
        cardOneFragment.setTrial(isTrialAvailable);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.fl_tablet_card_1, cardOneFragment);
        ft.commitAllowingStateLoss();


        // getChildFragmentManager gives the same manager again; the second card gets a transaction
        // of its own.
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
        // The second card uses PlanFragment's default constructor and appears with no transition.
        cardTwoFragment = new PlanFragment();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.replace(R.id.fl_tablet_card_2, cardTwoFragment);
        ft.commitAllowingStateLoss();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
