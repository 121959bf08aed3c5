/*
 * Presents the logo of a full-width details row. onCreateView inflates the logo layout.
 * onBindViewHolder puts the row's drawable in the image view, sizes the view when the holder takes
 * its size from the drawable, and then tells the parent row presenter that the logo is bound. That
 * notice is sent only when the row has an image to bind.
 */
package app.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

import com.wellelia.androidtv.R;

/**
 * Logo presenter that binds the row's drawable and sizes the view itself using its own layout.
 */
public class FillWidthDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        // The item must be a DetailsOverviewRow; any other type throws ClassCastException.
        DetailsOverviewRow row = (DetailsOverviewRow) item;

        ImageView imageView = (ImageView) holder.view.findViewById(R.id.details_overview_image);
        // The drawable is set before the bound check, so a row without one leaves the image view
        // empty.
        imageView.setImageDrawable(row.getImageDrawable());

        ViewHolder viewHolder = (ViewHolder) holder;

        // isBoundToImage is the library's check that the row has a drawable; when it fails,
        // nothing is resized and the parent presenter is not told.
        if (isBoundToImage(viewHolder, row)) {
            // Starts from the drawable's intrinsic size. For example, 800x400 with a max of 400
            // wide and 300 high gives scaleW 0.5 and scaleH 0.75, so the result is 400x200.
            if (viewHolder.isSizeFromDrawableIntrinsic()) {
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = row.getImageDrawable().getIntrinsicWidth();
                lp.height = row.getImageDrawable().getIntrinsicHeight();

                // Scale the intrinsic size down to fit the image view's max bounds
                if (imageView.getMaxWidth() > 0 || imageView.getMaxHeight() > 0) {
                    float scaleH = 1f;
                    float scaleW = 1f;

                    if(imageView.getMaxWidth() > 0 && lp.width > imageView.getMaxWidth()) {
                        scaleW = (float) imageView.getMaxWidth() / lp.width;
                    }

                    if(imageView.getMaxHeight() > 0 && lp.height > imageView.getMaxHeight()) {
                        scaleH = (float) imageView.getMaxHeight() / lp.height;
                    }

                    // The smaller factor keeps the aspect ratio and satisfies both limits; it
                    // stays 1 when the image already fits.
                    float scale = Math.min(scaleW, scaleH);
                    // The compound assignment truncates back to int: a width of 333 scaled by 0.5
                    // becomes 166.
                    lp.width *= scale;
                    lp.height *= scale;
                }
                // The same params object is given to both the root and the image view.
                holder.view.setLayoutParams(lp);
                imageView.setLayoutParams(lp);
            }

            // Notify the parent presenter that the logo is bound
            FullWidthDetailsOverviewRowPresenter parentPresenter = viewHolder.getParentPresenter();
            parentPresenter.notifyOnBindLogo(viewHolder.getParentViewHolder());
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the presenter adds
        // the view.
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.lb_fillwidth_details_overview_logo, parent, false);
        return root;
    }
}
