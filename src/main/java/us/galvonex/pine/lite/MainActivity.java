/*
 * Shows one MetricFragment page per stored Store in a swipeable paged view with a dot indicator
 * underneath. Lifecycle, page-change and menu callbacks post message codes to a main-thread
 * Handler, whose handleMessage dispatches them to update, updateUI, refresh or showStores. update
 * reconciles the fragments list against StoreDao.loadAll and then posts MESSAGE_UPDATE_UI. That
 * message binds or notifies the adapter, resets the dots and posts a refresh for each newly
 * created fragment. The fragments list is shared state, read by the adapter, the page listener and
 * the menu handlers. When no stores remain, the activity either opens StoreActivity to add one or
 * finishes.
 */
package us.galvonex.pine.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.galvonex.pine.lite.dao.StoreDao;
import us.galvonex.pine.lite.domain.Store;

public class MainActivity extends FragmentActivity {
    /**
     * Request code for the StoresActivity launch; onActivityResult does not check it and reacts to
     * every result the same way.
     */
    public static final int REQUEST_CODE_STORE_LIST = 0;
    /**
     * Codes read by handler.handleMessage: MESSAGE_UPDATE and MESSAGE_UPDATE_INTENT_IF_NONE both
     * run update(false), while MESSAGE_UPDATE_FINISH_IF_NONE runs update(true).
     */
    public static final int MESSAGE_UPDATE = 1;
    public static final int MESSAGE_UPDATE_UI = 2;
    public static final int MESSAGE_REFRESH = 3;
    public static final int MESSAGE_SHOW_STORES = 4;
    public static final int MESSAGE_FORCE_REFRESH = 5;
    public static final int MESSAGE_UPDATE_FINISH_IF_NONE = 6;
    public static final int MESSAGE_UPDATE_INTENT_IF_NONE = 7;

    /*-------------------------------------------------------------------------------------------*\
     * INNER CLASSES
    \*-------------------------------------------------------------------------------------------*/

    public static class PagedView extends greendroid.widget.PagedView {
        public PagedView(Context context) {
            super(context);
        }

        public PagedView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PagedView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Keeps its own reference to the adapter so updateUI can tell whether one has been bound
         * yet; getAdapter returns null until the first setAdapter.
         */
        @Override
        public void setAdapter(PagedAdapter adapter) {
            super.setAdapter(adapter);
            this.adapter = adapter;
        }

        public PagedAdapter getAdapter() {
            return adapter;
        }

        /**
         * The adapter.
         */
        private PagedAdapter adapter = null;
    }

    /*-------------------------------------------------------------------------------------------*\
     * INSTANCE OVERRIDES
    \*-------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // StoreDao construction can fail while loading its key; the checked exception is rethrown
        // unchecked, so the activity fails instead of running with no DAO.
        try {
            this.storeDao = new StoreDao(this);
        }
        catch(StoreDao.KeyLoadingException e) {
            throw new RuntimeException(e);
        }
        // The list must exist before the first message is handled, because update does nothing
        // while getFragments() is null.
        this.fragments = new ArrayList<MetricFragment>();
        this.pagedView = (PagedView) this.findViewById(R.id.pagedView);
        this.pageIndicator = (PageIndicator) this.findViewById(R.id.pageIndicator);

        // Posting defers the first store load until onCreate has returned; if no stores exist,
        // update(false) opens StoreActivity to add one.
        this.handler.sendMessage(this.handler.obtainMessage(MESSAGE_UPDATE_INTENT_IF_NONE));

        pagedView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
            @Override
            public void onStopTracking(greendroid.widget.PagedView pagedView) {}

            @Override
            public void onStartTracking(greendroid.widget.PagedView pagedView) {}

            @Override
            public void onPageChanged(greendroid.widget.PagedView pagedView, int previousPage, int newPage) {
                // newPage indexes both the indicator dots and the fragments list, because the
                // adapter shows fragments.get(i) on page i.
                getPageIndicator().setActiveDot(newPage);
                getHandler().sendMessage(
                        getHandler().obtainMessage(MESSAGE_REFRESH, getFragments().get(newPage))
                );
            }
        });

        this.pageIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPagedView().smoothScrollToNext();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before update has added fragments the list can be empty while the current page is 0, so
        // the bound check keeps get from throwing.
        if(this.pagedView.getCurrentPage() < this.fragments.size()) {
            MetricFragment metricFragment = this.fragments.get(this.pagedView.getCurrentPage());
            if(metricFragment != null) {
                // This is called after onCreate so we need to make sure this is refreshed because they
                // may have navigated away then navigated back
                this.handler.sendMessage(this.handler.obtainMessage(MESSAGE_REFRESH, metricFragment));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = false;

        if(this.pagedView.getCurrentPage() < this.fragments.size()) {
            // The refresh item is disabled while the current page's fragment reports isWorking, so
            // a second refresh cannot be started from the menu.
            menu.findItem(R.id.mainMenuRefresh).setEnabled(
                    this.fragments.get(this.pagedView.getCurrentPage()).isWorking() == false);

            // With no fragments this stays false, and Android then does not display the options
            // menu.
            success = super.onPrepareOptionsMenu(menu);
        }

        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; false passes it on to the default menu
        // handling.
        boolean status = true;

        switch (item.getItemId()) {
            case R.id.mainMenuRefresh: {
                if(this.pagedView.getCurrentPage() < this.fragments.size()) {
                    MetricFragment metricFragment = this.fragments.get(this.pagedView.getCurrentPage());
                    if(metricFragment != null) {
                        // Only this menu path sends a forced refresh; page changes, onResume and
                        // new fragments all request a non-forced one.
                        this.handler.sendMessage(this.handler.obtainMessage(MESSAGE_FORCE_REFRESH, metricFragment));
                    }
                    else {
                        status = false;
                    }
                }
                else {
                    status = false;
                }
                break;
            }
            case R.id.mainMenuStores: {
                this.handler.sendMessage(this.handler.obtainMessage(MESSAGE_SHOW_STORES));
                break;
            }
            default:
                status = false;
        }

        return status;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its code, reloads the stores; update(true) finishes the activity
        // when none remain, rather than launching StoreActivity again.
        this.handler.sendMessage(this.handler.obtainMessage(MESSAGE_UPDATE_FINISH_IF_NONE));
    }

    /*-------------------------------------------------------------------------------------------*\
     * INSTANCE - getters/settings
    \*-------------------------------------------------------------------------------------------*/

    List<MetricFragment> getFragments() {
        // Returns the live list, not a copy; update adds to and removes from it directly.
        return this.fragments;
    }

    StoreDao getStoreDao() {
        return this.storeDao;
    }

    PagedView getPagedView() {
        return this.pagedView;
    }

    PageIndicator getPageIndicator() {
        return this.pageIndicator;
    }

    PagedAdapter getPagedAdapter() {
        return this.pagedAdapter;
    }

    Handler getHandler() {
        return this.handler;
    }

    /*-------------------------------------------------------------------------------------------*\
     * ATTRIBUTES
    \*-------------------------------------------------------------------------------------------*/

    private List<MetricFragment> fragments = null;

    /**
     * Assigned in onCreate; update checks it for null before loading stores.
     */
    private StoreDao storeDao = null;

    private PagedView pagedView = null;

    private PageIndicator pageIndicator = null;

    /**
     * The paged view adapter.
     */
    private final PagedAdapter pagedAdapter = new PagedAdapter() {
        // The page count follows the fragments list, so every change to that list needs the
        // notifyDataSetChanged done in updateUI.
        @Override
        public int getCount() {
            return MainActivity.this.fragments.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A position past the list, or a fragment whose view has not been created yet, yields
            // a null view.
            if(position < getFragments().size()) {
                MetricFragment fragment = getFragments().get(position);
                if(fragment != null) {
                    view = fragment.getView();
                }
            }

            return view;
        }
    };

    /**
     * The handler.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message codes not listed here are ignored.
            switch(message.what) {
                case MESSAGE_UPDATE_INTENT_IF_NONE:
                case MESSAGE_UPDATE: {
                    this.update(false);
                    break;
                }
                case MESSAGE_UPDATE_FINISH_IF_NONE: {
                    this.update(true);
                    break;
                }
                case MESSAGE_UPDATE_UI: {
                    this.updateUI((Set<MetricFragment>)message.obj);
                    break;
                }
                case MESSAGE_REFRESH: {
                    this.refresh((MetricFragment)message.obj, false);
                    break;
                }
                case MESSAGE_FORCE_REFRESH: {
                    this.refresh((MetricFragment)message.obj, true);
                    break;
                }
                case MESSAGE_SHOW_STORES: {
                    this.showStores();
                    break;
                }
            }
        }

        private void update(boolean finishIfNone) {
            List<Store> stores;
            Set<MetricFragment> newFragments = new HashSet<MetricFragment>();
            // Starts with every cached fragment and gains the new ones, so the removal loop below
            // checks both against the loaded stores.
            Map<Store, MetricFragment> fragmentIndices = new HashMap<Store, MetricFragment>();
            FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(MainActivity.this.getFragments() != null && MainActivity.this.getStoreDao() != null) {
                try {
                    // A failed load is rethrown unchecked, ending the update with the transaction
                    // never committed.
                    stores = MainActivity.this.getStoreDao().loadAll();
                } catch (StoreDao.LoadingException e) {
                    throw new RuntimeException(e);
                }

                // Get all of the cached fragments
                for(MetricFragment metricFragment : MainActivity.this.getFragments()) {
                    // Stores that compare equal share one map entry, with the later fragment kept.
                    fragmentIndices.put(metricFragment.getStore(), metricFragment);
                }

                // Add any sources that need inflating
                for(Store store : stores) {
                    if (fragmentIndices.containsKey(store) == false) {
                        // Example: cached fragments for stores A and B with loadAll returning B
                        // and C; C gets a new fragment appended, then A's fragment is removed,
                        // leaving [B, C].
                        MetricFragment metricFragment = MetricFragment.newInstance(store);

                        metricFragment.setContainer(MainActivity.this.getPagedView());
                        fragmentIndices.put(store, metricFragment);
                        newFragments.add(metricFragment);
                        // Container id 0 adds the fragment without placing its view in any layout;
                        // the adapter's getView hands that view to the paged view instead.
                        fragmentTransaction.add(0, metricFragment);
                        MainActivity.this.getFragments().add(metricFragment);
                    }
                }

                // Remove any sources that are no longer in the list
                for(Map.Entry<Store, MetricFragment> entry : fragmentIndices.entrySet()) {
                    // Removal uses List.contains, so it depends on Store equality just as the map
                    // lookups do.
                    if (stores.contains(entry.getKey()) == false) {
                        fragmentTransaction.remove(entry.getValue());
                        MainActivity.this.getFragments().remove(entry.getValue());
                    }
                }

                // Unlike commit, commitAllowingStateLoss does not throw if the activity's state
                // has already been saved, for example when update runs after onActivityResult.
                fragmentTransaction.commitAllowingStateLoss();

                // An empty list means every store was removed or none were ever saved.
                if(MainActivity.this.getFragments().size() < 1) {
                    if(finishIfNone == true) {
                        MainActivity.this.finish();
                    }
                    else {
                        Intent store = new Intent(MainActivity.this, StoreActivity.class);

                        // A blank Store asks StoreActivity to create a new one; the request code
                        // is sent both as an extra and as the result request code.
                        store.putExtra("store", new Store());
                        // REQUEST_STORE_ADD differs from REQUEST_CODE_STORE_LIST, but
                        // onActivityResult treats both alike.
                        store.putExtra("requestCode", StoreActivity.REQUEST_STORE_ADD);
                        startActivityForResult(store, StoreActivity.REQUEST_STORE_ADD);
                    }
                }
                else {
                    // The UI update runs as a separate message carrying only the fragments created
                    // in this pass, so only they get their first refresh.
                    this.sendMessage(this.obtainMessage(MESSAGE_UPDATE_UI, newFragments));
                }
            }
        }

        private void updateUI(Set<MetricFragment> newFragments) {
            if(MainActivity.this.getPagedView() != null
                    && MainActivity.this.getPageIndicator() != null
                    && MainActivity.this.getPagedAdapter() != null
                    && MainActivity.this.getFragments() != null) {

                // The first call binds the adapter; later calls keep the current page in range and
                // notify the adapter of the changed list.
                if (MainActivity.this.getPagedView().getAdapter() == null) {
                    MainActivity.this.getPagedView().setAdapter(MainActivity.this.getPagedAdapter());
                }
                else {
                    // Example: on page 2 of three pages, deleting two stores leaves one fragment,
                    // so the view scrolls to page 0 before the adapter is notified.
                    if (MainActivity.this.getPagedView().getCurrentPage() >= MainActivity.this.getFragments().size()) {
                        MainActivity.this.getPagedView().scrollToPage(MainActivity.this.getFragments().size() - 1);
                    }
                    MainActivity.this.getPagedAdapter().notifyDataSetChanged();
                }

                // Dot count and active dot are reset on every call to match the list and the
                // current page.
                MainActivity.this.getPageIndicator().setDotCount(MainActivity.this.getFragments().size());
                MainActivity.this.getPageIndicator().setActiveDot(MainActivity.this.getPagedView().getCurrentPage());

                // Each new fragment gets its own MESSAGE_REFRESH, so the refreshes run one per
                // handler pass after this method returns.
                for (MetricFragment metricFragment : newFragments) {
                    this.sendMessage(this.obtainMessage(MESSAGE_REFRESH, metricFragment));
                }
            }
        }

        private void refresh(MetricFragment metricFragment, boolean force) {
            // A message posted with no fragment is ignored.
            if(metricFragment != null) {
                metricFragment.refresh(force);
            }
        }

        private void showStores() {
            // The result returns through onActivityResult, which posts
            // MESSAGE_UPDATE_FINISH_IF_NONE to reload the stores.
            MainActivity.this.startActivityForResult(
                    new Intent(MainActivity.this, StoresActivity.class),
                    REQUEST_CODE_STORE_LIST);
        }
    };
}
