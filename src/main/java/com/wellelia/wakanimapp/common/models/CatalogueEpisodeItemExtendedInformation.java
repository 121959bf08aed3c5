/*
 * Adds to the base episode its title, show, subtitles, leaps and one stream URL per access kind.
 * Since only one stream is filled in, the other two are left unset.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * Episode with its show, subtitles, leaps and stream URLs. Only the stream matching the user's
 * rights (premium, SVOD or free) is filled in.
 */
public class CatalogueEpisodeItemExtendedInformation extends CatalogueEpisodeItem {

    private String title;
    private CatalogueShow show;
    private ArrayList<Subtitle> subtitles;
    private ArrayList<ParsedLeaps> parsedLeaps;
    private String episodePremiumStreaming;
    private String episodeSVODStreaming;
    private String episodeFreeStreaming;

    public String getTitle() {
        return title;
    }

    public CatalogueShow getShow() {
        return show;
    }

    public ArrayList<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * Never null: an episode sent without leaps has an empty list.
     */
    public ArrayList<ParsedLeaps> getParsedLeaps() {
        // The empty list is stored, so later calls return that same list and anything added to it
        // stays.
        if (parsedLeaps == null) {
            parsedLeaps = new ArrayList<>();
        }
        return parsedLeaps;
    }

    public String getEpisodePremiumStreaming() {
        return episodePremiumStreaming;
    }

    public String getEpisodeSVODStreaming() {
        return episodeSVODStreaming;
    }

    public String getEpisodeFreeStreaming() {
        return episodeFreeStreaming;
    }
}
