/*
 * Builds a Leanback card that shows a genre title and a quantity text. The style is taken from the
 * XML style attribute or, failing that, the theme, and the context is wrapped in a theme with it
 * before genres_card_view is inflated into the card. setTitle and setQuantity write straight into
 * the cached text views, and each does nothing if its view was not found.
 */
package app.leanback.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.wellelia.androidtv.R;

import app.browse.AttrIds;

public class GenresCardView extends BaseCardView {
    private TextView genresTitleView;
    private TextView quantityView;

    public GenresCardView(Context context) {
        this(context, null);
    }

    public GenresCardView(Context context, AttributeSet attrs) {
        // Defaults defStyleAttr to the theme's imageCardViewStyle attribute; the one-argument
        // constructor reaches here with null attrs.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public GenresCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Wrapping before super means the base card and the inflated layout both resolve
        // attributes against the chosen style.
        super(wrapContext(context, attrs, defStyleAttr), attrs, defStyleAttr);
        int cardType = resolveStyle(context, attrs, defStyleAttr);
        initView(cardType);
    }
    public void setTitle(String inputText ){

        // If the layout has no genres_title view, the call has no effect.
        if(genresTitleView != null){
            genresTitleView.setText(inputText);
        }
    }
    public void setQuantity(String inputText ){

        if(quantityView != null){
            quantityView.setText(inputText);
        }
    }

    private void initView(int cardType) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root puts the layout's views inside the card, so the lookups
        // below search the card itself.
        View rootView = inflater.inflate(R.layout.genres_card_view, this);

        LinearLayout genresLayout = (LinearLayout) rootView.findViewById(R.id.layout_genres_card);
        genresTitleView =  (TextView) rootView.findViewById(R.id.genres_title);
        quantityView = (TextView) rootView.findViewById(R.id.genres_quantity);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework fade the card without an offscreen buffer.
        return false;
    }



    private static int resolveStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        int style = 0;
        if (attrs == null) {
            style = 0;
        } else {
            style = attrs.getStyleAttribute();
        }
        // Without an XML style attribute, the style comes from the theme entry at index 30 of
        // AttrIds.themeAttrs, defaulting to 0.
        if (style == 0) {
            TypedArray atts = context.obtainStyledAttributes(AttrIds.themeAttrs);
            style = atts.getResourceId(30, 0);
            // The TypedArray is pooled by the framework and must be recycled once it has been
            // read.
            atts.recycle();
        }
        return style;
    }

    private static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr) {
        final int style = resolveStyle(context, attrs, defStyleAttr);
        return new ContextThemeWrapper(context, style);
    }
}
