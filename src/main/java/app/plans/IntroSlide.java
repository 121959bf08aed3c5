/*
 * Immutable value for one intro slide: the constructor sets all three fields once without checking
 * for null, and the getters only read them back.
 */
package app.plans;

/**
 * One slide of the intro carousel: an icon drawable, a title and a description.
 */
public class IntroSlide {

    private final int iconRes;
    private final String title;
    private final String description;

    public IntroSlide(int iconRes, String title, String description) {
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
