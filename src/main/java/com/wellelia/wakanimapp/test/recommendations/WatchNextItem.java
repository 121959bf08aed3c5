/*
 * Holds the fields of one Watch Next entry, filled in through the nested Builder and read through
 * getters. The Builder writes straight into the one item it creates up front, and build returns
 * that same object, so setter calls made after build still change an item already handed out.
 * Several setters store under another name than they take: setId fills internalId, setEpisodeTitle
 * fills description and setImageUrl fills posterUrl.
 */
package com.wellelia.wakanimapp.test.recommendations;

import java.io.Serializable;

/**
 * One episode for the Watch Next row, handed to AddWatchNextService in an Intent extra. The id is
 * used as the row's internal provider id, the episode title as its description.
 */
public class WatchNextItem implements Serializable {

    private String internalId;
    private String contentId;
    private String title;
    private String description;
    private String posterUrl;
    /**
     * Numbers whose setter is never called stay 0; strings stay null.
     */
    private int episodeNumber;
    private long playbackPosition;
    private long durationMillis;

    public String getInternalId() {
        return internalId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public static class Builder {
        /**
         * Created together with the builder; every setter writes into it and build hands it out
         * without copying.
         */
        private final WatchNextItem item = new WatchNextItem();

        public Builder setId(String id) {
            item.internalId = id;
            return this;
        }

        public Builder setContentId(String contentId) {
            item.contentId = contentId;
            return this;
        }

        public Builder setTitle(String title) {
            item.title = title;
            return this;
        }

        public Builder setEpisodeTitle(String episodeTitle) {
            item.description = episodeTitle;
            return this;
        }

        /**
         * The int argument widens into the long field unchanged, so this setter cannot give a
         * value above Integer.MAX_VALUE.
         */
        public Builder setDuration(int duration) {
            item.durationMillis = duration;
            return this;
        }

        public Builder setEpisodeNumber(int episodeNumber) {
            item.episodeNumber = episodeNumber;
            return this;
        }

        /**
         * Widened from int in the same way as the duration.
         */
        public Builder setPlaybackPosition(int playbackPosition) {
            item.playbackPosition = playbackPosition;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            item.posterUrl = imageUrl;
            return this;
        }

        public WatchNextItem build() {
            return item;
        }
    }
}
