/*
 * One method receives both lists in a single call, not one call per request.
 */
package app.catalogue;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import java.util.ArrayList;

/**
 * Called by CatalogueLoader once every catalogue request has answered, with the latest episodes
 * and the latest viewed episodes.
 */
public interface LoadCallback {
    void onLoaded(ArrayList<CatalogueEpisodeItemExtendedInformation> latestEpisodes, ArrayList<SmallEpisodeViewModel> latestViewed);
}
