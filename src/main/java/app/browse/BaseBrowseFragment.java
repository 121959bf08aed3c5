/*
 * A leanback vertical grid that can be the main page of a browse fragment. It holds one
 * MainFragmentAdapter for its whole life and, once its view exists, uses it to tell the browse
 * host that the view is ready.
 */
package app.browse;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;

/**
 * Grid page that MainFragmentTV can show for a header: a vertical grid that hands the browse
 * fragment the MainFragmentAdapter it asks every page for.
 */
public class BaseBrowseFragment extends VerticalGridSupportFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Created with the fragment and returned on every call, so the host always sees the same
     * adapter.
     */
    private final BrowseSupportFragment.MainFragmentAdapter<BaseBrowseFragment> mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is null while the page is not shown inside a browse fragment.
        if (mainFragmentAdapter.getFragmentHost() != null) {
            mainFragmentAdapter.getFragmentHost().notifyViewCreated(mainFragmentAdapter);
        }
    }
}
