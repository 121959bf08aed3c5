/*
 * Immutable value: the constructor sets the three fields once without checking for null, and the
 * getters only return them, so a card's id cannot change after creation.
 */
package app.settings;

import android.graphics.drawable.Drawable;

/**
 * One card of the settings grid: the id the click handler tests, its icon and its title.
 */
public class SettingsMenuItem {
    private final String id;
    private final Drawable icon;
    private final String title;

    public SettingsMenuItem(String id, Drawable icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
