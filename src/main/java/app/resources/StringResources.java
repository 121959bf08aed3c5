package app.resources;

import com.wellelia.androidtv.R;

/**
 * String resource ids used outside the screens.
 */
public final class StringResources {

    /**
     * The action stored with each global-search suggestion; DeepLinksActivity acts on the same
     * action.
     */
    public static final int detailIntentAction = R.string.action_global_search;
}
