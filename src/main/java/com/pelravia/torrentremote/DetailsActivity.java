/*
 * Shows one torrent's details and file list, chosen by the hash and server id passed in the
 * starting intent, and sends commands for it to TorrentService. The activity binds to the service
 * on each resume and unbinds on pause; until the binding connects, torrentService is null and
 * commands are skipped. The service's refresh broadcasts reload the torrent from the Database and
 * redraw the header and menu, and its file-list broadcast fills the FileArrayAdapter. A long click
 * on a file row opens a multi-select action mode, through which file priorities are set.
 */
package com.pelravia.torrentremote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.TorrentService;
import com.pelravia.torrentremote.settings.Settings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

@SuppressLint({"DefaultLocale"})
public class DetailsActivity extends ActionBarActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    public static final String EXTRA_SERVERID = "serverid";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TORRENTHASH = "torrenthash";
    Database db;
    private ListView fileList;
    FileArrayAdapter filesAdapter;
    String hash;
    private ActionMode mMode;
    MenuItem menuSelectAll;
    private MoPubView moPubView;
    private ProgressBar progress;
    private DataUpdateReceiver receiver;
    int serverId;
    private TextView textViewDownSpeed;
    private TextView textViewDownloaded;
    private TextView textViewEta;
    private TextView textViewSize;
    private TextView textViewTitle;
    private TextView textViewUpSpeed;
    private TextView textViewUploaded;
    Torrent torrent;
    TorrentService torrentService;
    boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service learns which torrent is on screen and which server's settings to use;
            // onPause clears the visible hash again.
            TorrentService.LocalBinder binder = (TorrentService.LocalBinder) service;
            DetailsActivity.this.torrentService = binder.getService();
            DetailsActivity.this.torrentService.setVisibleTorrentHash(DetailsActivity.this.hash);
            DetailsActivity.this.torrentService.reloadSettings(DetailsActivity.this.serverId);
            DetailsActivity.this.mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            DetailsActivity.this.mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so the window is built with it.
        Utils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        Settings settings = new Settings(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        this.hash = intent.getStringExtra(EXTRA_TORRENTHASH);
        // Without a server id in the intent, server 1 is used.
        this.serverId = intent.getIntExtra(EXTRA_SERVERID, 1);
        // With no hash there is nothing to show, so the activity closes before any layout is set.
        if (TextUtils.isEmpty(this.hash)) {
            finish();
            return;
        }
        this.db = new Database(this);
        this.torrent = this.db.getTorrent(this.hash, this.serverId);
        this.filesAdapter = new FileArrayAdapter(this);
        setContentView(R.layout.activity_details);
        this.moPubView = (MoPubView) findViewById(R.id.adView);
        // The ad view is only shown and loaded for users without ad-free settings.
        if (!settings.isAdFree()) {
            this.moPubView.setVisibility(View.VISIBLE);
            this.moPubView.setAdUnitId(getString(R.string.adunitid));
            this.moPubView.loadAd();
        }
        this.textViewTitle = (TextView) findViewById(R.id.title);
        this.progress = (ProgressBar) findViewById(R.id.progress);
        this.fileList = (ListView) findViewById(R.id.listView1);
        // The stats sit in a list header, so list position 0 is the header and file rows start at
        // position 1.
        View headerView = getLayoutInflater().inflate(R.layout.details_header, this.fileList, false);
        this.textViewSize = (TextView) headerView.findViewById(R.id.size);
        this.textViewUpSpeed = (TextView) headerView.findViewById(R.id.upSeed);
        this.textViewDownSpeed = (TextView) headerView.findViewById(R.id.downSpeed);
        this.textViewUploaded = (TextView) headerView.findViewById(R.id.uploaded);
        this.textViewDownloaded = (TextView) headerView.findViewById(R.id.downloaded);
        this.textViewEta = (TextView) headerView.findViewById(R.id.eta);
        this.fileList.addHeaderView(headerView);
        this.fileList.setAdapter(this.filesAdapter);
        this.fileList.setOnItemLongClickListener(this);
        this.fileList.setOnItemClickListener(this);
        // On first creation the service is not yet bound, so this draws the stored torrent but
        // does not request files.
        showDetails();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so long-pressing it starts no selection; a second long press
        // while the mode is active is also ignored.
        if (this.mMode == null && position > 0) {
            this.mMode = startSupportActionMode(new ModeCallBack());
            // The action mode exists before the first item is checked,
            // so menuSelectAll is already set when the count is taken.
            this.fileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            this.fileList.setItemChecked(position, true);
            this.mMode.setTitle(String.valueOf(getCheckedItemCount(this.fileList)) + " selected");
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the list toggles the row's check before this listener runs, so
        // the count already reflects this click; unchecking the last row ends the action mode.
        if (this.mMode != null && position > 0) {
            if (getCheckedItemCount(this.fileList) == 0) {
                this.mMode.finish();
            } else {
                this.mMode.setTitle(String.valueOf(getCheckedItemCount(this.fileList)) + " selected");
            }
        }
    }

    // Counts checked rows, header included, then hides "select all" once every file row is
    // checked: with 3 files all checked, count is 3, equal to the adapter's 3, so the item is
    // hidden. It uses menuSelectAll, so call it only while the action mode exists.
    public int getCheckedItemCount(ListView listView) {
        int count = 0;
        for (int i = listView.getCount() - 1; i >= 0; i--) {
            if (listView.isItemChecked(i)) {
                count++;
            }
        }
        if (count == this.filesAdapter.getCount()) {
            this.menuSelectAll.setVisible(false);
        } else {
            this.menuSelectAll.setVisible(true);
        }
        return count;
    }

    @Override
    protected void onDestroy() {
        // When onCreate finished early for a missing hash, moPubView is null and the exception is
        // logged rather than thrown.
        try {
            this.moPubView.destroy();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        super.onDestroy();
    }

    private void showDetails() {
        if (this.torrent == null) {
            return;
        }
        this.textViewTitle.setText(this.torrent.getName());
        this.textViewSize.setText(this.torrent.getFormattedSize());
        this.textViewEta.setText(this.torrent.getFormattedEta());
        this.textViewUpSpeed.setText(this.torrent.getFormattedUpSpeed());
        this.textViewDownSpeed.setText(this.torrent.getFormattedDownSpeed());
        this.textViewUploaded.setText(this.torrent.getFormattedUploaded());
        this.textViewDownloaded.setText(this.torrent.getFormattedDownloaded());
        // Progress is held in tenths of a percent (0 to 1000), so 537 shows as 53 on the bar.
        this.progress.setProgress(this.torrent.getProgress() / 10);
        // The ETA line is hidden once the torrent is complete (1000) or when there is no ETA text.
        if (this.torrent.getProgress() != 1000 && !TextUtils.isEmpty(this.torrent.getFormattedEta())) {
            this.textViewEta.setVisibility(View.VISIBLE);
        } else {
            this.textViewEta.setVisibility(View.GONE);
        }
        // Files are requested only while the list is empty and the service is bound, so each
        // refresh broadcast asks again until the file broadcast fills the adapter; if the torrent
        // is not in the database the method returns earlier and no request is made.
        if (this.filesAdapter.getCount() == 0 && this.torrentService != null) {
            this.torrentService.getFileList(this.hash);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.torrentlist_context, menu);
        // The menu resource is shared with the list context menu; items that act on list selection
        // or order are dropped here.
        menu.removeItem(R.id.menu_select_all);
        menu.removeItem(R.id.menu_move_bottom);
        menu.removeItem(R.id.menu_move_top);
        menu.removeItem(R.id.menu_move_up);
        menu.removeItem(R.id.menu_move_down);
        // The status is compared case-insensitively, and only one of pause and resume is shown. A
        // refresh broadcast rebuilds the menu, so the buttons swap when the status changes. With no
        // stored torrent, pause is shown.
        if (this.torrent != null && "PAUSED".equals(this.torrent.getStatus().toUpperCase())) {
            menu.findItem(R.id.menu_pause).setVisible(false);
            menu.findItem(R.id.menu_resume).setVisible(true);
        } else {
            menu.findItem(R.id.menu_pause).setVisible(true);
            menu.findItem(R.id.menu_resume).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_resume:
                // Until the service has connected, pause, resume and delete do nothing.
                if (this.torrentService != null)
                    this.torrentService.resumeTorrent(this.hash);
                return true;
            case R.id.menu_pause:
                if (this.torrentService != null)
                    this.torrentService.pauseTorrent(this.hash);
                return true;
            // Deleting without data removes the torrent and closes the screen, as there is nothing
            // left to show.
            case R.id.menu_delete:
                if (this.torrentService == null)
                    return true;
                this.torrentService.deleteTorrent(this.hash, false);
                finish();
                return true;
            case R.id.menu_delete_data:
                deleteData();
                return true;
            case R.id.menu_change_label:
                changeTorrentLabel();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, TorrentService.class);
        // The binding is set up on every resume and released in onPause.
        this.mBound = bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
        // One receiver instance is reused across resumes; it listens for both the refresh and the
        // file-list broadcasts.
        if (this.receiver == null) {
            this.receiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(TorrentService.REFRESH_DATA_INTENT);
        intentFilter.addAction(TorrentService.GET_FILES_INTENT);
        registerReceiver(this.receiver, intentFilter);
        // Each resume also sends a screen view hit to the app tracker.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("DetailsActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception, such as when no service has connected yet, is ignored so pausing
        // continues to the unbind and unregister steps.
        try {
            this.torrentService.setVisibleTorrentHash("");
        } catch (Exception e) {
        }
        if (this.mBound) {
            unbindService(this.mConnection);
            this.mBound = false;
        }
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
    }

    // Offers the labels stored for this server plus a "new label" entry; when the server has no
    // labels, no dialog appears.
    private void changeTorrentLabel() {
        Database db = new Database(this);
        final ArrayList<CharSequence> labels = db.getLabels(this.serverId);
        if (labels.size() > 0) {
            // Appending the entry makes it the last index: labels A and B become A, B and new
            // label, so choosing index 2 opens the new-label dialog.
            labels.add(getString(R.string.newlabel));
            CharSequence[] cs = labels.toArray(new CharSequence[labels.size()]);
            AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(getString(R.string.change_label)).setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The last entry is the "new label" option
                    if (which == labels.size() - 1) {
                        DetailsActivity.this.newLabel();
                    } else {
                        DetailsActivity.this.changeTorrentLabel(labels.get(which).toString());
                    }
                }
            }).setNegativeButton(android.R.string.cancel, null);
            alert.show();
        }
    }

    // Asks for a label name and applies the typed text as is, including empty text.
    private void newLabel() {
        final EditText editText = new EditText(this);
        editText.setHint(getString(R.string.label));
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(getString(R.string.newlabel)).setView(editText).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DetailsActivity.this.changeTorrentLabel(editText.getText().toString());
            }
        }).setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = alert.create();
        // The keyboard opens with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    // Sends the label change to the service; the new label shows up after the next refresh
    // broadcast.
    private void changeTorrentLabel(String label) {
        this.torrentService.changeTorrentLabel(this.hash, label);
    }

    // Removes the torrent together with its downloaded data only after the user confirms, then
    // closes the screen.
    private void deleteData() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.delete_confirmation));
        alert.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DetailsActivity.this.torrentService.deleteTorrent(DetailsActivity.this.hash, true);
                DetailsActivity.this.finish();
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.show();
    }

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A refresh reloads this torrent from the database, redraws the header, and rebuilds
            // the menu so pause and resume match the new status.
            if (intent.getAction().equals(TorrentService.REFRESH_DATA_INTENT)) {
                DetailsActivity.this.torrent = DetailsActivity.this.db.getTorrent(DetailsActivity.this.hash, DetailsActivity.this.serverId);
                DetailsActivity.this.showDetails();
                DetailsActivity.this.supportInvalidateOptionsMenu();
                return;
            }
            // The file list arrives as a parcelable list under the "RESULT" extra and replaces the
            // adapter's contents.
            if (intent.getAction().equals(TorrentService.GET_FILES_INTENT)) {
                ArrayList<File> files = intent.getParcelableArrayListExtra("RESULT");
                DetailsActivity.this.filesAdapter.setFiles(files);
                // The list is made visible and the loading spinner hidden; view lookup errors here
                // are ignored.
                try {
                    DetailsActivity.this.fileList.setVisibility(View.VISIBLE);
                    DetailsActivity.this.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }
    }

    // Drives the file-selection action mode: select all, set priority, and undoing the selection
    // when the mode ends.
    private final class ModeCallBack implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.filelist_context, menu);
            // Stores the select-all item so getCheckedItemCount can hide or show it.
            DetailsActivity.this.menuSelectAll = menu.findItem(R.id.menu_select_all);
            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_select_all:
                    selectAll(true);
                    DetailsActivity.this.mMode.setTitle(String.valueOf(DetailsActivity.this.getCheckedItemCount(DetailsActivity.this.fileList)) + " selected");
                    return true;
                case R.id.menu_set_priority:
                    // The checked positions are taken when the priority dialog opens and read
                    // again when a priority is chosen.
                    setPriority(DetailsActivity.this.fileList.getCheckedItemPositions());
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The chosen row index in the priorities array is sent to the service as the priority
         * value, together with the selected files; the action mode then closes.
         */
        private void setPriority(final SparseBooleanArray selections) {
            String[] priorities = DetailsActivity.this.getResources().getStringArray(R.array.priorities);
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
            builder.setItems(priorities, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<String> items = ModeCallBack.this.selectedItems(selections);
                    DetailsActivity.this.torrentService.setFilePriority(DetailsActivity.this.hash, String.valueOf(which), items);
                    DetailsActivity.this.mMode.finish();
                }
            }).setTitle(DetailsActivity.this.getString(R.string.setpriority)).show();
        }

        // List positions are offset by one because of the header view
        private ArrayList<String> selectedItems(SparseBooleanArray selections) {
            ArrayList<String> result = new ArrayList<>();
            // Example: with rows 1 and 3 checked, adapter items 0 and 2 are taken, and their own
            // file indices, not list positions, are sent.
            for (int i = 0; i < DetailsActivity.this.filesAdapter.getCount(); i++) {
                if (selections.get(i + 1)) {
                    result.add(String.valueOf(DetailsActivity.this.filesAdapter.getItem(i).getIndex()));
                }
            }
            return result;
        }

        /**
         * Checks or unchecks every file row, leaving the header alone.
         */
        private void selectAll(boolean checked) {
            // The list's adapter count includes the header, so 3 files give a count of 4 and rows
            // 1 to 3 are set.
            for (int i = 1; i < DetailsActivity.this.fileList.getAdapter().getCount(); i++) {
                DetailsActivity.this.fileList.setItemChecked(i, checked);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the current mode clears the selection, so a callback from a mode that is no
            // longer current leaves the list alone.
            if (mode == DetailsActivity.this.mMode) {
                selectAll(false);
                // The change is posted so it runs after this callback
                // returns, once the items above have been unchecked.
                DetailsActivity.this.fileList.post(new Runnable() {
                    @Override
                    public void run() {
                        DetailsActivity.this.fileList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    }
                });
                // Clearing mMode lets the next long press start a new action mode.
                DetailsActivity.this.mMode = null;
            }
        }
    }
}
