/*
 * Turns the web client's show-collection response into the details screen. On OK it parses the
 * JSON into a PublicCollectionModel and puts the overview row, with poster, background and
 * watchlist action, at row 0. It then brings rows 1 onward in line with the seasons that have
 * bought episodes, reusing rows that already exist. A geo-restricted status shows a dialog that
 * finishes the activity, and other failures except a bad request show a retry-or-finish dialog.
 * Each path through onResult calls completion exactly once, including when the activity has
 * already gone.
 */
package com.wellelia.wakanimapp.test;

import app.subscription.CustomListRow;
import app.subscription.SectionData;

import android.app.AlertDialog;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;

import app.dialogs.Analytics;
import app.dialogs.DialogHelper;

import com.squareup.picasso.Picasso;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.common.models.PublicCollectionSeason;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;

import callbacks.CompletionCallback;

class ShowDetailsCallback
        implements WebClientCallback {
    /**
     * The fragment whose adapters and fields this callback writes directly.
     */
    final ShowDetailsFragment fragment;
    final CompletionCallback completion;

    ShowDetailsCallback(ShowDetailsFragment fragment,
                        CompletionCallback completion) {
        this.fragment = fragment;
        this.completion = completion;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String error, String output) {
        // When the screen is gone or closing, nothing is bound or shown and the caller is just
        // told the request is done.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            completion.onComplete();
            return;
        }
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            try {
                // A null output or malformed JSON throws here and ends in the catch below, which
                // leaves the screen as it was.
                PublicCollectionModel model = fragment.webClient.gson.fromJson(output.toString(), PublicCollectionModel.class);
                CatalogueShow catalogueShow = model.getShow();

                // Bind series data.
                DetailsOverviewRow row = new DetailsOverviewRow(model);
                // The placeholder stays if the poster load fails; PosterImageTarget swaps it on
                // success. Picasso holds the target only weakly, so the fragment keeps it.
                row.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_placeholder_portrait_black));
                Picasso.get().load(catalogueShow.getTrueImageUrl()).into(fragment.posterTarget = new PosterImageTarget(this,
                        row));
                // Background image
                ((WelleliaActivity) fragment.getActivity()).loadBackgroundImage(catalogueShow.getTrueHQImageUrl());

                // Set watchlist status
                fragment.inWatchlist = catalogueShow.isFollowedByMe();
                String actionLabel = fragment.inWatchlist ? fragment.getString(R.string.show_remove_watchlist) : fragment.getString(R.string.show_add_watchlist);
                // Reloads reuse index 0, so the adapter never holds more than this one watchlist
                // action, id 1, which ItemClickedListener matches.
                if (fragment.actionsAdapter.size() > 0) {
                    fragment.actionsAdapter.replace(0, new Action(1L, actionLabel));
                } else {
                    fragment.actionsAdapter.add(new Action(1L, actionLabel));
                }
                fragment.actionsAdapter.notifyArrayItemRangeChanged(0, fragment.actionsAdapter.size());

                row.setActionsAdapter(fragment.actionsAdapter);

                // Replacing row 0 on a reload keeps the season rows below it, which the steps that
                // follow update in place.
                if (fragment.rowsAdapter.size() > 0) {
                    fragment.rowsAdapter.replace(0, row);
                } else {
                    fragment.rowsAdapter.add(row);
                }

                // Add seasons rows
                ArrayList<PublicCollectionSeason> seasons = model.getSeasons();
                ArrayList<PublicCollectionSeason> seasonsToRemove = new ArrayList<>();

                int nbShownSeasons = 1; // Starts with 1 because there is always the show details item
                for (PublicCollectionSeason season : seasons) {
                    // A season counts only when it has a non-empty episode list and a bought count
                    // above 0. updateSeasonRow and createSeasonRow filter the episodes again, so a
                    // counted season can still get an empty row.
                    if ((season.getCollectionEpisodes() != null) && (!season.getCollectionEpisodes().isEmpty()) && (season.getNbTotalEpisodesBought() > 0)) {
                        nbShownSeasons++;
                    }
                }
                // Drops rows past the seasons with bought episodes plus the overview. For example,
                // 2 such seasons give 3, and with 5 rows shown, rows 3 and 4 go.
                if (nbShownSeasons < fragment.rowsAdapter.size()) {
                    fragment.rowsAdapter.removeItems(nbShownSeasons, fragment.rowsAdapter.size());
                }
                // i is the row index for the next shown season, starting just below the overview
                // row.
                int i = 1;
                for (PublicCollectionSeason season : seasons) {
                    if ((season.getCollectionEpisodes() != null) && (!season.getCollectionEpisodes().isEmpty()) && (season.getNbTotalEpisodesBought() > 0)) {
                        // An existing row at i is updated in place, otherwise a new row is
                        // appended. For example, with the overview plus 2 season rows and 3 shown
                        // seasons, rows 1 and 2 are updated and the third season is appended at
                        // index 3.
                        if ((fragment.rowsAdapter.size() - 1) >= i) {
                            fragment.updateSeasonRow((CustomListRow) fragment.rowsAdapter.get(i), season.getName(), season.getCollectionEpisodes());
                        } else {
                            fragment.rowsAdapter.add(fragment.createSeasonRow(new SectionData(season.getName(), season.getCollectionEpisodes())));
                            // The count i + 1 covers rows 0 to i, which includes the row just
                            // appended.
                            fragment.rowsAdapter.notifyArrayItemRangeChanged(0, i + 1);
                        }
                        i++;
                    } else {
                        // Seasons are collected here and removed after the loop, because removing
                        // from the list while iterating over it would throw
                        // ConcurrentModificationException.
                        seasonsToRemove.add(season);
                    }
                }
                // Clean invalid seasons
                for (PublicCollectionSeason season : seasonsToRemove) {
                    // Removes the skipped seasons from the model's own list, so the model keeps
                    // only the seasons that were shown.
                    seasons.remove(season);
                }

                // Runs only after the whole bind succeeds, because any earlier exception skips
                // straight to the catch.
                Analytics.logCatalogView(catalogueShow.getIdShowItem(), catalogueShow.getName());

            } catch (Exception e) {
                // A bind failure is only logged, and only when the exception has a message; no
                // dialog appears and completion still runs below.
                if (e.getLocalizedMessage() != null) {
                    Log.e("DetailsFragmentTV", e.getLocalizedMessage());
                }
            }
        } else if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
            if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                // Activity finished ?
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    completion.onComplete();
                    return;
                }
                AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishShowDetailsOnGeoListener(this));
                builder.show();
            } else {
                // Activity finished ?
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    completion.onComplete();
                    return;
                }
                // The retry button calls loadShowDetails again with the same completion, so that
                // completion runs once more for the new request.
                AlertDialog.Builder alertDialogBuilder = DialogHelper.createRequestFailedDialog(fragment.getActivity(), new RetryShowDetailsListener(this), new FinishShowDetailsListener(this));
                alertDialogBuilder.show();
            }
        }
        // Called once the dialog is shown, not after the user presses a button.
        completion.onComplete();
    }
}
