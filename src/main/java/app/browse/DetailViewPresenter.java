/*
 * Binds each item to a detail layout for a Leanback row and shows a read-more button only while
 * the description text is cut off with an ellipsis. onCreateViewHolder inflates the layout and
 * builds a DetailViewHolder. The holder hooks the constructor's click listener to the read-more
 * button and listens for layout changes on the description. After each layout pass it checks every
 * line for ellipsis and sets the button's visibility. onBindViewHolder then passes the item to the
 * holder's DetailViewContent as a PublicCollectionModel.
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
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.test.DetailViewContent;

public class DetailViewPresenter extends Presenter {

    /**
     * Used only to get the LayoutInflater in onCreateViewHolder.
     */
    private Context context;
    /**
     * One listener instance, attached to the read-more button of every holder this presenter
     * creates.
     */
    private View.OnClickListener clickListener;

    public DetailViewPresenter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public final class DetailViewHolder extends ViewHolder {
        /**
         * Result of the last ellipsis check, which applyReadMoreVisibility reads.
         */
        public boolean ellipsized;
        public final DetailViewContent detailView;

        public DetailViewHolder(View view, View.OnClickListener listener) {
            super(view);

            detailView = (DetailViewContent) view.findViewById(R.id.detail_view_content);

            final TextView descriptionView = (TextView)view.findViewById(R.id.tv_description);
            final Button readMoreButton = (Button)view.findViewById(R.id.btn_read_more);

            readMoreButton.setOnClickListener(listener);

            // Ellipsis can only be measured once the TextView has a Layout, and it can change when
            // new text is bound or the size changes, so the check runs on each layout change.
            descriptionView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateReadMore(isEllipsized(descriptionView), readMoreButton);
                }
            });
        }

        /**
         * The button becomes INVISIBLE rather than GONE when the text fits, so it keeps its space
         * in the layout.
         */
        public final void updateReadMore(Boolean ellipsized, Button readMoreButton) {
            this.ellipsized = ellipsized;
            applyReadMoreVisibility(readMoreButton);
        }

        public final void bindModel(PublicCollectionModel model) {
            detailView.setViewModel(model);
        }

        public final void applyReadMoreVisibility(Button readMoreButton) {
            readMoreButton.setVisibility(ellipsized ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Both casts assume the holder came from onCreateViewHolder and the item is a
        // PublicCollectionModel; anything else throws ClassCastException.
        DetailViewHolder holder = (DetailViewHolder)viewHolder;
        holder.bindModel((PublicCollectionModel)item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.detail_view_content, null);
        return new DetailViewHolder(view, this.clickListener);
    }

    /**
     * Returns true at the first line with ellipsized characters and false when no line has any,
     * including a TextView with zero lines.
     */
    public static boolean isEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        for (int i = 0; i < textView.getLineCount(); i++) {
            if (layout.getEllipsisCount(i) > 0) {
                return true;
            }
        }

        return false;
    }
}
