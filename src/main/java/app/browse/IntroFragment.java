/*
 * Builds the welcome screen shown before sign-in: a looping carousel of five feature slides with a
 * dot indicator, plus register and login buttons that hand off to the host activity. onCreateView
 * does all the work: it inflates the layout, fills the carousel and wires the indicator to the
 * pager. It then decides whether the register button and its surrounding block stay, based on
 * RegistrationUtils.isRegistrationAllowed(). The host must be a RegisterLoginActivity, since both
 * button listeners cast the activity to it.
 */
package app.browse;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;

import java.util.ArrayList;

import app.plans.IntroSlide;
import app.plans.PlanAdapter;
import app.animation.IndicatorAnimationType;
import app.subscription.RegistrationUtils;

public class IntroFragment extends Fragment {

    private View rootView = null;
    private Button registerButton = null;
    private Button loginButton = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.intro_fragment, container, false);

        // The medium weight is applied to the two buttons and the regular weight to the
        // already-member text further down.
        Typeface mediumFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");

        final LoopingViewPager loopingViewPager = (LoopingViewPager) rootView.findViewById(R.id.ivp_intro);
        final PageIndicatorView pageIndicatorView = (PageIndicatorView) rootView.findViewById(R.id.ivp_pager_indicator);
        registerButton = (Button) rootView.findViewById(R.id.btn_register);

        // This only sets visibility. When registration is off, the whole block is also removed
        // from the layout further down, so the login button can be centred.
        if (RegistrationUtils.isRegistrationAllowed()) {
            registerButton.setVisibility(View.VISIBLE);
        } else {
            registerButton.setVisibility(View.GONE);
        }

        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        TextView alreadyMember = (TextView) rootView.findViewById(R.id.tv_alreadymember);

        // Slides show in the order they are added here, and each pairs a drawable with a title and
        // a description string.
        ArrayList<IntroSlide> carouselViewItems = new ArrayList<>();

        carouselViewItems.add(new IntroSlide(R.drawable.ic_intro_feature_1,
                getString(R.string.registerlogin_title_slide_1),
                getString(R.string.registerlogin_desc_slide_1)));

        carouselViewItems.add(new IntroSlide(R.drawable.ic_intro_feature_2,
                getString(R.string.registerlogin_title_slide_2),
                getString(R.string.registerlogin_desc_slide_2)));

        carouselViewItems.add(new IntroSlide(R.drawable.ic_intro_feature_3,
                getString(R.string.registerlogin_title_slide_3),
                getString(R.string.registerlogin_desc_slide_3)));

        carouselViewItems.add(new IntroSlide(R.drawable.ic_intro_feature_4,
                getString(R.string.registerlogin_title_slide_4),
                getString(R.string.registerlogin_desc_slide_4)));

        carouselViewItems.add(new IntroSlide(R.drawable.ic_intro_feature_5,
                getString(R.string.registerlogin_title_slide_5),
                getString(R.string.registerlogin_desc_slide_5)));


        loopingViewPager.setAdapter(new PlanAdapter(getContext(), carouselViewItems, true));

        // Both colours are white, so the selected dot is told apart only by the FILL animation
        // style.
        pageIndicatorView.setSelectedColor(ContextCompat.getColor(getActivity(), R.color.white));
        pageIndicatorView.setUnselectedColor(ContextCompat.getColor(getActivity(), R.color.white));
        pageIndicatorView.setAnimationType(IndicatorAnimationType.FILL);
        // The count is read from the pager rather than from the list, so this call must come after
        // setAdapter.
        pageIndicatorView.setCount(loopingViewPager.getIndicatorCount());
        // The pager reports positions in indicator terms, so both callbacks pass them straight to
        // the indicator. onIndicatorProgress moves it during a swipe; for example, position 2 with
        // offset 0.5 sits halfway from the third dot to the fourth.
        loopingViewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int position) {
                pageIndicatorView.setSelection(position);
            }

            @Override
            public void onIndicatorProgress(int position, float positionOffset) {
                pageIndicatorView.setProgress(position, positionOffset);
            }

        });

        alreadyMember.setTypeface(regularFont);
        registerButton.setTypeface(mediumFont);
        loginButton.setTypeface(mediumFont);

        // showRegister and showLogin switch the host activity's screen, and this fragment keeps no
        // state about which one was picked.
        registerButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterLoginActivity) getActivity()).showRegister();
            }});

        loginButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterLoginActivity) getActivity()).showLogin();
            }});

        // Petit hack permettant de focuser le bouton par défaut

        View currentFocus = getActivity().getCurrentFocus();
        // Whatever view held focus in the activity loses it first, so the requestFocus below
        // decides where the D-pad cursor starts.
        if (currentFocus != null)
            currentFocus.clearFocus();

        Button firstFocusButton;

        if (RegistrationUtils.isRegistrationAllowed()) {
            firstFocusButton = registerButton;
        } else {
            alreadyMember.setVisibility(View.GONE);
            // Two levels above the register button is the block that wraps it, and that block is
            // removed from its own parent rather than just hidden; this relies on the exact
            // nesting in intro_fragment. Centring the login button's LinearLayout then keeps it in
            // the middle once the block is gone.
            ViewGroup registerBlock = (ViewGroup) registerButton.getParent().getParent();
            ((ViewGroup) registerBlock.getParent()).removeView(registerBlock);
            ((LinearLayout) loginButton.getParent()).setGravity(Gravity.CENTER_HORIZONTAL);


            firstFocusButton = loginButton;
        }

        firstFocusButton.requestFocus();

        return rootView;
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
