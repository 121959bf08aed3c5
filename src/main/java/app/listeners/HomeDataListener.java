/*
 * Callback for the home screen data: one call delivers all six lists together, not one call per
 * request.
 */
package app.listeners;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import java.util.ArrayList;

/**
 * Receives the home lists once HomeDataLoader has an answer to every request. A list whose request
 * failed is empty, never null.
 */
public interface HomeDataListener {
    /**
     * Several parameters share an element type, so callers must keep this order: viewed, latest,
     * latest free, latest shows, popular shows, continue watching.
     */
    void onHomeDataLoaded(ArrayList<SmallEpisodeViewModel> viewedEpisodes,
                          ArrayList<CatalogueEpisodeItemExtendedInformation> latestEpisodes,
                          ArrayList<CatalogueEpisodeItemExtendedInformation> latestFreeEpisodes,
                          ArrayList<CatalogueShow> latestShows,
                          ArrayList<CatalogueShow> popularShows,
                          ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodes);
}
