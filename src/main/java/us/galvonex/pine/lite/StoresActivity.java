/*
 * Shows the saved stores in a list and opens a separate editing screen to add or change one. Every
 * action goes through a Handler on the main thread. A refresh message starts RefreshTask, which
 * reads all stores through StoreDao off the UI thread and then reconciles the list adapter in
 * place. Add and edit messages start StoreActivity for a result, and returning from it posts
 * another refresh whatever the result code. The Done menu item closes the list with RESULT_OK.
 */
package us.galvonex.pine.lite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ModernAsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.List;

import us.galvonex.pine.lite.dao.StoreDao;
import us.galvonex.pine.lite.domain.Store;

public class StoresActivity extends FragmentActivity {



    /**
     * Message codes for the handler; add and edit share one branch and differ only in whether the
     * message carries a Store.
     */
    private static final int MESSAGE_REFRESH = 1;
    private static final int MESSAGE_STORE_ADD = 2;
    private static final int MESSAGE_STORE_EDIT = 3;
    
    
    private ArrayAdapter<Store> listAdapter = null;
    /**
     * Built while the activity is constructed on the main thread, so its messages run on that
     * looper after the current callback returns.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH: refresh(); break;
                case MESSAGE_STORE_ADD:
                case MESSAGE_STORE_EDIT: 
                    // An add message carries no object, so showStore gets null and passes a blank
                    // Store.
                    showStore((Store) msg.obj);
                    break;
            }
        }
        
        private void refresh() {
            new RefreshTask().execute();
        }
        
        private void showStore(Store store) {
            Intent intent = new Intent(StoresActivity.this, StoreActivity.class);
            // The request code picks the mode from whether a store was given, and is sent both as
            // an extra and as the result request code; for an add a fresh Store is passed, so the
            // extra is never null.
            int requestCode = store == null ? StoreActivity.REQUEST_STORE_ADD : StoreActivity.REQUEST_STORE_EDIT;
            intent.putExtra("store", store == null ? new Store() : store);
            intent.putExtra("requestCode", requestCode);
            startActivityForResult(intent, requestCode);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title must be requested before setContentView, and its layout can be set only
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.stores);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        ((TextView) findViewById(R.id.windowTitleTextView)).setText(R.string.volusion_stores);

        // Each row shows only the store's host; a recycled row view is reused, and a new one is
        // inflated only when none is offered.
        listAdapter = new ArrayAdapter<Store>(this, R.layout.stores_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.stores_list_item, parent, false);
                }
                TextView content = (TextView) view.findViewById(R.id.storesListItemTextView);
                content.setText(getListAdapter().getItem(position).getHost());
                return view;
            }
        };

        ListView listView = (ListView) findViewById(R.id.storeListView);
        // The blank header takes list position 0; the click handler reads from
        // parent.getAdapter(), the header-aware wrapper, so positions map to the right store
        // without subtracting one.
        listView.addHeaderView(new View(StoresActivity.this));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Store store = (Store) parent.getAdapter().getItem(position);
                getHandler().sendMessage(getHandler().obtainMessage(MESSAGE_STORE_EDIT, store));
            }
        });
        
        // The initial load is queued rather than run directly, so it starts after onCreate
        // finishes.
        handler.sendMessage(handler.obtainMessage(MESSAGE_REFRESH));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stores, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.storesMenuDone:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.storesMenuAdd:
                handler.sendMessage(handler.obtainMessage(MESSAGE_STORE_ADD));
                break;
            default: handled = false;
        }
        return handled;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.sendMessage(handler.obtainMessage(MESSAGE_REFRESH));
    }

    ArrayAdapter<Store> getListAdapter() {
        return this.listAdapter;
    }
    
    Handler getHandler() {
        return this.handler;
    }

    /**
     * Loads in the background and applies the result on the main thread; a DAO failure is rethrown
     * unchecked, so no partial list reaches onPostExecute.
     */
    class RefreshTask extends ModernAsyncTask<Void, Void, List<Store>> {
        @Override
        protected List<Store> doInBackground(Void... params) {
            try {
                StoreDao storeDao = new StoreDao(getApplicationContext());
                return storeDao.loadAll();
            } catch (StoreDao.KeyLoadingException e) {
                throw new RuntimeException(e);
            } catch (StoreDao.LoadingException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(List<Store> stores) {
            // Updates the adapter in place instead of clearing it: first it adds each loaded store
            // not already present by equals, then it drops entries absent from the load. For
            // example, an adapter of A, B with loaded B, C becomes A, B, C and then B, C.
            for (Store store : stores) {
                if (getListAdapter().getPosition(store) == -1) {
                    getListAdapter().add(store);
                }
            }
            // Walks backward so that removing an item does not shift the indexes still to be
            // visited.
            for (int index = getListAdapter().getCount() - 1; index >= 0; index--) {
                if (!stores.contains(getListAdapter().getItem(index))) {
                    getListAdapter().remove(getListAdapter().getItem(index));
                }
            }
            // Sorting afterwards puts newly appended stores into the order given by
            // Store.compareTo.
            getListAdapter().sort(new Comparator<Store>() {
                @Override
                public int compare(Store lhs, Store rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
    }
}
