/*
 * Collection season whose episodes carry purchase flags. It is serialized with its episode list
 * when a PublicCollectionModel is parcelled, and its one helper counts bought episodes.
 */
package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Season of a show in the user's collection with its episodes.
 */
public class PublicCollectionSeason implements Serializable {

    private String name;
    private Date startDate;
    private boolean isActive;
    private ArrayList<PublicCollectionEpisodeItem> collectionEpisodes;

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isActive() {
        return isActive;
    }

    public ArrayList<PublicCollectionEpisodeItem> getCollectionEpisodes() {
        return collectionEpisodes;
    }

    /**
     * Number of the season's episodes that are bought.
     */
    public int getNbTotalEpisodesBought() {
        int nbBought = 0;
        if (collectionEpisodes != null) {
            for (PublicCollectionEpisodeItem episode : collectionEpisodes) {
                // Counts isBought, the collection's purchase, not isAlreadyBought; e.g. 12
                // episodes with 4 flagged gives 4, and a missing list gives 0.
                if (episode.isBought()) {
                    nbBought++;
                }
            }
        }
        return nbBought;
    }
}
