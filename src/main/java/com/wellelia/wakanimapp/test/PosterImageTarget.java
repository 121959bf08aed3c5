/*
 * Picasso target that puts the downloaded poster into the overview row built by
 * ShowDetailsCallback, using the fragment's activity as context. A failed load and the prepare
 * step do nothing, so the placeholder drawable set before the load stays in place.
 */
package com.wellelia.wakanimapp.test;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.DetailsOverviewRow;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class PosterImageTarget implements Target {
    final ShowDetailsCallback callback;
    final DetailsOverviewRow row;

    PosterImageTarget(ShowDetailsCallback callback, DetailsOverviewRow row) {
        this.callback = callback;
        this.row = row;
    }

    @Override
    public void onBitmapFailed(Exception exception, Drawable drawable) {
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Needs the fragment's activity as the context when the bitmap arrives; it may have left.
        if (callback.fragment.getActivity() != null) {
            row.setImageBitmap(callback.fragment.getActivity(), bitmap);
        }
    }
}
