/*
 * Binds a FullShowExtended to the detail_view_content layout by handing it to the view's
 * DetailViewContent. A read-more button is shown only while the description text is cut off by an
 * ellipsis. The button listener given to the constructor is attached to the button of every holder
 * created. The ellipsis check reruns after each layout of the description view, because ellipsis
 * counts exist only once the text has been laid out.
 */
package app.browse;

import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.test.DetailViewContent;

public class DetailPresenter extends Presenter {
    // MARK: - Fields
    private Context context;
    /**
     * Shared by every holder this presenter creates.
     */
    private View.OnClickListener clickListener;

    // MARK: - Constructor
    public DetailPresenter(Context context, View.OnClickListener buttonClickListener) {
        this.context = context;
        this.clickListener = buttonClickListener;
    }

    // MARK: - Presenter lifecycle
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The holder must come from onCreateViewHolder and the item must be a FullShowExtended, or
        // these casts throw.
        final DetailViewHolder holder = (DetailViewHolder) viewHolder;
        final FullShowExtended show = (FullShowExtended) item;
        holder.bindShow(show);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so the root element's XML layout parameters are not applied
        // here.
        final View view = inflater.inflate(R.layout.detail_view_content, null);

        return new DetailViewHolder(view, clickListener);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // intentionally not implemented
    }

    // MARK: - DetailViewHolder
    public final class DetailViewHolder extends ViewHolder {
        public final DetailViewContent content;
        /**
         * The most recent hasEllipsis result for the description view.
         */
        public boolean ellipsized;

        public DetailViewHolder(View view, final View.OnClickListener onClickListener) {
            super(view);
            content = view.findViewById(R.id.detail_view_content);

            // setup click and layout change listeners
            final TextView descriptionView = view.findViewById(R.id.tv_description);
            final Button readMoreButton = view.findViewById(R.id.btn_read_more);
            readMoreButton.setOnClickListener(onClickListener);
            // Fires on every relayout, for example after new text changes the line breaks, so the
            // button follows the current truncation.
            descriptionView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                    final boolean hasEllipsis = hasEllipsis(descriptionView);
                    setEllipsized(hasEllipsis, readMoreButton);

                }
            });
        }

        public final void setEllipsized(Boolean ellipsized, Button button) {
            this.ellipsized = ellipsized;
            updateReadMoreButton(button);
        }

        public final void bindShow(FullShowExtended show) {
            content.setViewModel(show);
        }

        /**
         * INVISIBLE keeps the button's space, so hiding it does not shift the surrounding layout.
         */
        public final void updateReadMoreButton(Button button) {
            // show the read-more button only while the description is ellipsized
            button.setVisibility(ellipsized ? View.VISIBLE : View.INVISIBLE);
        }
    }



    // MARK: - Retrieve ellipsis status of TextView
    public static boolean hasEllipsis(TextView text) {
        // Checks each line's ellipsis count and stops at the first one above zero. For example, a
        // last line with 12 hidden characters returns true.
        Layout layout = text.getLayout();
        for (int i = 0; i < text.getLineCount(); i ++) {
            final int ellipsis = layout.getEllipsisCount(i);
            if (ellipsis > 0) {
                return true;
            }
        }
        return false;
    }
}
