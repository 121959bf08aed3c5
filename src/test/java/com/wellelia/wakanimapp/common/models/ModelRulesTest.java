/*
 * Checks model rules that need no Android: whether a User's SVOD still counts given its end date,
 * and the values that FullShowExtended and PublicCollectionSeason derive once Gson fills them from
 * JSON. The JSON keys must match the models' field names for Gson to set them.
 */
package com.wellelia.wakanimapp.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Date;

public class ModelRulesTest {

    /**
     * One day in milliseconds keeps both end dates far from the current time, so the result never
     * hinges on timing.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Users built here differ only in their SVOD end date, and every other constructor argument is
     * fixed.
     */
    private static User userEndingAt(Date svodEndDateUtc) {
        return new User("u1", "", 0, true, svodEndDateUtc, "name", "access", "refresh", "",
                false, false, false, "", false);
    }

    @Test
    public void subscriptionCountsOnlyUntilItsEndDate() {
        assertTrue(userEndingAt(new Date(System.currentTimeMillis() + DAY)).isAccountValidSVOD());
        assertFalse(userEndingAt(new Date(System.currentTimeMillis() - DAY)).isAccountValidSVOD());
        // A user with no end date never counts as subscribed.
        assertFalse(userEndingAt(null).isAccountValidSVOD());
    }

    @Test
    public void nextEpisodeProgressAndBoughtCountComeFromTheEpisodes() {
        FullShowExtended show = new Gson().fromJson("{\"idShowItem\":7,\"isContinueWatching\":true,"
                + "\"nextEpisodeToSee\":{\"id\":42,\"numero\":3,\"playTime\":300,\"duration\":1200}}",
                FullShowExtended.class);
        assertEquals(42, show.getNextEpisodeToSee().getEpisodeId());
        // 300 s played of 1200 s gives 300 / 1200 = 25 percent.
        assertEquals(25, show.getProgressNextEpisode());

        PublicCollectionSeason season = new Gson().fromJson("{\"collectionEpisodes\":["
                + "{\"episodeId\":1,\"isBought\":true},{\"episodeId\":2,\"isBought\":false},"
                + "{\"episodeId\":3,\"isBought\":true}]}", PublicCollectionSeason.class);
        // Episodes 1 and 3 have isBought true, which makes two.
        assertEquals(2, season.getNbTotalEpisodesBought());
    }
}
