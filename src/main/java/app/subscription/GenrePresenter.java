/*
 * Shows genres as focusable cards in a Leanback row. Binding fills a card's title and a localized
 * show count from a PublicGenre, and ignores any other item type.
 */
package app.subscription;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.PublicGenre;

import app.leanback.cards.GenresCardView;

public class GenrePresenter extends Presenter {

    private Context context;

    /**
     * The context is used only to read string resources during bind.
     */
    public GenrePresenter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        GenresCardView cardView = new GenresCardView(parent.getContext()) {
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

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        // Items of any other type leave the card as it was.
        if (item instanceof PublicGenre) {

            PublicGenre publicGenre = (PublicGenre) item;

            GenresCardView genresCardView = ((GenresCardView) viewHolder.view);
            genresCardView.setTitle(publicGenre.getName());
            // The count serves as both the plural selector and the format argument. For 1, the
            // resources pick the singular form; for 12, the plural form with 12 inserted,
            // following the locale's plural rules. The strings come from the constructor's
            // context, not the parent view's.
            genresCardView.setQuantity(context.getResources().getQuantityString(R.plurals.quantityShows, publicGenre.getQuantity(), publicGenre.getQuantity()));

        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        View view = viewHolder.view;

        if (view instanceof GenresCardView) {
            GenresCardView genresCardView = (GenresCardView) viewHolder.view;
        }
    }
}
