/*
 * Builds a Leanback card that pairs an icon with a title for a settings entry. Construction
 * resolves a style from the XML style attribute or the theme, wraps the context in a theme with
 * it, and inflates settings_card_view into the card. setTitle and setIcon fill the cached views
 * and are skipped when a view is missing, while getIcon hands out the ImageView itself for direct
 * changes.
 */
package app.leanback.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.wellelia.androidtv.R;

import app.browse.AttrIds;

public class SettingsCardView extends BaseCardView {
    private TextView settingsTitleView;
    private ImageView iconView;

    public SettingsCardView(Context context) {
        this(context, null);
    }

    public SettingsCardView(Context context, AttributeSet attrs) {
        // Defaults defStyleAttr to the theme's imageCardViewStyle attribute; the one-argument
        // constructor reaches here with null attrs.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public SettingsCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Wrapping before super means the base card and the inflated layout both resolve
        // attributes against the chosen style.
        super(wrapContext(context, attrs, defStyleAttr), attrs, defStyleAttr);
        int cardType = resolveStyle(context, attrs, defStyleAttr);
        initView(cardType);
    }


    public void setTitle(String inputText ){

        if(settingsTitleView != null){
            settingsTitleView.setText(inputText);
        }
    }

    public void setIcon(Drawable icon) {

        if(iconView != null) {
            // Passing a null drawable clears the icon, because ImageView accepts null here.
            iconView.setImageDrawable(icon);
        }
    }

    public ImageView getIcon() {
        return iconView;
    }

    private void initView(int cardType) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root puts the layout's views inside the card, so the lookups
        // below search the card itself.
        View rootView = inflater.inflate(R.layout.settings_card_view, this);

        LinearLayout settingsLayout = (LinearLayout) rootView.findViewById(R.id.layout_settings_card);
        iconView =  (ImageView) rootView.findViewById(R.id.settings_icon);
        settingsTitleView =  (TextView) rootView.findViewById(R.id.settings_title);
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
