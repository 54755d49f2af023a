/*
 * Stand-in for GreenDroid's PagedAdapter, which no registry serves: the adapter type that fills a
 * PagedView, one view a page.
 */
package greendroid.widget;

import android.widget.BaseAdapter;

public abstract class PagedAdapter extends BaseAdapter {
}
