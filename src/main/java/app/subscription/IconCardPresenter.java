/*
 * Renders settings menu entries as focusable icon cards. Binding copies a SettingsMenuItem's title
 * and icon onto a settings card, and unbinding clears the icon image so a recycled card drops the
 * old drawable.
 */
package app.subscription;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.leanback.cards.SettingsCardView;
import app.settings.SettingsMenuItem;

public class IconCardPresenter extends Presenter {

    public IconCardPresenter(Context context) {
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        SettingsCardView cardView = new SettingsCardView(parent.getContext()) {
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

        // Focusable in both modes so the card can be reached by directional navigation and in
        // touch mode.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Other item types are ignored, and the card keeps its previous title and icon.
        if (item instanceof SettingsMenuItem) {

            SettingsMenuItem settingsMenuItem = (SettingsMenuItem) item;

            SettingsCardView settingsCardView = ((SettingsCardView) viewHolder.view);
            settingsCardView.setTitle(settingsMenuItem.getTitle());
            settingsCardView.setIcon(settingsMenuItem.getIcon());

        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        View view = viewHolder.view;

        if (view instanceof SettingsCardView) {
            SettingsCardView settingsCardView = (SettingsCardView) viewHolder.view;
            // Only the icon is cleared; the title stays until the next bind replaces it.
            settingsCardView.getIcon().setImageDrawable(null);
        }

    }

}
