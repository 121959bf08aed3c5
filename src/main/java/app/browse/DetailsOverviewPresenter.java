/*
 * Leanback calls onLayoutLogo and onLayoutOverviewFrame as the row moves between the full, half
 * and small states. The first sets the logo's start and top margins, animating the top margin
 * unless the logo itself changed. The second repositions the overview frame, offsets the
 * description past the logo, collapses the action row in the small state and resets its spacing
 * decoration. The stored logo presenter is only used to check whether a logo image is bound.
 */
package app.browse;

import app.dialogs.DialogHelper;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelia.androidtv.R;

/**
 * A Leanback full width details overview row presenter with a custom layout
 * and custom logo and overview frame positioning.
 */
public class DetailsOverviewPresenter extends FullWidthDetailsOverviewRowPresenter {
    /**
     * Kept because the base class's presenter is not read here; isBoundToImage needs it.
     */
    private final DetailsOverviewLogoPresenter logoPresenter;

    public DetailsOverviewPresenter(Presenter detailsPresenter, DetailsOverviewLogoPresenter logoPresenter) {
        super(detailsPresenter, logoPresenter);
        // Rows start in the full state.
        setInitialState(STATE_FULL);
        this.logoPresenter = logoPresenter;
    }

    @Override
    protected final int getLayoutResourceId() {
        // The base class inflates this layout instead of its default one.
        return R.layout.waka_detail_overview;
    }

    @Override
    public final void onLayoutLogo(final ViewHolder vh, int oldState, boolean logoChanged) {
        final View logoView = vh.getLogoViewHolder().view;
        final ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
        // Only logos with a fixed positive height are repositioned. WRAP_CONTENT (-2),
        // MATCH_PARENT (-1) and 0 skip the whole method.
        if (marginLp.height > 0) {
            final Resources res = logoView.getResources();
            marginLp.setMarginStart(res.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start));
            final int newLayoutMargin;
            switch (vh.getState()) {
                case STATE_HALF:
                    // Half state: the margin places the logo below the blank area, the action row
                    // and the description's top margin.
                    newLayoutMargin =
                            res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height)
                                    + res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
                                    + res.getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top);
                    break;
                case STATE_SMALL:
                    newLayoutMargin = 0;
                    break;
                case STATE_FULL:
                default:
                    // Full state centres the logo on the lower edge of the blank area. Example: a
                    // blank height of 200px and a logo height of 120px give 200 - 60 = 140.
                    newLayoutMargin = res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) - marginLp.height / 2;
                    break;
            }

            final int oldMargin = marginLp.topMargin;
            // A new logo jumps straight to its position without animation.
            if (logoChanged) {
                marginLp.topMargin = newLayoutMargin;
            } else {
                // trigger an animation towards the new layout using an Animation class.
                Animation a = new Animation() {
                    @Override
                    public void applyTransformation(float interpolatedTime, Transformation t) {
                        ViewGroup.MarginLayoutParams currentLp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
                        currentLp.topMargin = DialogHelper.interpolate(oldMargin, newLayoutMargin, interpolatedTime);
                        logoView.setLayoutParams(currentLp);
                    }
                };
                a.setDuration(260L);
                logoView.startAnimation(a);
            }
            // Applies the start margin right away. In the animated case the top margin is still
            // the old value here, and the animation frames move it.
            logoView.setLayoutParams(marginLp);
        }
    }

    @Override
    public final void onLayoutOverviewFrame(final ViewHolder vh, int oldState, boolean logoChanged) {
        boolean isSmall = vh.getState() == STATE_SMALL;
        // Only crossing into or out of the small state, or a logo change, triggers work. Moving
        // between half and full changes nothing here.
        if (isSmall != (oldState == STATE_SMALL) || logoChanged) {
            final Resources res = vh.view.getResources();
            int logoWidth = 0;
            // Without a bound logo image, the logo adds no width to the description offset.
            if (logoPresenter.isBoundToImage(vh.getLogoViewHolder(), (DetailsOverviewRow) vh.getRow())) {
                logoWidth = vh.getLogoViewHolder().view.getLayoutParams().width;
            }
            final int logoMarginStart, descriptPaddingStart;
            // In the small state the overview is inset by the logo margin on both sides; otherwise
            // it sits flush.
            if (isSmall) {
                logoMarginStart = res.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start);
            } else {
                logoMarginStart = 0;
            }
            // Example: a 300px logo with a 48px margin gives 348 in the full or half state and 300
            // in the small state.
            descriptPaddingStart = logoWidth + (isSmall ? 0 : res.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start));
            final ViewGroup.MarginLayoutParams overviewParams = (ViewGroup.MarginLayoutParams) vh.getOverviewView().getLayoutParams();
            overviewParams.topMargin = isSmall ? 0 :
                    res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height);
            overviewParams.rightMargin = logoMarginStart;
            overviewParams.leftMargin = logoMarginStart;
            vh.getOverviewView().setLayoutParams(overviewParams);
            final View descriptFrame = vh.getDetailsDescriptionFrame();
            final ViewGroup.MarginLayoutParams descriptMarginParams =
                    (ViewGroup.MarginLayoutParams) descriptFrame.getLayoutParams();
            descriptMarginParams.setMarginStart(descriptPaddingStart);
            descriptFrame.setLayoutParams(descriptMarginParams);
            final RecyclerView actionRow = (RecyclerView) vh.getActionsRow();
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) actionRow.getLayoutParams();
            // A height of 0 in the small state collapses the action row.
            lp.height = isSmall ? 0 :
                    res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);
            actionRow.setLayoutParams(lp);
            // replace any previous spacing decoration with one for the current description offset
            if (actionRow.getItemDecorationCount() > 0
                    && actionRow.getItemDecorationAt(0) instanceof SpacingDecoration) {
                actionRow.removeItemDecorationAt(0);
            }
            // Inserting at index 0 puts it where the check above looks, so the next pass removes
            // it instead of stacking another one.
            actionRow.addItemDecoration(new SpacingDecoration(descriptPaddingStart), 0);
        }
    }
}
