/*
 * Turns episode models into focusable episode cards for a Leanback row. onBindViewHolder accepts
 * four episode model types. For each it sets the title, loads the image with Glide, applies the
 * activity's medium typeface, shows the episode number, sets the vipOnly badge and updates watch
 * progress, then applies the tags. onUnbindViewHolder clears the image and progress so a recycled
 * card starts blank. The subscription flag and context are fixed at construction and shared by
 * every bind.
 */
package app.subscription;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.PublicCollectionEpisodeItem;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.test.WelleliaActivity;

import app.leanback.cards.EpisodeCardView;

import java.util.ArrayList;

public class EpisodePresenter extends Presenter {


    /**
     * When true, no card is marked vipOnly, whatever the episode's purchase or free state.
     */
    private boolean hasSubscription = false;

    /**
     * Must be a WelleliaActivity, because bind casts it to read the medium typeface.
     */
    private Context context;

    /**
     * hasSubscription is fixed here, so the presenter must be rebuilt before the badges can
     * reflect a changed subscription.
     */
    public EpisodePresenter(Context context, boolean hasSubscription) {
        this.context = context;
        this.hasSubscription = hasSubscription;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        EpisodeCardView cardView = new EpisodeCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
            }
        };

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        // Lets the card receive focus both through directional navigation and in touch mode.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        return new ViewHolder(cardView);
    }

    /**
     * The instanceof checks run in this order, so an item that matches more than one type is
     * handled by the first matching branch. Each branch sets the same card fields from its own
     * getters.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Each branch assigns this or the method returns, so it is always set before the tags are
        // applied below.
        ArrayList<Tags> tagList;

        // One options object serves whichever branch runs: high load priority, and a landscape
        // placeholder shown until the image arrives.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.priority(Priority.HIGH);
        requestOptions.placeholder(R.drawable.ic_placeholder_land);

        if (item instanceof CatalogueEpisodeItemExtendedInformation) {
            CatalogueEpisodeItemExtendedInformation catalogueEpisodeItemExtendedInformation = (CatalogueEpisodeItemExtendedInformation) item;

            EpisodeCardView episodeCardView = ((EpisodeCardView) viewHolder.view);
            // The title here is the show's name, not an episode title.
            episodeCardView.setTitleText(catalogueEpisodeItemExtendedInformation.getShow().getName());

            Glide.with(episodeCardView.getContext())
                    .load(catalogueEpisodeItemExtendedInformation.getTrueImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .into(episodeCardView.getImageView());

            // Throws ClassCastException if the presenter was built with any other kind of context.
            episodeCardView.getTitleView().setTypeface(((WelleliaActivity) context).mediumTypeface);

                episodeCardView.setTvEpisodeNum(catalogueEpisodeItemExtendedInformation.getNumero());

                // vipOnly is true only when all four conditions hold. Example: no subscription,
                // not bought, no free access and SVOD available gives true. Setting either
                // isHaveFree or hasSubscription to true makes it false.
                boolean vipOnly = !hasSubscription && !catalogueEpisodeItemExtendedInformation.isAlreadyBought() && !catalogueEpisodeItemExtendedInformation.isHaveFree() && catalogueEpisodeItemExtendedInformation.isHaveSVOD();
                episodeCardView.setVipOnly(vipOnly);
                episodeCardView.updateProgress(catalogueEpisodeItemExtendedInformation.getPlayTime(), catalogueEpisodeItemExtendedInformation.getDuration());

                tagList = catalogueEpisodeItemExtendedInformation.getTags();

        } else if (item instanceof CatalogueEpisodeItem) {
            CatalogueEpisodeItem catalogueEpisodeItem = (CatalogueEpisodeItem) item;

            EpisodeCardView episodeCardView = ((EpisodeCardView) viewHolder.view);
            // Unlike the extended type, this type uses its meta title rather than a show name.
            episodeCardView.setTitleText(catalogueEpisodeItem.getMetaTitle());

            Glide.with(episodeCardView.getContext())
                    .load(catalogueEpisodeItem.getTrueImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .into(episodeCardView.getImageView());

            episodeCardView.getTitleView().setTypeface(((WelleliaActivity) context).mediumTypeface);

            episodeCardView.setTvEpisodeNum(catalogueEpisodeItem.getNumero());

            // Same rule as above; for example, an item with isAlreadyBought true is never vipOnly.
            boolean vipOnly = !hasSubscription && !catalogueEpisodeItem.isAlreadyBought() && !catalogueEpisodeItem.isHaveFree() && catalogueEpisodeItem.isHaveSVOD();
            episodeCardView.setVipOnly(vipOnly);
            episodeCardView.updateProgress(catalogueEpisodeItem.getPlayTime(), catalogueEpisodeItem.getDuration());

            tagList = catalogueEpisodeItem.getTags();

        } else if (item instanceof SmallEpisodeViewModel) {
            SmallEpisodeViewModel smallEpisodeViewModel = (SmallEpisodeViewModel) item;

            EpisodeCardView episodeCardView = ((EpisodeCardView) viewHolder.view);
            episodeCardView.setTitleText(smallEpisodeViewModel.getShow().getName());

            Glide.with(episodeCardView.getContext())
                    .load(smallEpisodeViewModel.getTrueImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .into(episodeCardView.getImageView());

            episodeCardView.getTitleView().setTypeface(((WelleliaActivity) context).mediumTypeface);

            // This type exposes its number through getEpisodeNumber instead of getNumero.
            episodeCardView.setTvEpisodeNum(smallEpisodeViewModel.getEpisodeNumber());

            boolean vipOnly = !hasSubscription && !smallEpisodeViewModel.isAlreadyBought() && !smallEpisodeViewModel.isHaveFree() && smallEpisodeViewModel.isHaveSVOD();
            episodeCardView.setVipOnly(vipOnly);
            episodeCardView.updateProgress(smallEpisodeViewModel.getPlayTime(), smallEpisodeViewModel.getDuration());

            tagList = smallEpisodeViewModel.getTags();

        } else if (item instanceof PublicCollectionEpisodeItem) {
            PublicCollectionEpisodeItem publicCollectionEpisodeItem = (PublicCollectionEpisodeItem) item;

            EpisodeCardView episodeCardView = ((EpisodeCardView) viewHolder.view);
            episodeCardView.setTitleText(publicCollectionEpisodeItem.getTitle());

            Glide.with(episodeCardView.getContext())
                    .load(publicCollectionEpisodeItem.getTrueImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .into(episodeCardView.getImageView());

            episodeCardView.getTitleView().setTypeface(((WelleliaActivity) context).mediumTypeface);

            episodeCardView.setTvEpisodeNum(publicCollectionEpisodeItem.getEpisodeNumber());

            boolean vipOnly = !hasSubscription && !publicCollectionEpisodeItem.isAlreadyBought() && !publicCollectionEpisodeItem.isHaveFree() && publicCollectionEpisodeItem.isHaveSVOD();
            episodeCardView.setVipOnly(vipOnly);
            episodeCardView.updateProgress(publicCollectionEpisodeItem.getPlayTime(), publicCollectionEpisodeItem.getDuration());

            tagList = publicCollectionEpisodeItem.getTags();
        } else {
            // Any other item type returns before the tags are set, so the recycled card keeps
            // whatever it already shows.
            return;
        }

        // Tags are applied once here for every handled type, after the branch has chosen the list.
        EpisodeCardView episodeCardView = ((EpisodeCardView) viewHolder.view);
        episodeCardView.setLayoutTags(tagList);

    }

    /**
     * Clearing the image and zeroing progress stop a recycled card from showing the previous
     * episode's artwork or progress before its next bind. The title, number and tags are left for
     * that bind to overwrite.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        View view = viewHolder.view;

        if (view instanceof EpisodeCardView) {
            EpisodeCardView episodeCardView = (EpisodeCardView) viewHolder.view;
            episodeCardView.getImageView().setImageDrawable(null);
            episodeCardView.getProgressWatchingBar().setProgress(0);
        }
    }
}
