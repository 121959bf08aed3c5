/*
 * Covers in-app search, the search suggestions that LocalShowsProvider serves from data stored by
 * ProvideDataLocalShowsService, and global-search deep links, all signed in as the subscriber by
 * signIn before each test. started peeks at the next started activity without consuming it, so a
 * test can check it more than once. suggestions queries the provider's suggestion path with the
 * query text as the only selection argument.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import androidx.leanback.widget.ListRow;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.test.globalsearch.LocalShowsProvider;
import com.wellelia.wakanimapp.test.globalsearch.ProvideDataLocalShowsService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

public class SearchTest extends AppTestBase {

    /**
     * Robolectric's application, used for the content resolver and string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        logIn("subscriber@example.com", "password1");
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        // Null when nothing was started or when a different screen was.
        return intent != null && screen.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }

    private static ListRow firstRow(SearchFragment search) {
        return (ListRow) search.getResultsAdapter().get(0);
    }

    @Test
    public void typedTextListsMatchingShowsAndANonMatchLeavesOnlyTheEmptyRow() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment search = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.search_fragment);
        EditText editor = activity.findViewById(R.id.lb_search_text_editor);

        // The upper-case "BAKE" still finds Starlight Bakery, so matching ignores case.
        editor.setText("BAKE");
        assertTrue(idleUntil(() -> search.hasResults(), 10000));
        ListRow results = firstRow(search);
        assertEquals(1, results.getAdapter().size());
        CatalogueShow show = (CatalogueShow) results.getAdapter().get(0);
        assertEquals("Starlight Bakery", show.getName());

        // Clicking a result starts the details screen with that show's id.
        search.getRowsFragment().getOnItemViewClickedListener().onItemClicked(null, show, null, results);
        assertEquals(show.getIdShowItem(), started(activity, DetailsActivity.class).getIntExtra("idShowItem", 0));

        editor.setText("no such show");
        assertTrue(idleUntil(() -> !search.hasResults(), 5000));
        // A text that matches nothing leaves one row, headed by the empty-result text and holding
        // no items.
        assertEquals(activity.getString(R.string.search_result_empty_text), firstRow(search).getHeaderItem().getName());
        assertEquals(0, firstRow(search).getAdapter().size());
    }

    private Cursor suggestions(String query) {
        Uri uri = Uri.parse("content://" + LocalShowsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The selection is " ?" and the typed text is its only argument.
        return app.getContentResolver().query(uri, null, " ?", new String[]{query}, null);
    }

    private int suggestionCount(String query) {
        try (Cursor cursor = suggestions(query)) {
            // try-with-resources closes the cursor once it has been counted.
            return cursor.getCount();
        }
    }

    @Test
    public void serviceStoresTheCatalogueThatTheProviderSuggests() {
        Robolectric.setupContentProvider(LocalShowsProvider.class, LocalShowsProvider.AUTHORITY);
        // startCommand with flags 0 and start id 1 runs the service, which stores the catalogue
        // behind the provider.
        Robolectric.buildService(ProvideDataLocalShowsService.class).create().startCommand(0, 1);
        // An empty query matches all five stored shows, so a count of 5 means the store is full.
        assertTrue(idleUntil(() -> suggestionCount("") == 5, 10000));

        try (Cursor cursor = suggestions("bake")) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            assertEquals("Starlight Bakery", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // The intent data id is the show's id, 2 for Starlight Bakery.
            assertEquals("2", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
            assertEquals(app.getString(R.string.action_global_search), cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
        }
    }

    @Test
    public void globalSearchLinkOpensTheShowDetails() {
        // The link's path ends in the show id, 3, which the deep-link screen passes on to the
        // details screen.
        Intent link = new Intent(app.getString(R.string.action_global_search), Uri.parse("content://" + LocalShowsProvider.AUTHORITY + "/show/3"));
        DeepLinksActivity activity = Robolectric.buildActivity(DeepLinksActivity.class, link).setup().get();
        assertTrue(idleUntil(() -> started(activity, DetailsActivity.class) != null, 10000));
        assertEquals(3, started(activity, DetailsActivity.class).getIntExtra("idShowItem", 0));
    }
}
