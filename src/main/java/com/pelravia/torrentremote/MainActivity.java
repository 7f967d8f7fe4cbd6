/*
 * Hosts the torrent list for a remote torrent client and wires it to a bound TorrentService, a
 * navigation drawer of filters and settings entries, and an action-bar server picker. Data flows
 * from the Database's server list into the picker, and the chosen server's id is pushed to the
 * list fragment, the drawer adapter and the service. The service reports results through
 * REFRESH_DATA_INTENT broadcasts, which update a status line and refresh the list and drawer.
 * Torrent links opened from outside are queued per server in AddTorrentQueue and sent once the
 * service is connected. Google Play in-app billing and ad views handle the ad-free purchase.
 */
package com.pelravia.torrentremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.pelravia.torrentremote.drawer.DrawerAdapter;
import com.pelravia.torrentremote.drawer.DrawerItemEntry;
import com.pelravia.torrentremote.io.AddTorrentQueue;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Server;
import com.pelravia.torrentremote.io.TorrentService;
import com.pelravia.torrentremote.settings.Settings;
import com.pelravia.torrentremote.settings.SettingsActivity;
import com.pelravia.torrentremote.settings.SpeedLimitDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the host for TorrentListFragment, whose torrent actions are forwarded to the bound
 * TorrentService.
 */
public class MainActivity extends ActionBarActivity implements TorrentListFragment.HostActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    // fragments
    private TorrentListFragment torrentListFragment;

    /**
     * Set only by mConnection once the service binds; it stays null until then, and every
     * forwarding method below dereferences it.
     */
    TorrentService torrentService;
    /**
     * True once bindService succeeds in onResume; onPause uses it to decide whether to unbind.
     */
    boolean mBound = false;

    /**
     * Holds the servers most recently read by updateSpinner; it is used both for the action-bar
     * list and to map server ids to picker positions.
     */
    private ServerAdapter spinnerAdapter;

    private DrawerAdapter drawerAdapter;

    /**
     * The server currently shown; it stays null while the database has no servers, which disables
     * the server-settings and speed-limit drawer entries.
     */
    private Server server;

    private Settings settings;
    /**
     * Drawer position reapplied in onResume, so the same filter is restored after the activity
     * returns to the foreground.
     */
    private int lastPosition = 0;

    private TextView statusText;
    private ImageView statusImage;

    private MoPubView moPubView;


    /**
     * Persistent queue of (serverId, url) pairs waiting for the service to bind.
     */
    private AddTorrentQueue addTorrentQueue;

    /**
     * Billing service binder, valid between the two mServiceConn callbacks and null otherwise.
     */
    IInAppBillingService mService;

    /**
     * Created once and then registered in every onResume and unregistered in every onPause.
     */
    private DataUpdateReceiver dataUpdateReceiver;

    Context context;


    /**
     * Connection to the Play billing service; on first connect it checks existing purchases so an
     * earlier ad-free purchase is restored.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Runs only when settings.firstRun("adfree") is true, so the owned-purchases query is
            // not repeated on every start.
            if(settings.firstRun("adfree"))
                purchasedAdFree();
        }
    };

    /**
     * Detaches the banner from its parent and rebuilds the menu so that onPrepareOptionsMenu can
     * hide the remove-ads item.
     */
    private void removeAds() {
        if(moPubView != null) {
            ((ViewGroup)moPubView.getParent()).removeView(moPubView);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView, because views
        // inflated afterwards keep the theme they were created with.
        Utils.onActivityCreateSetTheme(this);


        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());


        // init ads
        try {
            // Any Throwable from ad initialization is swallowed so that a failure there cannot
            // stop the activity from starting.
            AppBrain.init(this);
        } catch (Throwable e) {
        }

        this.context = this;
        addTorrentQueue = new AddTorrentQueue(this);

        //create the torrent List Fragment
        torrentListFragment = new TorrentListFragment();

        //Show the fragment in the Content frame
        showFragment(torrentListFragment);

        // The fragment transaction queued just above is committed asynchronously, so content_frame
        // exists by the time the replace actually runs.
        setContentView(R.layout.activity_main);

        // Explicit binding intent for the Play Store billing service; setPackage restricts the
        // bind to that one package.
        Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Created after bindService is called, but before onServiceConnected can run, since that
        // callback is posted to the main thread after onCreate returns and reads settings.
        settings = new Settings(this);


        moPubView = (MoPubView) findViewById(R.id.adView);

        // The ad view is only configured and loaded when the user has not bought the ad-free
        // option; otherwise it keeps its layout visibility.
        if (!settings.isAdFree()) {
            moPubView.setVisibility(View.VISIBLE);
            moPubView.setAdUnitId(getString(R.string.adunitid));
            moPubView.loadAd();
        }


        final ActionBar actionBar = getSupportActionBar();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        statusText = (TextView) findViewById(R.id.statusText);
        statusImage = (ImageView) findViewById(R.id.statusImage);
        statusText.setText("");

        drawerAdapter = new DrawerAdapter(this, null, 0);
        mDrawerList.setAdapter(drawerAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mTitle = mDrawerTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open the bar shows the activity title, and once it closes it shows
        // mTitle again, which setTitle keeps up to date.
        mDrawerToggle = new ActionBarDrawerToggle(this,           /* host Activity */
                mDrawerLayout,    /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (actionBar != null)
                    actionBar.setTitle(mTitle);
                supportInvalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
                if (actionBar != null)
                    actionBar.setTitle(mDrawerTitle);

                supportInvalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Passing true lets updateSpinner offer to create a server when none exist; onResume
        // passes false so this prompt appears only at creation.
        updateSpinner(true);

        // On a fresh start, position 0 applies the "All" filter; after a recreation the saved
        // fragment state is used instead.
        if(savedInstanceState == null){
            selectItem(lastPosition);
        }

        Intent launchIntent = getIntent();
        // External VIEW links are handled only on a fresh launch, so a rotation does not queue the
        // same torrent twice.
        if(savedInstanceState == null && launchIntent != null && launchIntent.getAction()!= null && launchIntent.getAction().equals(Intent.ACTION_VIEW)) {
            handleIntent(launchIntent);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that arrive while the activity already exists go straight to handleIntent,
        // without checking their action.
        handleIntent(intent);
    }

    /**
     * Reloads servers from the database and sets the navigation mode to match. With one server it
     * is bound directly; with several it becomes a list spinner restored to the last-used server;
     * with none, and only when onCreate is true, a dialog offers to create one.
     */
    private void updateSpinner(boolean onCreate) {
        final Database db = new Database(this);

        ArrayList<Server> serverList = db.getServers();

        ActionBar actionBar = getSupportActionBar();

        // set up array adapter for the spinner

        if (serverList.size() > 0) {
            spinnerAdapter = new ServerAdapter(this, serverList);
            // The first server is the default until the list navigation selects another, for
            // example the last-used one.
            server = spinnerAdapter.getItem(0);
        }

        if (serverList.size() == 1) {
            torrentListFragment.setServerId(server.getId());
            drawerAdapter.setServerId(server.getId());
            if (actionBar != null)
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }


        //if there is more than 1 server
        //then add a spinner adapter
        if (serverList.size() > 1) {

            // Each picker selection stores the server as last used, retargets the fragment, drawer
            // and service, and resets the filter to "All". The status turns red until the next
            // refresh broadcast arrives.
            ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

                @Override
                public boolean onNavigationItemSelected(int position, long itemId) {
                    server = spinnerAdapter.getItem(position);
                    settings.setLastServerId(server.getId());
                    // itemId is the adapter's item id, which is treated here as the server's
                    // database id.
                    torrentListFragment.setServerId((int) itemId);
                    selectItem(0);
                    drawerAdapter.setServerId((int) itemId);
                    showConnected(false, "");

                    if (torrentService != null && server != null)
                        torrentService.reloadSettings(server.getId());

                    return true;
                }
            };

            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setListNavigationCallbacks(spinnerAdapter, mOnNavigationListener);
            }

            // Position 0 is already selected by default, so only a positive position needs an
            // explicit selection; a negative value from findServerId is ignored as well.
            int lastServerPosition = spinnerAdapter.findServerId(settings.getLastServerId());

            if (lastServerPosition > 0)
                if (actionBar != null)
                    actionBar.setSelectedNavigationItem(lastServerPosition);

        } else if (serverList.size() == 0 && onCreate == true) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.noserver));

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // add the default server
                    Server server = new Server("Default");
                    // The placeholder server is stored first so its new database id can be passed
                    // to SettingsActivity for editing.
                    long id = db.addServer(server);

                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);

                    intent.putExtra("databaseid", (int) id);
                    intent.putExtra("name", server.getName());
                    intent.putExtra("addserver", true);

                    dialog.dismiss();

                    startActivity(intent);
                }
            });

            builder.setNegativeButton("No", null);
            builder.show();

        }

        // Once the service is bound, it picks up the current server's settings, for example after
        // a server was edited and the activity resumes.
        if (torrentService != null && server != null)
            torrentService.reloadSettings(server.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinding here and binding again in onResume means the service is connected only while
        // the activity is in the foreground.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        if (dataUpdateReceiver != null)
            unregisterReceiver(dataUpdateReceiver);
    }

    /**
     * Requires torrentService to be non-null. Each item switches the service to the item's own
     * server before adding, so links queued for different servers go to the right place. The
     * service is left on the last item's server, and each item is removed from the persistent
     * queue after it is sent.
     */
    private void processAddQueue() {

        Log.v("Torrent Remote", "Processing AddQueue");

        ArrayList<AddTorrentQueue.Item> items = addTorrentQueue.getItems();

        for (AddTorrentQueue.Item i : items) {

            Log.v("Torrent Remote", "Adding Torrent - " + i.url);

            torrentService.reloadSettings(i.serverId);
            torrentService.addTorrent(i.url);
            addTorrentQueue.deleteItem(i.id);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared before the theme change so that the recreated activity does not
        // restart itself again.
        if(pref.getBoolean("themechanged", false)){
            pref.edit().putBoolean("themechanged", false).apply();

            Utils.changeToTheme(MainActivity.this);
        }




        // Depending on the user's setting, the activity either opens the drawer or reapplies the
        // last filter; exceptions from reapplying are ignored.
        if (settings.openDrawer())
            mDrawerLayout.openDrawer(Gravity.START);
        else {
            //open the last selected position
            //in most cases this would be "All"
            try {
                selectItem(lastPosition);
            } catch (Exception e) {
            }

        }

        Intent intent = new Intent(this, TorrentService.class);
        // mBound records whether the bind request was accepted, not whether the service has
        // connected yet.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (dataUpdateReceiver == null)
            dataUpdateReceiver = new DataUpdateReceiver();

        // The receiver listens only for the service's refresh broadcast; it is unregistered again
        // in onPause.
        IntentFilter intentFilter = new IntentFilter(TorrentService.REFRESH_DATA_INTENT);
        registerReceiver(dataUpdateReceiver, intentFilter);

        // Passing false re-reads the servers, for example after one was added in SettingsActivity,
        // without showing the no-server prompt.
        updateSpinner(false);

        //track with google analytics
        Tracker tracker = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        tracker.setScreenName("MainActivity");
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onDestroy() {

        // Releases the banner's resources; this runs even when ads were never loaded.
        moPubView.destroy();

        // Unbinding is skipped when the billing service never connected or has disconnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }

        super.onDestroy();

    }

    private void handleIntent(Intent intent) {
        Log.v("Torrent Remote", "handleIntent");

        Toast.makeText(this, getString(R.string.adding), Toast.LENGTH_SHORT).show();

        // The intent's data URI string, such as a magnet link or torrent URL, becomes the URL
        // queued for a server.
        String url = intent.getDataString();

        selectServer(url);
    }

    /**
     * With several servers the user picks a target in a dialog, and the link is queued and sent at
     * once, which needs the service to be bound. With a single server it is only queued, and
     * mConnection sends it after the next bind. With no servers nothing is queued.
     */
    private void selectServer(final String url) {

        ArrayList<Server> servers = new Database(this).getServers();

        if (servers.size() > 1) {

            final ServerAdapter serverAdapter = new ServerAdapter(this, servers);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.selectserver);

            builder.setSingleChoiceItems(serverAdapter, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item id from the adapter is used as the server id, matching how the
                    // picker navigation treats ids.
                    int serverId = (int) serverAdapter.getItemId(which);

                    addTorrentQueue.add(serverId, url);
                    processAddQueue();
                    dialog.dismiss();

                    // The action-bar picker is moved to the chosen server so the list shows where
                    // the torrent went.
                    int spinnerPosition = spinnerAdapter.findServerId(serverId);

                    ActionBar actionBar = getSupportActionBar();
                    if(actionBar != null)
                        actionBar.setSelectedNavigationItem(spinnerPosition);
                }
            });

            builder.setNegativeButton(R.string.cancel, null);

            builder.show();
        } else if (servers.size() == 1) {
            int serverId = servers.get(0).getId();

            addTorrentQueue.add(serverId, url);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes so that the drawer indicator matches the new
        // layout.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * This is invoked every time we call supportInvalidateOptionsMenu()
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // While the drawer is open, actions for the content are hidden; remove-ads also stays
        // hidden for good once the app is ad-free.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.findItem(R.id.action_search).setVisible(!drawerOpen);
        menu.findItem(R.id.action_add).setVisible(!drawerOpen);
        menu.findItem(R.id.action_removeads).setVisible(!drawerOpen);

        if (settings.isAdFree()) {
            menu.findItem(R.id.action_removeads).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return ret;
        }

        // The toggle was checked first, so the home button opens the drawer instead of reaching
        // this switch.
        switch (item.getItemId()) {

            case R.id.action_add:

                final EditText input = new EditText(this);
                input.setHint(getString(R.string.addtorrentmessage));

                new AlertDialog.Builder(this).setTitle(getString(R.string.addtorrent))
                        .setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        // The torrent goes to whichever server the service last loaded through
                        // reloadSettings.
                        torrentService.addTorrent(value.toString());
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();


                break;
            //Open the torrent search app
            case R.id.action_search:

                search();
                break;
            //Purchase the ad free version
            case R.id.action_removeads:

                purchaseAdFree();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }


    private void purchaseAdFree() {

        try {

            // Requests a purchase intent for the "removeads" product from billing API version 3; a
            // null mService or a missing bundle entry ends up in the catch below.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    "removeads", "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // Request code 1 is the value that onActivityResult checks to recognise the purchase
            // result.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1, new Intent(), 0, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void purchasedAdFree() {

        try {
            // Lists the owned in-app items; a RESPONSE_CODE of 0 means the query succeeded.
            Bundle ownedItems = mService.getPurchases(3,
                    getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");


                // The SKU list and the purchase-data list are read in step by index, so entry i of
                // both refers to the same purchase.
                if (purchaseDataList != null) {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = null;

                        if (ownedSkus != null)
                            sku = ownedSkus.get(i);


                        // Owning "removeads" stores the ad-free flag and removes the banner at
                        // once.
                        if (sku != null && sku.equals("removeads")) {
                            settings.setAdFree(true);
                            removeAds();
                        }
                    }

                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1, the purchase flow, are handled here. Bad or missing
        // purchase JSON is logged and ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {


                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                    JSONObject purchaseJson = new JSONObject(purchaseData);
                    String sku = purchaseJson.getString("productId");
                    String orderId = purchaseJson.getString("orderId");

                    if (sku.equals("removeads")) {
                        Toast.makeText(this, getString(R.string.nomoreads), Toast.LENGTH_SHORT)
                                .show();
                        settings.setAdFree(true);
                        removeAds();

                        //record transaction
                        Utils.trackTransaction((Application) getApplication(), sku, 0.99d, orderId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (resultCode == 7) {
                Toast.makeText(this, getString(R.string.alreadypurchased), Toast.LENGTH_SHORT)
                        .show();

                removeAds();

            }
        }
    }

    private void search() {

        // Launches the separate search app if it is installed, otherwise opens its store listing.
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage("com.example.torrentsearch");

        //the app is installed
        if (intent != null) {

            // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with a new task, and the launch
            // intent from getLaunchIntentForPackage normally carries FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra("start", Intent.ACTION_SEARCH);
            startActivity(intent);
        } else {
            //launch store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.example.torrentsearch"));
            startActivity(intent);
        }

    }

    /**
     * Drawer layout: position 0 is "All", positions below count−3 are filters, then server
     * settings, speed limit and app settings as the last three. For example, with 10 entries, 1–6
     * filter, 7 opens server settings, 8 speed limit and 9 settings. Only filter positions update
     * lastPosition and the highlight.
     */
    private void selectItem(int position) {

        if (position == 0) {
            //All

            lastPosition = position;
            torrentListFragment.setFilter("",
                    Database.FilterBy.NONE);
            drawerAdapter.setSelectedItem(0);

        } else if (position < drawerAdapter.getCount() - 3) {

            lastPosition = position;
            DrawerItemEntry item = (DrawerItemEntry) drawerAdapter.getItem(position);
            torrentListFragment.setFilter(item.getTitle(), item.getType());

            drawerAdapter.setSelectedItem(position);


        } else if (position == drawerAdapter.getCount() - 3) {
            //Server settings

            if(server != null) {
                Intent intent = new Intent(this, SettingsActivity.class);

                intent.putExtra("databaseid", server.getId());
                intent.putExtra("name", server.getName());
                intent.putExtra("addserver", true);

                startActivity(intent);
            }

        } else if (position == drawerAdapter.getCount() - 2) {
            //Speed Limit

            if(server != null) {
                SpeedLimitDialog speedLimitDialog = new SpeedLimitDialog();
                Bundle args = new Bundle();
                args.putInt("serverid", server.getId());
                speedLimitDialog.setArguments(args);

                speedLimitDialog.show(getSupportFragmentManager(), "dialog");
            }

        } else if (position == drawerAdapter.getCount() - 1) {
            //Settings

            Intent intent = new Intent(this, SettingsActivity.class);

            startActivity(intent);


        }

        // refresh the drawer, then close it
        mDrawerList.invalidateViews();
        // Redraws the drawer so the highlight follows the change, then closes it, whatever entry
        // was chosen.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /*
     * Connect to the service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // The local binder gives direct access to the service instance, since it runs in the same
        // process.
        public void onServiceConnected(ComponentName className, IBinder service) {

            TorrentService.LocalBinder binder = (TorrentService.LocalBinder) service;
            torrentService = binder.getService();

            // Queued torrents are sent only when a server is selected, so links wait in the queue
            // while no server exists.
            if (torrentService != null && server != null) {
                torrentService.reloadSettings(server.getId());

                if (addTorrentQueue != null && addTorrentQueue.size() > 0)
                    processAddQueue();

                // mBound becomes true only when a server exists, even though onResume already set
                // it from bindService.
                mBound = true;

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag prevents onPause from unbinding a connection that has already been
            // lost.
            mBound = false;
        }
    };

    @Override
    public void onBackPressed() {

        // If going back closes the activity and the app is not ad-free, an interstitial may be
        // shown; any failure there is ignored.
        super.onBackPressed();

        if (isFinishing() && settings.isAdFree() == false) {

            //try to show an interstitial ad
            try {
                if (AppBrain.getAds().maybeShowInterstitial(this))
                    return;
            } catch (Throwable e) {
            }

        }


    }


    /*
     * Open a fragment window
     */
    private void showFragment(Fragment f) {

        // Replaces whatever is in content_frame; commit runs the change asynchronously.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.content_frame, f);
        trans.commit();
    }

    /**
     * Keeps mTitle in step with the displayed title so that closing the drawer restores this title
     * instead of the old one.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(mTitle);
    }


    @Override
    public void deleteTorrent(ArrayList<String> hash, boolean deleteData) {
        // These HostActivity callbacks pass the fragment's selection straight to the bound
        // service, so the service must already be connected.
        torrentService.deleteTorrent(hash, deleteData);


    }

    @Override
    public void moveTorrents(ArrayList<String> hashes, String moveTo) {
        torrentService.moveTorrents(hashes, moveTo);
    }

    @Override
    public void pauseTorrent(ArrayList<String> hashes) {
        torrentService.pauseTorrent(hashes);
    }

    @Override
    public void resumeTorrent(ArrayList<String> hashes) {
        torrentService.resumeTorrent(hashes);
    }

    @Override
    public void changeLabel(String hash, String label) {
        torrentService.changeTorrentLabel(hash, label);
    }

    /**
     * A green icon marks a successful refresh and a red one a failure or a server switch; the
     * message text is shown next to it.
     */
    public void showConnected(boolean connected, String message) {

        statusText.setText(message);
        if (connected)
            statusImage.setImageResource(R.drawable.status_green);
        else
            statusImage.setImageResource(R.drawable.status_red);

    }


    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // On success the list is refreshed only if it is visible, while the drawer is always
            // refreshed; on failure the service's message is shown in red.
            if (intent.getAction().equals(TorrentService.REFRESH_DATA_INTENT)) {
                boolean result = intent.getBooleanExtra("result", false);
                String message = intent.getStringExtra("message");

                if (result) {
                    showConnected(true, "Connected");

                    if (torrentListFragment.isVisible())
                        torrentListFragment.refresh();

                    drawerAdapter.refresh();

                } else {
                    showConnected(false, message);
                }
            }
        }
    }
}
