/*
 * Leap section of an episode as start and end offsets plus a type string, with a helper that maps
 * the type to its button label from string resources.
 */
package com.wellelia.wakanimapp.common.models;

import android.content.Context;

import com.wellelia.androidtv.R;

/**
 * Part of an episode the viewer may leap over, from start to end in seconds. type names the part:
 * TYPE_OPENING, TYPE_ENDING, TYPE_RECAP or TYPE_PREVIEW.
 */
public class ParsedLeaps {

    public static final String TYPE_OPENING = "opening";
    public static final String TYPE_ENDING = "ending";
    public static final String TYPE_RECAP = "recap";
    public static final String TYPE_PREVIEW = "preview";

    private double start;
    private double end;
    private String type;

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public String getType() {
        return type;
    }

    /**
     * Label of the leap button for a type; an unknown or null type gets the plain skip label.
     */
    public static CharSequence getParsedLeapsTypeStrByType(Context context, String type) {
        // Calling equals on the constant lets a null type reach the default without a null check.
        // Matching is case-sensitive, so "Opening" also gets the plain label.
        if (TYPE_OPENING.equals(type)) {
            return context.getString(R.string.leaps_skip_opening);
        } else if (TYPE_ENDING.equals(type)) {
            return context.getString(R.string.leaps_skip_ending);
        } else if (TYPE_RECAP.equals(type)) {
            return context.getString(R.string.leaps_skip_recap);
        } else if (TYPE_PREVIEW.equals(type)) {
            return context.getString(R.string.leaps_skip_preview);
        }
        // E.g. "ending" gets leaps_skip_ending, while "credits" lands here.
        return context.getString(R.string.leaps_skip);
    }
}
