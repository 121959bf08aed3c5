/*
 * Receives the result of one show-details request started by
 * DetailsInfosFullActivity.fetchShowDetails and turns it into screen state. An OK reply is parsed
 * with the activity's gson into a FullShowExtended and bound to the detail view. Its poster is
 * then loaded into the image view through a Picasso target stored on the activity, after which the
 * postponed enter transition starts and a catalog view is logged. A failure other than bad request
 * opens either a geo-restricted dialog or a retry/finish dialog, and their listeners read activity
 * and completion back from this object. Whatever the status, the completion is called at the end.
 */
package com.wellelia.wakanimapp.test;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import callbacks.CompletionCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;

class DetailLoadCallback implements WebClientCallback {
    /**
     * Read by the three dialog listeners: FinishClickListener and GeoRestrictedClickListener
     * finish this activity, and RetryClickListener refetches with the same completion.
     */
    final DetailsInfosFullActivity activity;
    final CompletionCallback completion;

    DetailLoadCallback(DetailsInfosFullActivity activity, CompletionCallback completion) {
        this.activity = activity;
        this.completion = completion;
    }

    public void onResult(WelleliaWebClient.ResponseStatus status, String url, String jsonResponse) {
        // With no activity, or one already finishing, nothing is parsed or shown and only the
        // completion runs.
        if (activity != null && !activity.isFinishing()) {
            if (status != WelleliaWebClient.ResponseStatus.OK) {
                // NETWORK_BAD_REQUEST gets no dialog; control falls through to the completion.
                if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                    AlertDialog.Builder builder;

                    if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            // The geo-restricted dialog offers no retry; its button finishes the
                            // activity.
                            builder = DialogHelper.createGeoRestrictedDialog(activity, new GeoRestrictedClickListener(this));
                            builder.show();
                        }
                    } else {
                        if (activity != null && !activity.isFinishing()) {
                            // Retry calls fetchShowDetails again with this same completion, so
                            // each new response calls it once more; the other button finishes the
                            // activity.
                            builder = DialogHelper.createRequestFailedDialog(activity,
                                    new RetryClickListener(this),
                                    new FinishClickListener(this)
                            );
                            builder.show();
                        }
                    }
                }
            } else {
                // Any parse or binding exception is only logged. startPostponedEnterTransition is
                // reached here only when every step before it succeeds; otherwise the completion
                // starts it.
                try {
                    // A null body throws at toString(), and JSON that gson cannot map throws in
                    // fromJson; either way control goes to the catch and all binding below is
                    // skipped.
                    FullShowExtended show = activity.webClient.gson.fromJson(jsonResponse.toString(), FullShowExtended.class);

                    DetailViewContent detailViewContent;
                    detailViewContent = activity.findViewById(R.id.detail_view_content);
                    // If the layout has no detail_view_content, the null view throws here and is
                    // caught the same way.
                    detailViewContent.setViewModel(show);

                    ImageView imageView;
                    imageView = activity.findViewById(R.id.dif_image);
                    if (imageView != null) {
                        // The placeholder stays until Picasso delivers the bitmap. A failed load
                        // leaves the placeholder in place. Picasso holds its target only weakly, so
                        // the activity keeps it.
                        imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait_black));

                        // The target captures imageView, so the bitmap lands in the view found
                        // above.
                        Picasso.get()
                                .load(show.getTrueImageUrl())
                                .into(activity.posterTarget = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        imageView.setImageBitmap(bitmap);
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolder) {
                                    }
                                });
                    }

                    Button curButton = detailViewContent.findViewById(R.id.btn_resume_watching);
                    if (curButton != null) {
                        // GONE rather than INVISIBLE, so the hidden resume button takes no space
                        // in the layout.
                        curButton.setVisibility(View.GONE);
                    }

                    activity.startPostponedEnterTransition();

                    // Logged after the transition has started, so a failure here is caught and
                    // logged while the screen stays shown.
                    Analytics.logCatalogView(show.getIdShowItem(), show.getName());
                } catch (Exception baseException) {
                    // An exception whose message is null, as a bare NullPointerException may have,
                    // is dropped without a log line.
                    if (baseException.getLocalizedMessage() != null) {
                        Log.e("DetailsInfosFullActTV", baseException.getLocalizedMessage());
                    }
                }
            }
        }

        // Runs for every status, also right after a dialog is shown, so the activity's completion
        // can start the transition behind the dialog.
        this.completion.onComplete();
    }
}
