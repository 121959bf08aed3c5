/*
 * Builds a Leanback card for one episode. The constructors resolve a card style, wrap the context
 * in a theme with it, then inflate lb_ep_card_view into the card and cache its image, episode
 * badge, VIP row, progress bar, tag row and title. Callers fill the card through the setters and
 * reach the child views through the getters. Most setters return early when their view was not
 * found. setLayoutTags rebuilds the tag row on every call, so a reused card shows only the latest
 * tags.
 */
package app.leanback.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.Tags;

import java.util.ArrayList;

import jp.shts.android.library.TriangleLabelView;

import app.browse.AttrIds;

public class EpisodeCardView  extends BaseCardView {

    private ImageView mainImage;
    private TriangleLabelView episodeBadge;
    private LinearLayout vipLabel;
    private ProgressBar progressBar;
    private LinearLayout tagsLayout;
    private TextView titleView;

    public EpisodeCardView(Context context) {
        this(context, null);
    }

    public EpisodeCardView(Context context, AttributeSet attrs) {
        // Defaults defStyleAttr to the theme's imageCardViewStyle attribute; the one-argument
        // constructor reaches here with null attrs.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public EpisodeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super runs, so the base card and every view inflated later
        // through getContext() see the resolved style as a theme overlay.
        super(wrapContext(context, attrs, defStyleAttr), attrs, defStyleAttr);
        // The same style lookup runs a second time here, and its result goes to initView.
        int cardType = resolveStyle(context, attrs, defStyleAttr);
        initView(cardType);
    }

    public ImageView getImageView() {
        return mainImage;
    }


    public TriangleLabelView getTvEpisodeNum() {
        return episodeBadge;
    }


    public ProgressBar getProgressWatchingBar() {
        return  progressBar;
    }
    public LinearLayout getLayoutTags() {
        return tagsLayout;
    }
    public TextView getTitleView() {
        return this.titleView;
    }
    public void setTitleText(CharSequence text) {
        if(this.titleView == null) {
            return;
        }
        this.titleView.setText(text);
    }
    public void setTvEpisodeNum(Integer text) {

        if(this.episodeBadge == null) {
            return;
        }
        // Shown as the badge's primary text in decimal, so 12 displays as "12".
        this.episodeBadge.setPrimaryText(Integer.toString(text));
    }

    public void updateProgress(Integer playTime, Integer totalTime) {

        if(this.progressBar == null) {
            return;
        }
        // A zero for either value leaves the bar at whatever progress it already had, so a reused
        // card keeps its old value unless a nonzero pair is passed.
        if(playTime != 0 && totalTime != 0) {
            // Integer percentage, truncated: 450 of 1800 gives 45000 / 1800 = 25, and 599 of 1800
            // gives 59900 / 1800 = 33.
            int percentage = (playTime * 100) / totalTime;
            this.progressBar.setProgress(percentage);
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the label's space in the layout whether or not it shows.
     */
    public void setVipOnly (boolean isVip ) {
        if(isVip == true ) {
            this.vipLabel.setVisibility(View.VISIBLE);
        }else {
            this.vipLabel.setVisibility(View.INVISIBLE);
        }
    }

    public void setLayoutTags (ArrayList<Tags> tags ) {

        if(this.tagsLayout == null) {
            return;
        }
        // Clearing first makes each call replace the previous tags instead of appending to them.
        if(this.tagsLayout.getChildCount() > 0 ) {
            this.tagsLayout.removeAllViews();
        }
        // Text tags and icons are collected separately, so all text tags are added before all
        // icons whatever their order in the input.
        ArrayList<TextView> textTags = new ArrayList<>();
        ArrayList<ImageView>iconImage = new ArrayList<>();
        float scale = getContext().getResources().getDisplayMetrics().density;
        // The right-hand gap after each tag is 6dp converted to pixels: at density 2.0 this is 12
        // px.
        int marginPixels = (int)(6 * scale);

        if(tags != null && !tags.isEmpty()) {

            for(Tags t : tags) {
               // Tags without a name are skipped, even though only their text or icon is
               // displayed.
               if(t.getName() == null ) {
                   continue;
               }
                if(t.isIcon()) {

                    int  res = 0;

                        // Only these five icon codes map to a drawable; any other code leaves res
                        // at 0.
                        if (t.getIcon().contentEquals("20")  ) {
                            res = R.drawable.ic_icon_20;
                        } else if (t.getIcon().contentEquals("51")) {
                            res = R.drawable.ic_icon_51;
                        } else if (t.getIcon().contentEquals("hd")) {
                            res = R.drawable.ic_icon_hd;
                        } else if (t.getIcon().contentEquals("720")) {
                            res = R.drawable.ic_icon_720;
                        } else if (t.getIcon().contentEquals("4k")) {
                            res = R.drawable.ic_icon_4k;
                        }

                    if(res != 0) {

                        Drawable drawable = ContextCompat.getDrawable(getContext(),res);
                        // Multiplies the icon by the same colour the text tags use.
                        drawable.setColorFilter(ContextCompat.getColor(getContext(),R.color.show_detail_text), PorterDuff.Mode.MULTIPLY);
                        ImageView image = new ImageView(getContext());
                        // The height of 28 is in raw pixels, not scaled by density like the
                        // margin; with adjustViewBounds the width follows the drawable's aspect
                        // ratio.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 28);
                        lp.setMargins(0,0,marginPixels,0);
                        image.setLayoutParams(lp);
                        image.setImageDrawable(drawable);
                        image.setAdjustViewBounds(true);

                        iconImage.add(image);
                    }else {
                        // An icon tag with an unrecognised code is dropped rather than shown as
                        // text.
                        continue;
                    }

                }else {

                    TextView tagText = new TextView(getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0,0,marginPixels,0);
                    tagText.setLayoutParams(lp);
                    tagText.setText(t.getText());
                    tagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
                    tagText.setTextColor(ContextCompat.getColor(getContext(), R.color.show_detail_text));

                    textTags.add(tagText);
                }

            }

           for(TextView tv: textTags) {
               tagsLayout.addView(tv);
           }
            for(ImageView img: iconImage) {
                tagsLayout.addView(img);
            }
            // The row is visible with at least one text tag or icon. Otherwise it is GONE.
            if(textTags.isEmpty() && iconImage.isEmpty()) {
                this.tagsLayout.setVisibility(View.GONE);
            }else {
                this.tagsLayout.setVisibility(View.VISIBLE);

            }
        }else {
            // A null or empty list hides the row, which the clear above has already left with no
            // children.
            this.tagsLayout.setVisibility(View.GONE);
        }
    }

    private void initView(int cardType) {

        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root attaches the layout's views directly inside the card, so
        // the lookups below search the card itself.
        View rootView = inflater.inflate(R.layout.lb_ep_card_view, this);

        mainImage = (ImageView) rootView.findViewById(R.id.main_image);
        episodeBadge = rootView.findViewById(R.id.tv_episodeNum);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressWatchingBar);
        tagsLayout = rootView.findViewById(R.id.layout_tags);
        titleView = (TextView) rootView.findViewById(R.id.textView);
        vipLabel = rootView.findViewById(R.id.ll_vip_only);

        // The title style is fixed in code as 11dip black text, replacing whatever the layout
        // sets.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);


        titleView.setTextColor(Color.BLACK);
        // The VIP label starts hidden until setVipOnly(true) is called.
        vipLabel.setVisibility(View.INVISIBLE);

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
        // Returning false lets the framework apply alpha to the card without an offscreen buffer.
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
        // A style attribute given in XML wins. With no attrs or no style attribute, the style
        // comes from the theme entry at index 30 of AttrIds.themeAttrs, or 0 if the theme has
        // none.
        if (attrs == null) {
            style = 0;
        } else {
            style = attrs.getStyleAttribute();
        }
        if (style == 0) {
            TypedArray atts = context.obtainStyledAttributes(AttrIds.themeAttrs);
            style = atts.getResourceId(30, 0);
            // Recycling returns the TypedArray to the framework's pool, so it must not be read
            // afterwards.
            atts.recycle();
        }
        return style;
    }

    private static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr) {
        final int style = resolveStyle(context, attrs, defStyleAttr);
        // The wrapper applies the resolved style as the theme for everything built from this
        // context.
        return new ContextThemeWrapper(context, style);
    }
}
