/*
 * Builds a Leanback card for a show, made of an image, a bold title and a rating bar. Construction
 * resolves a style from the XML style attribute or the theme, wraps the context in a theme with
 * it, and inflates lb_show_card_view into the card, caching the three views. Callers load the
 * image through getImageView and set the title and rating with the setters, which return early
 * when their view is missing. Selection changes keep the title visible.
 */
package app.leanback.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;

import com.wellelia.androidtv.R;

import app.browse.AttrIds;

public class ShowCardView extends BaseCardView {
    private ImageView imageView;
    private TextView titleView;
    private RatingBar ratingBar;

    public ShowCardView(Context context) {
        this(context, null);
    }

    public ShowCardView(Context context, AttributeSet attrs) {
        // Defaults defStyleAttr to the theme's imageCardViewStyle attribute; the one-argument
        // constructor reaches here with null attrs.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public ShowCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Wrapping before super means the base card and the inflated layout both resolve
        // attributes against the chosen style.
        super(wrapContext(context, attrs, defStyleAttr), attrs, defStyleAttr);
        int cardType = resolveStyle(context, attrs, defStyleAttr);
        initView(cardType);
    }

    public ImageView getImageView() {
        return imageView;
    }


    public void setTitleText(CharSequence text) {
        if(this.titleView == null) {
            return;
        }
        this.titleView.setText(text);
    }

    public void setRatingPop(Float v) {
        if(this.ratingBar == null) {
            return;
        }
        // The value is unboxed and handed to the RatingBar with no scaling here, so its meaning
        // depends on the bar's star count and step size.
        this.ratingBar.setRating(v);
    }

    private void initView(int cardType) {

        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.lb_show_card_view, this);

        imageView = (ImageView) rootView.findViewById(R.id.main_image);
        titleView = (TextView) rootView.findViewById(R.id.textView);
        // The title style is fixed in code as 11dip bold black text, replacing whatever the layout
        // sets.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        titleView.setTypeface(null, Typeface.BOLD);

        titleView.setTextColor(Color.BLACK);

        ratingBar = (RatingBar) rootView.findViewById(R.id.rating);

        // The card background is set to white in code.
        this.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));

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

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The title is forced visible after the base class handles any selection change, selected
        // or not.
        titleView.setVisibility(View.VISIBLE);
    }

    private static int resolveStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        int style = 0;
        // A style attribute given in XML wins; otherwise the style comes from the theme entry at
        // index 30 of AttrIds.themeAttrs, defaulting to 0.
        if (attrs == null) {
            style = 0;
        } else {
            style = attrs.getStyleAttribute();
        }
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
