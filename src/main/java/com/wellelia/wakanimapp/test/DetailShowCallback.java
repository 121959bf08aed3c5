/*
 * Receives the show-details response for DetailFragment. On success it parses FullShowExtended,
 * builds the overview row with a placeholder, starts the poster and background loads, and sets the
 * single watchlist action from the server's follow state. It then places the row at index 0 and
 * hands the seasons to loadPlaylists. Failure statuses instead open a retry-or-leave dialog, a
 * geo-restriction dialog, or nothing, and the nested listeners carry this callback back into the
 * fragment. It reads and writes fragment state directly: webClient, posterTarget, watchlisted,
 * actionsAdapter, rowsAdapter and showId.
 */
package com.wellelia.wakanimapp.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import callbacks.CompletionCallback;

/**
 * Handles the show details response. It fills the overview row and the watchlist action, then
 * chains the season and playlist load.
 */
class DetailShowCallback implements WebClientCallback {
    /**
     * The fragment this response fills; the nested listeners reach it through this field.
     */
    final DetailFragment fragment;
    /**
     * Passed unchanged into loadPlaylists or into a retried loadShowDetails. This class never
     * invokes it itself.
     */
    final CompletionCallback completionCallback;

    DetailShowCallback(DetailFragment detailFragment, CompletionCallback completionCallback) {
        fragment =  detailFragment;
        this.completionCallback = completionCallback;
    }

    /**
     * Replaces the placeholder with the poster once Picasso delivers it. If loading fails, the
     * placeholder stays.
     */
    static class PosterBitmapTarget implements Target {

        /**
         * Holds the callback rather than the activity, so it can check at delivery time whether
         * the fragment still has one.
         */
        final DetailShowCallback callback;
        /**
         * The row built for this response. A later load builds a new row and target, so a late
         * bitmap lands only on its own row.
         */
        final DetailsOverviewRow row;

        PosterBitmapTarget(DetailShowCallback callback, DetailsOverviewRow row) {
            this.callback = callback;
            this.row = row;
        }

        /**
         * Empty, so a failed poster load is neither logged nor retried.
         */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // The poster may arrive after the fragment has left its activity.
            if (callback.fragment.getActivity() != null)
                row.setImageBitmap(callback.fragment.getActivity(), bitmap);
        }
    }

    /**
     * Retry handler, passed as the first listener to createRequestFailedDialog.
     */
    static class RetryClickListener implements DialogInterface.OnClickListener {

        final DetailShowCallback callback;

        RetryClickListener(DetailShowCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Retries the whole details load, passing along the same completion callback.
            callback.fragment.loadShowDetails(callback.completionCallback);
            dialogInterface.dismiss();
        }
    }

    /**
     * Leave handler of the request-failed dialog; it closes the details screen, not only the
     * dialog.
     */
    static class FinishActivityClickListener implements DialogInterface.OnClickListener {

        final DetailShowCallback callback;

        FinishActivityClickListener(DetailShowCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Dismisses first, then finishes the host activity if it is still attached.
            dialogInterface.dismiss();
            if (callback.fragment.getActivity() != null)
                callback.fragment.getActivity().finish();
        }
    }

    /**
     * Only handler of the geo-restriction dialog. It takes the same steps as
     * FinishActivityClickListener.
     */
    static class FinishOnGeoBlockClickListener implements DialogInterface.OnClickListener {
        final DetailShowCallback callback;

        FinishOnGeoBlockClickListener(DetailShowCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            dialogInterface.dismiss();
            if (callback.fragment.getActivity() != null)
                callback.fragment.getActivity().finish();
        }
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String url, String content) {
        // Assigned in one of the two dialog branches and shown once after them.
        AlertDialog.Builder builder;

        // A result that arrives after the activity is gone is dropped, and completionCallback is
        // not called.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;
        // Routing: OK goes on to the parse below. GEORESTRICTED gets a dialog whose only button
        // closes the screen. Any other status except BAD_REQUEST gets retry or leave.
        if (status != WelleliaWebClient.ResponseStatus.OK) {
            // NETWORK_BAD_REQUEST shows no dialog and just returns. completionCallback is not
            // called in any non-OK case.
            if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                if (status != WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                    if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
                        return;
                    builder = DialogHelper.createRequestFailedDialog(fragment.getActivity(), new RetryClickListener(this), new FinishActivityClickListener(this));
                } else {
                    if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
                        return;
                    builder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishOnGeoBlockClickListener(this));
                }
                // Both branches assign builder, so it is always set when this line is reached.
                builder.show();
            }
            return;
        }

        // Reached only for an OK status while the activity is alive.
        try {
            // Any failure from here on, including a parse failure, is only logged. The rows stay
            // as they were and completionCallback is not called.
            FullShowExtended show = fragment.webClient.gson.fromJson(content.toString(), FullShowExtended.class);
            // A new row is built on every load; below it replaces slot 0 rather than adding a
            // second overview.
            DetailsOverviewRow row = new DetailsOverviewRow(show);

            // The placeholder shows until the poster target replaces it. Picasso holds the target
            // only weakly, so the fragment keeps it.
            row.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_placeholder_portrait_black));
            Picasso.get().load(show.getTrueImageUrl()).into(fragment.posterTarget = new PosterBitmapTarget(this, row));

            ((WelleliaActivity)fragment.getActivity()).loadBackgroundImage(show.getTrueHQImageUrl());

            // The watchlist state always comes from the server on each load, overriding any local
            // toggle.
            fragment.watchlisted = show.isFollowedByMe();
            String watchlistStr;
            // Example: isFollowedByMe true picks the remove label; false picks the add label.
            if (fragment.watchlisted)
                watchlistStr = fragment.getString(R.string.show_remove_watchlist);
            else
                watchlistStr = fragment.getString(R.string.show_add_watchlist);

            // Slot 0 is replaced on reload so the action list stays one item long. Id 1 is what
            // the click listener checks for.
            if (fragment.actionsAdapter.size() > 0)
                fragment.actionsAdapter.replace(0, new Action(1, watchlistStr));
            else
                fragment.actionsAdapter.add(new Action(1, watchlistStr));

            // Marks every slot as changed, which redraws the label even when replace kept the size
            // the same.
            fragment.actionsAdapter.notifyArrayItemRangeChanged(0, fragment.actionsAdapter.size());
            // The same adapter object is reattached to each new row, so its single action survives
            // reloads.
            row.setActionsAdapter(fragment.actionsAdapter);

            // Replacing row 0 on reload keeps the season and playlist rows at index 1 and up.
            if (fragment.rowsAdapter.size() > 0)
                fragment.rowsAdapter.replace(0, row);
            else
                fragment.rowsAdapter.add(row);

            // completionCallback is passed on, so it fires only after the playlists have been
            // handled.
            fragment.loadPlaylists(fragment.showId, show.getSeasons(), completionCallback);

            // Send to analytics
            Analytics.logCatalogView(show.getIdShowItem(), show.getName());

        } catch (Exception e) {
            // An exception without a message is swallowed with no log line.
            if (e.getLocalizedMessage() != null)
                Log.e("DetailsFragmentTV", e.getLocalizedMessage());
        }
    }
}
