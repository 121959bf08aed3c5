/*
 * Retry button handler for the failed-episode dialog: asks the fragment to load the same episode
 * id again, then dismisses the dialog.
 */
package app.browse;

import android.content.DialogInterface;

/* package */ class RetryClickListener implements DialogInterface.OnClickListener {
    final EpisodeLoadCallback callback;

    RetryClickListener(EpisodeLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.loadEpisode(callback.episodeId);
        dialog.dismiss();
    }
}
