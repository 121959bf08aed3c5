/*
 * Binds intro slides into list rows inflated from one item layout. For each position, bindView
 * loads two asset fonts and reads that position's slide. It then sets the slide's icon, title and
 * description on the row. On devices without a permanent menu key and with display density below
 * 2.0, it also hides the icon and recolours the title.
 */
package app.plans;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media.R;

import java.util.ArrayList;

import app.adapter.BaseListAdapter;

public class PlanAdapter extends BaseListAdapter<IntroSlide> {

    private Context context;

    public PlanAdapter(Context context, ArrayList<IntroSlide> slides,boolean infinite) {
        super(context, slides,infinite);
        this.context = context;
    }

    @Override
    protected View createView(int pPosition, ViewGroup pParent, int pType) {
        return LayoutInflater.from(adapterContext).inflate(com.wellelia.androidtv.R.layout.item_intro_view, pParent, false);
    }

    @Override
    protected void bindView(View pView, int pPosition, int pType) {
        // Both typefaces are created from assets again on every bind, not cached between rows.
        Typeface geomanistM = Typeface.createFromAsset(context.getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface geomanistR = Typeface.createFromAsset(context.getAssets(), "fonts/geomanist-regular-webfont.ttf");

        IntroSlide slide = items.get(pPosition);

        ImageView icon = pView.findViewById(R.id.icon);
        TextView title = (TextView)pView.findViewById(R.id.title);
        TextView desc = (TextView)pView.findViewById(com.wellelia.androidtv.R.id.desc);


        // The condition depends only on the device, not the position, so every row takes the same
        // branch. For example, density 1.5 without a menu key hides the icon; density 2.0 keeps
        // it. The drawable is still set below even when the icon is hidden.
        boolean hasMenu = ViewConfiguration.get(adapterContext).hasPermanentMenuKey();
        if (!hasMenu && context.getResources().getDisplayMetrics().density < 2.0f) {
            icon.setVisibility(View.GONE);
            title.setTextColor(context.getResources().getColor(com.wellelia.androidtv.R.color.colorSubscriptionText));
        }

        icon.setImageDrawable(ContextCompat.getDrawable(context, slide.getIconRes()));
        title.setTypeface(geomanistM);
        title.setText(slide.getTitle());
        desc.setTypeface(geomanistR);
        desc.setText(slide.getDescription());

    }

}
