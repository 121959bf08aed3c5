/*
 * Collects the fields of one recommendation through chained setters and turns them into a platform
 * Notification in build. Every setter stores its value and returns the same builder, so calls can
 * come in any order, and build reads all fields at once, so later setter calls only affect later
 * builds. The context, bitmaps and intent are transient, so a copy read back through Java
 * serialization has no context, images or intent. equals and hashCode leave those fields out, so
 * such a copy still compares equal to the builder it was saved from.
 */
package com.wellelia.wakanimapp.test.recommendations;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Objects;

/**
 * Builds one recommendation notification for the home screen before Android 8.0. The builders of
 * a run are kept in the LocalStore, so the context, images and intent are transient: two builders
 * are equal when their texts, id, group, priority, colour and progress are.
 */
public class RecommendationBuilder implements Serializable {

    /**
     * Needed by build to create the Notification.Builder, and there is no setter for it, so only
     * the constructor provides it.
     */
    private transient Context context;
    private transient Bitmap background;
    private transient Bitmap image;
    private transient PendingIntent intent;

    /**
     * Plain int fields stay 0 when their setter is never called, and build passes them on as they
     * are.
     */
    private int smallIcon;
    private int id;
    private int priority;
    private int color;
    private String title;
    private String description;
    private String group;
    /**
     * Boxed so that null can mean that no progress was given; build shows a progress bar only when
     * both values are non-null.
     */
    private Integer progressMax;
    private Integer progress;

    public RecommendationBuilder(Context context) {
        this.context = context;
    }

    public RecommendationBuilder setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public RecommendationBuilder setBackground(Bitmap background) {
        this.background = background;
        return this;
    }

    public RecommendationBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public RecommendationBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public RecommendationBuilder setGroup(String group) {
        this.group = group;
        return this;
    }

    /**
     * Both values are set together: a null for either, e.g. setProgress(100, null), leaves the
     * notification without a progress bar.
     */
    public RecommendationBuilder setProgress(Integer progressMax, Integer progress) {
        this.progressMax = progressMax;
        this.progress = progress;
        return this;
    }

    public RecommendationBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public RecommendationBuilder setIntent(PendingIntent intent) {
        this.intent = intent;
        return this;
    }

    public RecommendationBuilder setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public RecommendationBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public Notification build() {
        // The category, local-only and ongoing flags are the same for every recommendation; only
        // the remaining values come from the fields.
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLocalOnly(true)
                .setOngoing(true)
                .setSmallIcon(smallIcon)
                .setPriority(priority)
                .setContentTitle(title)
                .setContentText(description)
                .setGroup(group)
                .setColor(color)
                .setLargeIcon(image)
                .setContentIntent(intent);
        if (progressMax != null && progress != null) {
            // false makes the bar determinate, so it is drawn as progress out of progressMax, e.g.
            // 30 of 100 fills 30 percent.
            builder.setProgress(progressMax, progress, false);
        }
        if (background != null) {
            // Only a background switches the notification to the big-picture style; without one it
            // keeps the default style.
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(background));
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecommendationBuilder)) return false;
        RecommendationBuilder other = (RecommendationBuilder) o;
        // Compares every non-transient field, the boxed and String ones with Objects.equals so
        // that two nulls count as equal.
        return smallIcon == other.smallIcon && id == other.id && priority == other.priority && color == other.color
                && Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(group, other.group) && Objects.equals(progressMax, other.progressMax)
                && Objects.equals(progress, other.progress);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals, so equal builders always get equal
        // hashes, while builders differing only in icon, priority, colour or progress share a
        // hash.
        return Objects.hash(id, title, description, group);
    }
}
