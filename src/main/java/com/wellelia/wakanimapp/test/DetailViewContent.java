/*
 * Custom LinearLayout that fills a show's detail panel from either a FullShowExtended or a
 * PublicCollectionModel, and wires the play button to start playback or show a subscription
 * dialog. Both setViewModel overloads first call setViewWithShow for the shared header text. They
 * then decide the continue-watching row, pick a fallback episode from the earliest active season,
 * and set the button title and click handler. Separately, a one-shot pre-draw listener applies the
 * description's line limit, choosing collapsedMaxLines or unlimited from descExpanded. Child views
 * are bound in onFinishInflate, so setViewModel must not be called before inflation finishes.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueSeason;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.common.models.PublicCollectionEpisodeItem;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.common.models.PublicCollectionSeason;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.common.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public final class DetailViewContent extends LinearLayout implements View.OnLayoutChangeListener {
    public TextView titleView;
    public TextView originalNameView;
    public TextView seasonNumberView;
    public RatingBar ratingBar;
    public TextView descriptionView;
    public TextView genresView;
    public TextView spotlightView;
    public LinearLayout continueWatchingLayout;
    public TextView continueWatchingText;
    public ProgressBar continueWatchingProgress;
    public Button resumeButton;
    /**
     * Line cap for the description while it is collapsed; set to 8 in onFinishInflate.
     */
    public int collapsedMaxLines;
    /**
     * Non-null exactly while a listener is registered with the view tree observer; the attach and
     * detach methods use it to avoid registering twice.
     */
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * When true the description has no line limit; when false it is capped at collapsedMaxLines.
     * Read only inside updateDescriptionLines.
     */
    public boolean descExpanded;

    /**
     * Fills the header views shared by both setViewModel overloads. It does not touch the
     * continue-watching row or the play button.
     */
    private void setViewWithShow(FullShowExtended fullShow) {
        titleView.setText(fullShow.getName());
        // The label and the show's original name are joined with a single space.
        originalNameView.setText(getContext().getResources().getString(R.string.show_original_name)
                + " " + fullShow.getOriginalName());
        // The season count is passed twice: once to choose the plural form, and once as the format
        // argument. For example, 3 picks the form for 3 and prints 3.
        seasonNumberView.setText(getContext()
                .getResources().getQuantityString(
                        R.plurals.nbSeasons,
                        fullShow.getNbSeasons(),
                        fullShow.getNbSeasons()));
        ratingBar.setRating(fullShow.getRating());

        // Genres are shown only when the list is non-null and non-empty. The text shown comes from
        // getGenresList, not from the list checked here.
        if (fullShow.getGenres() != null && !fullShow.getGenres().isEmpty()) {
            genresView.setText(getContext().getResources().getString(R.string.show_genres) + " " + fullShow.getGenresList());
            genresView.setVisibility(VISIBLE);
        } else {
            genresView.setVisibility(GONE);
        }

        String description = fullShow.getSynopsis();
        // The synopsis is parsed as HTML, so markup in it becomes styled text; a null synopsis
        // skips parsing.
        Spanned synopsis = description != null ? Html.fromHtml(description) : null;

        // An empty synopsis string hides the view, the same as a null one.
        if (description != null && description.length() > 0) {
            descriptionView.setText(synopsis);
            descriptionView.setVisibility(VISIBLE);
        } else {
            descriptionView.setVisibility(GONE);
        }
        // The spotlight shows when its text is non-empty and its end date is either absent or
        // later than now. An end date one hour ahead shows it; one hour ago hides it, whatever the
        // text.
        if (((fullShow.getSpotLightEnd()!= null && (fullShow.getSpotLightEnd().after(new Date()))) || fullShow.getSpotLightEnd() == null)&&
                fullShow.getSpotLight() != null &&
                !fullShow.getSpotLight().isEmpty()){
            spotlightView.setVisibility(View.VISIBLE);
            spotlightView.setText(fullShow.getSpotLight());
        } else {
            spotlightView.setVisibility(View.GONE);
        }
    }

    /**
     * Constructor used for XML inflation; child view fields stay null until onFinishInflate runs.
     */
    public DetailViewContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers at most one pre-draw listener. A second call while one is registered does nothing.
     */
    public final void attachPreDrawListener() {
        if (preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener's return value decides whether the current frame is drawn, so a
                    // false from updateDescriptionLines cancels this draw.
                    return updateDescriptionLines();
                }
            };
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    // Applies the description's line limit; cancels the draw pass while the limit still has to change.
    public final boolean updateDescriptionLines() {
        // Example: collapsed, collapsedMaxLines 8, and the view currently at Integer.MAX_VALUE.
        // The first pass sets 8 and returns false, so that frame is skipped. The next pass finds 8
        // equal to 8, detaches the listener and lets the draw proceed.
        int maxLines = descExpanded ? Integer.MAX_VALUE : collapsedMaxLines;
        if (descriptionView.getMaxLines() != maxLines) {
            descriptionView.setMaxLines(maxLines);
            return false;
        }
        // Removing the listener once the limit matches keeps it from running on every later frame.
        detachPreDrawListener();
        return true;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public final void detachPreDrawListener() {
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            // Cleared so a later attachPreDrawListener call can register a fresh listener.
            preDrawListener = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Arming the listener on attach makes the line limit apply before the first frame is
        // drawn.
        attachPreDrawListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removed on detach so the view tree observer no longer calls into this view after it
        // leaves the window.
        detachPreDrawListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the child views declared in the inflated layout; every other method depends on
        // these being set.
        titleView = findViewById(R.id.tv_title);
        originalNameView = findViewById(R.id.tv_originalname);
        seasonNumberView = findViewById(R.id.tv_seasonNumber);
        ratingBar = findViewById(R.id.ratingBar);
        descriptionView = findViewById(R.id.tv_description);
        genresView = findViewById(R.id.tv_genres);
        spotlightView = findViewById(R.id.tv_spotlight);
        continueWatchingLayout = findViewById(R.id.ll_continuWatching);
        continueWatchingText = findViewById(R.id.tv_continuWatching);
        continueWatchingProgress = findViewById(R.id.progressContinuWatching);
        resumeButton = findViewById(R.id.btn_resume_watching);
        collapsedMaxLines = 8;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Each layout change re-arms the pre-draw listener, so the line limit is checked again on
        // the next draw.
        attachPreDrawListener();
    }

    public final void setDescExpanded(boolean expanded) {
        // Only stores the flag. The new limit takes effect the next time the pre-draw listener
        // runs, such as after a layout change or a re-attach.
        this.descExpanded = expanded;
    }

    /**
     * Fills the panel for a catalogue show. The continue-watching row depends on the show's next
     * episode, and the button falls back to the first visible episode of the earliest active
     * season.
     */
    public void setViewModel(FullShowExtended fullShow) {
        setViewWithShow(fullShow);
        // The row appears only when continue-watching is on and a next episode exists. Its text is
        // the season name followed by the episode label and number.
        if (fullShow.isContinueWatching() && fullShow.getNextEpisodeToSee() != null){
            continueWatchingLayout.setVisibility(VISIBLE);
            continueWatchingText.setText(fullShow.getNextEpisodeToSee().getSeason().getName()
            + " : " + getContext().getString(R.string.episode_for_title)
            + " " + fullShow.getNextEpisodeToSee().getEpisodeNumber());
            // When the next episode is a new episode to continue onto, its bar starts at 0.
            // Otherwise the stored progress of the partly watched episode is shown.
            int progressContinueWatching = !fullShow.isContinueWatchingNextEpisode() ? fullShow.getProgressNextEpisode() : 0;
            continueWatchingProgress.setProgress(progressContinueWatching);
        } else {
            continueWatchingLayout.setVisibility(GONE);
        }

        CatalogueEpisodeItem episodeToWatch = null;
        // Default title when nothing is being continued; it stays in use when only the fallback
        // episode exists.
        String buttonTitle =getContext().getString(R.string.resume_watching_play);

        if (fullShow.isContinueWatching() && fullShow.getNextEpisodeToSee() != null){
            // The continue title applies when moving to a new next episode, the resume title when
            // that episode was partly watched.
            if (fullShow.isContinueWatchingNextEpisode()){
                buttonTitle = getContext().getString(R.string.resume_watching_continue);
            } else {
                buttonTitle = getContext().getString(R.string.resume_watching_resume);
            }
        }

        // Fall back to the first visible episode of the earliest active season.
        ArrayList<CatalogueSeason> seasons = fullShow.getSeasons();
        if (seasons != null) {
            // Sorts the returned season list in place by ascending start date, which is what makes
            // the first active match below the earliest one.
            Collections.sort(seasons, new Comparator<CatalogueSeason>() {
                public int compare(CatalogueSeason one, CatalogueSeason other) {
                    return one.getStartDate().compareTo(other.getStartDate());
                }
            });
            CatalogueSeason firstActiveSeason = null;
            // With seasons in ascending start-date order, this ends up holding the earliest
            // active season, or null if none is active.
            for (CatalogueSeason s : seasons) {
                if (s.isActive()) {
                    firstActiveSeason = s;
                    break;
                }
            }
            if (firstActiveSeason != null) {
                // The chosen season may have a null episode list, in which case no fallback is
                // picked.
                ArrayList<CatalogueEpisodeItem> episodes = firstActiveSeason.getEpisodes();
                if (episodes != null) {
                    // Sorts the episodes in place by getNumero, so the loop below finds the
                    // lowest-numbered match.
                    Collections.sort(episodes, new Comparator<CatalogueEpisodeItem>() {
                        @Override
                        public int compare(CatalogueEpisodeItem catalogueEpisodeItem, CatalogueEpisodeItem t1) {
                            return catalogueEpisodeItem.getNumero().compareTo(t1.getNumero());
                        }
                    });
                    for (CatalogueEpisodeItem e : episodes) {
                        // A fallback episode must be both active and visible to the end user;
                        // hidden active episodes are skipped.
                        if (e.isActive() && e.isVisibleForEndUser()) {
                            episodeToWatch = e;
                            break;
                        }
                    }
                }
            }
        }

        // With neither a next episode nor a fallback there is nothing to play. The button is
        // hidden and also made unfocusable and disabled, so it cannot take focus or clicks.
        if (fullShow.getNextEpisodeToSee() == null && episodeToWatch == null) {
            resumeButton.setVisibility(GONE);
            resumeButton.setFocusable(false);
            resumeButton.setEnabled(false);
        } else {
            resumeButton.setVisibility(VISIBLE);
            resumeButton.setFocusable(true);
            resumeButton.setEnabled(true);
            resumeButton.setText(buttonTitle);
            // Copied into an effectively final local so the click lambda can capture it.
            CatalogueEpisodeItem finalEpisodeToWatch = episodeToWatch;
            // On click the next episode is checked first; the fallback is used only when there is
            // no next episode.
            resumeButton.setOnClickListener(v -> {
                // The view must live in a WelleliaActivity; the cast fails for any other context.
                WelleliaActivity welleliaActivity = (WelleliaActivity) v.getContext();
                // The current user is read from the local database by the web client's user id. A
                // null user skips the subscription test, leaving only the per-episode conditions.
                User user = welleliaActivity.databaseHelper.getUserById(welleliaActivity.webClient.getUserId());
                String freeTitle, freeText, CTAbuttonText ;
                ArrayList<Tags> episodeTags;
                if (fullShow.getNextEpisodeToSee() != null) {
                    // Playback is allowed when any one holds: the user has a valid SVOD account,
                    // the episode was bought, it has free access, or it does not require SVOD.
                    // Otherwise the subscription dialog is shown.
                    if ((user != null && user.isAccountValidSVOD()) || fullShow.getNextEpisodeToSee().isAlreadyBought() ||
                            fullShow.getNextEpisodeToSee().isHaveFree() || !fullShow.getNextEpisodeToSee().isHaveSVOD()) {
                        Intent videoIntent = new Intent((Activity) getContext(), VideoActivity.class);
                        videoIntent.putExtra("idEpisodeItem", fullShow.getNextEpisodeToSee().getEpisodeId());
                        // Passing the stored play time and duration lets the video screen resume
                        // from where the user stopped.
                        videoIntent.putExtra("position", fullShow.getNextEpisodeToSee().getPlayTime());
                        videoIntent.putExtra("duration", fullShow.getNextEpisodeToSee().getDuration());
                        videoIntent.putExtra("userHasBought", fullShow.getNextEpisodeToSee().isAlreadyBought());
                        if (fullShow.getNextEpisodeToSee().getTags() != null) {
                            episodeTags = fullShow.getNextEpisodeToSee().getTags();
                            videoIntent.putExtra("episodeTags", episodeTags);
                        }
                        ((Activity) getContext()).startActivityForResult(videoIntent, 20);
                        // The transition override is placed right after startActivityForResult so
                        // it applies to that launch.
                        Activity activity = (Activity) getContext();
                        activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    } else {
                        // No dialog is built while the activity is finishing, so a click during
                        // shutdown does nothing.
                        if (!welleliaActivity.isFinishing()) {
                            freeTitle = welleliaActivity.getString(R.string.free_title_plan);

                            // Registration availability chooses both the dialog text and whether a
                            // call-to-action label is supplied.
                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                freeText = welleliaActivity.getString(R.string.svod_only_text_dialog);
                            } else {
                                freeText = welleliaActivity.getString(R.string.svod_only_text_dialog_nosubinfo);
                            }

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                CTAbuttonText = welleliaActivity.getString(R.string.sub_plan_cta_no_trial);
                            } else {
                                CTAbuttonText = "";
                            }

                            // The first callback handles the call-to-action button and the second
                            // only dismisses the dialog.
                            AlertDialog.Builder dialogNoSVOD = app.dialogs.DialogHelper.createCustomDialog(welleliaActivity,
                                    freeTitle, freeText, CTAbuttonText,
                                    (dialog, which) -> {
                                        // Checked again at click time, because the activity may
                                        // have started finishing or been destroyed while the
                                        // dialog was open.
                                        if (!welleliaActivity.isFinishing() && !welleliaActivity.isDestroyed()) {
                                            app.dialogs.Analytics.logSubscribeButtonClick("show_detail");
                                            WelleliaActivity.openChoosePlan(welleliaActivity);
                                        }
                                    },
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                    }
                            );
                            dialogNoSVOD.show();
                        }
                    }
                } else if (finalEpisodeToWatch != null) {
                    // Same access rule as for the next episode, applied to the fallback episode.
                    if ((user != null && user.isAccountValidSVOD()) || finalEpisodeToWatch.isAlreadyBought() ||
                            finalEpisodeToWatch.isHaveFree() || !finalEpisodeToWatch.isHaveSVOD()) {
                        Intent videoIntent = new Intent((Activity) getContext(), VideoActivity.class);
                        // The catalogue fallback supplies its id through getId, while the next
                        // episode uses getEpisodeId.
                        videoIntent.putExtra("idEpisodeItem", finalEpisodeToWatch.getId());
                        videoIntent.putExtra("position", finalEpisodeToWatch.getPlayTime());
                        videoIntent.putExtra("duration", finalEpisodeToWatch.getDuration());
                        videoIntent.putExtra("userHasBought", finalEpisodeToWatch.isAlreadyBought());
                        if (finalEpisodeToWatch.getTags() != null) {
                            episodeTags = finalEpisodeToWatch.getTags();
                            videoIntent.putExtra("episodeTags", episodeTags);
                        }
                        ((Activity) getContext()).startActivityForResult(videoIntent, 20);
                        Activity activity = (Activity) getContext();
                        activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    } else {
                        // Same dialog flow as the next-episode branch above.
                        if (!welleliaActivity.isFinishing()) {
                            freeTitle = welleliaActivity.getString(R.string.free_title_plan);

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                freeText = welleliaActivity.getString(R.string.svod_only_text_dialog);
                            } else {
                                freeText = welleliaActivity.getString(R.string.svod_only_text_dialog_nosubinfo);
                            }

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                CTAbuttonText = welleliaActivity.getString(R.string.sub_plan_cta_no_trial);
                            } else {
                                CTAbuttonText = "";
                            }

                            AlertDialog.Builder dialogNoSVOD = app.dialogs.DialogHelper.createCustomDialog(welleliaActivity,
                                    freeTitle, freeText, CTAbuttonText,
                                    (dialog, which) -> {
                                        if (!welleliaActivity.isFinishing() && !welleliaActivity.isDestroyed()) {
                                            app.dialogs.Analytics.logSubscribeButtonClick("show_detail");
                                            WelleliaActivity.openChoosePlan(welleliaActivity);
                                        }
                                    },
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                    }
                            );
                            dialogNoSVOD.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the panel for a public collection. It uses the collection's seasons instead of the
     * show's, and offers the next episode only when it belongs to the collection.
     */
    public void setViewModel(PublicCollectionModel publicCollectionModel) {
        FullShowExtended fullShow = publicCollectionModel.getShow();
        setViewWithShow(fullShow);

        // The next episode to see only counts when it belongs to this collection.
        boolean inPublicCollection = false;
        // With no collection seasons the flag stays false, so the continue-watching row is hidden.
        if (fullShow.isContinueWatching() && fullShow.getNextEpisodeToSee() != null && publicCollectionModel.getSeasons() != null){
            for (PublicCollectionSeason season : publicCollectionModel.getSeasons()){
                // Seasons with a null episode list are skipped instead of aborting the scan.
                if (season.getCollectionEpisodes() == null) continue;
                for (PublicCollectionEpisodeItem collectionEpisode : season.getCollectionEpisodes()){
                    if (collectionEpisode.getEpisodeId() == fullShow.getNextEpisodeToSee().getEpisodeId()){
                        inPublicCollection = true;
                    }
                }
            }
        }

        // Unlike the catalogue overload, this row also requires the next episode to be part of the
        // collection.
        if (fullShow.isContinueWatching() && fullShow.getNextEpisodeToSee() != null && inPublicCollection){
            continueWatchingLayout.setVisibility(VISIBLE);
            continueWatchingText.setText(fullShow.getNextEpisodeToSee().getSeason().getName()
                    + " : " + getContext().getString(R.string.episode_for_title)
                    + " " + fullShow.getNextEpisodeToSee().getEpisodeNumber());
            // Same progress rule as the catalogue overload: 0 for a new next episode, otherwise
            // the stored progress.
            int progressContinueWatching = !fullShow.isContinueWatchingNextEpisode() ? fullShow.getProgressNextEpisode() : 0;
            continueWatchingProgress.setProgress(progressContinueWatching);
        } else {
            continueWatchingLayout.setVisibility(GONE);
        }

        PublicCollectionEpisodeItem episodeToWatch = null;
        ArrayList<PublicCollectionSeason> seasons = publicCollectionModel.getSeasons();
        if (seasons != null) {
            // Sorts the collection's season list in place by ascending start date, so the first
            // active season found is the earliest.
            Collections.sort(seasons, new Comparator<PublicCollectionSeason>() {
                public int compare(PublicCollectionSeason one, PublicCollectionSeason other) {
                    return one.getStartDate().compareTo(other.getStartDate());
                }
            });
            PublicCollectionSeason firstActiveSeason = null;
            for (PublicCollectionSeason s : seasons) {
                if (s.isActive()) {
                    firstActiveSeason = s;
                    break;
                }
            }
            if (firstActiveSeason != null) {
                ArrayList<PublicCollectionEpisodeItem> episodes = firstActiveSeason.getCollectionEpisodes();
                if (episodes != null) {
                    // Episodes are ordered in place by getEpisodeNumber before the first match is
                    // taken.
                    Collections.sort(episodes, new Comparator<PublicCollectionEpisodeItem>() {
                        @Override
                        public int compare(PublicCollectionEpisodeItem publicCollectionEpisodeItem, PublicCollectionEpisodeItem t1) {
                            return publicCollectionEpisodeItem.getEpisodeNumber().compareTo(t1.getEpisodeNumber());
                        }
                    });
                    for (PublicCollectionEpisodeItem e : episodes) {
                        // Here a fallback only has to be active; there is no end-user visibility
                        // check.
                        if (e.isActive()) {
                            episodeToWatch = e;
                            break;
                        }
                    }
                }
            }
        }

        boolean fallbackInPublicCollection = false;
        // Sets fallbackInPublicCollection when the fallback's episode id appears in one of the
        // collection's seasons.
        if (episodeToWatch != null){
            // Each season's episode list is scanned, skipping null lists, and the flag stays true
            // once set.
            for (PublicCollectionSeason season : publicCollectionModel.getSeasons()){
                if (season.getCollectionEpisodes() == null) continue;
                for (PublicCollectionEpisodeItem collectionEpisode : season.getCollectionEpisodes()){
                    if (collectionEpisode.getEpisodeId() == episodeToWatch.getEpisodeId()){
                        fallbackInPublicCollection = true;
                    }
                }
            }
        }

        // The continue or resume title needs the next episode to be in the collection; otherwise
        // the default play title stays.
        String buttonTitle = getContext().getString(R.string.resume_watching_play);
        if (fullShow.isContinueWatching() && fullShow.getNextEpisodeToSee() != null && inPublicCollection){
            if (fullShow.isContinueWatchingNextEpisode()){
                buttonTitle = getContext().getString(R.string.resume_watching_continue);
            } else {
                buttonTitle = getContext().getString(R.string.resume_watching_resume);
            }
        }

        // The button shows for either case. Example: next episode outside the collection but an
        // active fallback present gives a visible button titled with the play string.
        if ((fullShow.getNextEpisodeToSee() != null && inPublicCollection) || (episodeToWatch != null && fallbackInPublicCollection)) {
            resumeButton.setVisibility(VISIBLE);
            resumeButton.setFocusable(true);
            resumeButton.setEnabled(true);
            resumeButton.setText(buttonTitle);
            // Effectively final copy for capture by the click lambda.
            PublicCollectionEpisodeItem finalEpisodeToWatch = episodeToWatch;
            resumeButton.setOnClickListener(v -> {
                String freeTitle, freeText, CTAbuttonText;

                // The next episode is checked first at click time, then the fallback.
                if (fullShow.getNextEpisodeToSee() != null) {
                    // The activity is taken from this view's context, not from the clicked view's
                    // context as in the catalogue overload.
                    WelleliaActivity activity = (WelleliaActivity) DetailViewContent.this.getContext();
                    User user = activity.databaseHelper.getUserById(activity.webClient.getUserId());
                    ArrayList<Tags> episodeTags;
                    // Same access rule: a valid SVOD account, a purchase, free access, or no SVOD
                    // requirement allows playback.
                    if ((user != null && user.isAccountValidSVOD()) || fullShow.getNextEpisodeToSee().isAlreadyBought() ||
                            fullShow.getNextEpisodeToSee().isHaveFree() || !fullShow.getNextEpisodeToSee().isHaveSVOD()) {
                        Intent videoIntent = new Intent((Activity) DetailViewContent.this.getContext(), VideoActivity.class);
                        videoIntent.putExtra("idEpisodeItem", fullShow.getNextEpisodeToSee().getEpisodeId());
                        videoIntent.putExtra("position", fullShow.getNextEpisodeToSee().getPlayTime());
                        videoIntent.putExtra("duration", fullShow.getNextEpisodeToSee().getDuration());
                        videoIntent.putExtra("userHasBought", fullShow.getNextEpisodeToSee().isAlreadyBought());
                        if (fullShow.getNextEpisodeToSee().getTags() != null) {
                            episodeTags = fullShow.getNextEpisodeToSee().getTags();
                            videoIntent.putExtra("episodeTags", episodeTags);
                        }
                        ((Activity) DetailViewContent.this.getContext()).startActivityForResult(videoIntent, 20);
                        // Applied right after the launch so the slide-in animation is used for the
                        // video screen.
                        activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    } else {
                        // A finishing activity gets no dialog, so the click is ignored.
                        if (!activity.isFinishing()) {
                            freeTitle = activity.getString(R.string.free_title_plan);

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                freeText = activity.getString(R.string.svod_only_text_dialog);
                            } else {
                                freeText = activity.getString(R.string.svod_only_text_dialog_nosubinfo);
                            }

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                CTAbuttonText = activity.getString(R.string.sub_plan_cta_no_trial);
                            } else {
                                CTAbuttonText = "";
                            }

                            AlertDialog.Builder dialogNoSVOD = app.dialogs.DialogHelper.createCustomDialog(activity,
                                    freeTitle, freeText, CTAbuttonText,
                                    (dialog, which) -> {
                                        // Checked again when the call-to-action is pressed, since
                                        // the activity may have changed state while the dialog was
                                        // showing.
                                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                                            app.dialogs.Analytics.logSubscribeButtonClick("show_detail");
                                            WelleliaActivity.openChoosePlan(activity);
                                        }
                                    },
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                    }
                            );
                            dialogNoSVOD.show();
                        }
                    }
                } else if (finalEpisodeToWatch != null) {
                    // The user lookup is repeated in this branch because each branch declares its
                    // own locals.
                    WelleliaActivity activity = (WelleliaActivity) DetailViewContent.this.getContext();
                    User user = activity.databaseHelper.getUserById(activity.webClient.getUserId());
                    ArrayList<Tags> episodeTags;
                    if ((user != null && user.isAccountValidSVOD()) || finalEpisodeToWatch.isAlreadyBought() ||
                            finalEpisodeToWatch.isHaveFree() || !finalEpisodeToWatch.isHaveSVOD()) {
                        Intent videoIntent = new Intent((Activity) DetailViewContent.this.getContext(), VideoActivity.class);
                        // Collection items supply their id through getEpisodeId.
                        videoIntent.putExtra("idEpisodeItem", finalEpisodeToWatch.getEpisodeId());
                        videoIntent.putExtra("position", finalEpisodeToWatch.getPlayTime());
                        videoIntent.putExtra("duration", finalEpisodeToWatch.getDuration());
                        videoIntent.putExtra("userHasBought", finalEpisodeToWatch.isAlreadyBought());
                        if (finalEpisodeToWatch.getTags() != null) {
                            episodeTags = finalEpisodeToWatch.getTags();
                            videoIntent.putExtra("episodeTags", episodeTags);
                        }
                        ((Activity) DetailViewContent.this.getContext()).startActivityForResult(videoIntent, 20);
                        activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    } else {
                        // Same subscription dialog flow as the next-episode branch.
                        if (!activity.isFinishing()) {
                            freeTitle = activity.getString(R.string.free_title_plan);

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                freeText = activity.getString(R.string.svod_only_text_dialog);
                            } else {
                                freeText = activity.getString(R.string.svod_only_text_dialog_nosubinfo);
                            }

                            if (app.subscription.RegistrationUtils.isRegistrationAllowed()) {
                                CTAbuttonText = activity.getString(R.string.sub_plan_cta_no_trial);
                            } else {
                                CTAbuttonText = "";
                            }

                            AlertDialog.Builder dialogNoSVOD = app.dialogs.DialogHelper.createCustomDialog(activity,
                                    freeTitle, freeText, CTAbuttonText,
                                    (dialog, which) -> {
                                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                                            app.dialogs.Analytics.logSubscribeButtonClick("show_detail");
                                            WelleliaActivity.openChoosePlan(activity);
                                        }
                                    },
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                    }
                            );
                            dialogNoSVOD.show();
                        }
                    }
                }
            });
        } else {
            // Hidden, unfocusable and disabled together when neither a collection next episode nor
            // a fallback is available.
            resumeButton.setVisibility(GONE);
            resumeButton.setFocusable(false);
            resumeButton.setEnabled(false);
        }
    }
}
