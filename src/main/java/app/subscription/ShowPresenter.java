/*
 * Renders catalogue shows as focusable portrait cards. Binding sets the show's name, starts a
 * Picasso image load with a portrait placeholder and sets the rating; unbinding clears the image.
 * Items that are not a CatalogueShow leave the card untouched.
 */
package app.subscription;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;

import app.leanback.cards.ShowCardView;

public class ShowPresenter extends Presenter {

    private Context context;

    /**
     * The context is used during bind to resolve the placeholder drawable.
     */
    public ShowPresenter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        ShowCardView showCardView = new ShowCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
            }
        };

        showCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        showCardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        showCardView.setFocusable(true);
        showCardView.setFocusableInTouchMode(true);

        return new ViewHolder(showCardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof CatalogueShow) {

            CatalogueShow show = (CatalogueShow) item;

            ShowCardView showCardView = ((ShowCardView) viewHolder.view);
            showCardView.setTitleText(show.getName());

            // Picasso's shared instance loads the image asynchronously and shows the placeholder
            // until it arrives. Loading into the same ImageView again replaces the earlier request
            // for that view.
            Picasso.get()
                    .load(show.getTrueImageUrl())
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_placeholder_portrait))
                    .into(showCardView.getImageView());

            showCardView.setRatingPop(show.getRating());

        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        View view = viewHolder.view;

        // Clearing the drawable keeps a recycled card from flashing the previous show's poster
        // before its next bind.
        if (view instanceof ShowCardView) {
            ShowCardView showCardView = (ShowCardView) viewHolder.view;
            showCardView.getImageView().setImageDrawable(null);
        }
    }
}
