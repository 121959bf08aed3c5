/*
 * Supplies the pages of a ViewPager from a list by mapping each page index to a list position.
 * getCount and getListPosition must agree on the layout: when wrapping, pages 0 and count-1 are
 * the copies and pages 1 to size are the items; otherwise pages equal positions. instantiateItem
 * has the subclass create and then bind a view for the mapped position and adds it to the
 * container, and destroyItem removes that same view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over a list of items, for LoopingViewPager. When infinite with more than one item, a copy
 * of the last item comes before the first page and a copy of the first item after the last, so the
 * pager wraps around by jumping from a copy to its item.
 */
public abstract class BaseListAdapter<T> extends PagerAdapter {

    protected Context adapterContext;
    /**
     * The list is not copied, and every count and position method reads its size at the time of
     * the call.
     */
    protected List<T> items;
    private final boolean infinite;

    public BaseListAdapter(Context context, ArrayList<T> items, boolean infinite) {
        this.adapterContext = context;
        this.items = items;
        this.infinite = infinite;
    }

    protected abstract View createView(int position, ViewGroup parent, int type);

    protected abstract void bindView(View view, int position, int type);

    public int getListCount() {
        return items.size();
    }

    public boolean isInfinite() {
        // A list with zero or one item never wraps, even when infinite was requested.
        return infinite && items.size() > 1;
    }

    /**
     * The item a page shows.
     */
    public int getListPosition(int page) {
        if (!isInfinite()) {
            return page;
        }
        // Example with three items: page 0 gives (0-1+3)%3 = 2, the last item; page 1 gives 0;
        // page 4 gives 6%3 = 0, the first item again.
        return (page - 1 + items.size()) % items.size();
    }

    @Override
    public int getCount() {
        return isInfinite() ? items.size() + 2 : items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int page) {
        int position = getListPosition(page);
        View view = createView(position, container, 0);
        bindView(view, position, 0);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int page, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
