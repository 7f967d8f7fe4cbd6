/*
 * Bound Android service that polls one server through a shared Network. reloadSettings picks the
 * server and refresh rate and starts a Handler loop whose runnable launches RefreshTorrents, plus
 * GetFileList for the visible torrent. RefreshTorrents stores results in Database, broadcasts
 * REFRESH_DATA_INTENT and reposts the runnable refreshRate ms later, so each poll starts only
 * after the previous one finishes. Public methods turn user commands into query strings that
 * TorrentAction or AddFile run on background threads, and they do nothing useful until
 * reloadSettings has set network.
 */
package com.pelravia.torrentremote.io;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelravia.torrentremote.File;
import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.Torrent;
import com.pelravia.torrentremote.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.HttpStatusException;

public class TorrentService extends Service{
	/**
	 * REFRESH_DATA_INTENT carries a boolean "result" and a string "message"; GET_FILES_INTENT
	 * carries a "RESULT" list that may be null.
	 */
	public static String REFRESH_DATA_INTENT = "com.pelravia.torrentremote.REFRESH";
	public static String GET_FILES_INTENT = "com.pelravia.torrentremote.GET_FILES";

	private final String TAG = "TorrentService";
	private final IBinder mBinder = new LocalBinder();

	Settings settings;

	/**
	 * Delay in milliseconds between the end of one poll and the start of the next; replaced by
	 * reloadSettings.
	 */
	private int refreshRate = 1000;
	/**
	 * stopRunnable stops reposting; startRunnable lets only one loop start however often
	 * reloadSettings is called.
	 */
	private boolean stopRunnable = false, startRunnable = true;

	/**
	 * Static, so it is shared by all instances; each reloadSettings replaces it.
	 */
	private static Network network;

	private int serverId;
	/**
	 * Torrent whose file list is also fetched on every poll; null or empty skips it.
	 */
	private String visibleTorrentHash;

	public void setVisibleTorrentHash(String visibleTorrentHash) {
		this.visibleTorrentHash = visibleTorrentHash;
	}

	public class LocalBinder extends Binder{
		public TorrentService getService(){
			return TorrentService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.v("TORRENT SERVICE", "onCreate");
		super.onCreate();

		settings = new Settings(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "Stop Torrent Update Service");
		if(handler != null){
			// Set before the callbacks are removed so a RefreshTorrents still running will not
			// repost; if it tries after handler is nulled, the exception is swallowed in
			// onPostExecute.
			stopRunnable = true;
			handler.removeCallbacks(runnable);
			handler = null;
		}
		stopSelf();
		return super.onUnbind(intent);
	}

	private Handler handler;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Log.v("TORRENT SERVICE", "Refreshing server "+serverId+"...");
			new RefreshTorrents().execute();

			if(!TextUtils.isEmpty(visibleTorrentHash)){
				new GetFileList().execute(visibleTorrentHash);
			}
		}
	};

    private class GetFileList extends AsyncTask<String, Void, ArrayList<File>>{
        @Override
        protected ArrayList<File> doInBackground(String...hash) {
            ArrayList<File> files = null;
            try {
                // getFiles returns null on failure, and that null is broadcast as is.
                files = network.getFiles(hash[0]);
            } catch (Exception e) {
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<File> files) {
			Intent intent = new Intent(GET_FILES_INTENT);
			intent.putParcelableArrayListExtra("RESULT", files);
			sendBroadcast(intent);
        }
    }

	private class RefreshTorrents extends AsyncTask<Integer, Void, Boolean>{
		IOException e;

		@Override
		protected Boolean doInBackground(Integer... count) {
			if(network != null){
				List<Torrent> list = network.getTorrents();
				if(list != null){
					Database db = new Database(getBaseContext());
					db.addTorrents(list, serverId);
					return true;
				}else{
					// lastException comes only from token fetching, so it may be stale or null
					// when parsing was what failed.
					e = network.lastException;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean hadSuccess) {
			Intent intent = new Intent(REFRESH_DATA_INTENT);
			intent.putExtra("result", hadSuccess);
			intent.putExtra("message", parseException(e));
			sendBroadcast(intent);

			try
			{
				if(!stopRunnable)
					handler.postDelayed(runnable, refreshRate);
			}catch(Exception e){
			}
		}

		private String parseException(Exception exception) {
			// A 401 becomes a credentials message, other exceptions give their own message, and no
			// exception gives an empty string.
			if(exception instanceof HttpStatusException && ((HttpStatusException) exception).getStatusCode() == 401){
				return "Username or password error";
			}else if(exception != null){
				return exception.getMessage();
			}else{
				return "";
			}
		}
	}

	/**
	 * position indexes the times_values resource array; a value outside it throws.
	 */
	private int readRefreshRate(int position){
		int[] times_values = this.getResources().getIntArray(R.array.times_values);
		return times_values[position];
	}

	public void reloadSettings(int serverId){
		// Non-positive ids are ignored.
		if(serverId > 0){
			this.serverId = serverId;
			Log.v(TAG, "reloadSettings (server "+serverId+")");
			refreshRate = readRefreshRate(settings.getInt("refreshrate", 0));
			network = new Network(this, serverId);
			if(handler == null)
				handler = new Handler();

			// The first valid call starts polling at once; later calls only swap network and
			// refreshRate, which the running loop picks up on its next run.
			if(startRunnable && network.isOk()){
				startRunnable =  false;
				stopRunnable = false;
				handler.postDelayed(runnable, 0);
			}

			// An incomplete server resets both flags, so the loop stops after its next poll and a
			// later valid reload starts it again.
			if(network.isOk() == false){ 
				stopRunnable = true; 
				startRunnable = true; 
			}
		}
	}

	public void addTorrent(String torrent){
		if(!TextUtils.isEmpty(torrent)){
			boolean isUrl = false, isMagnet = false;
			// "https" also matches; the length test is strict, so a bare "http" is not treated as
			// a link.
			if(torrent.length() > 4 && TextUtils.substring(torrent, 0, 4).toLowerCase().equals("http")){
				isUrl = true;
			}
			if(torrent.length() > 6 && TextUtils.substring(torrent, 0, 6).toLowerCase().equals("magnet")){
				isMagnet = true;
			}

			if(isUrl || isMagnet){
				new TorrentAction().execute(Network.ACTION_ADD, Uri.encode(torrent));
			}else{
				// Anything else is taken as a content Uri string for the file upload.
				new AddFile().execute(torrent);

				Log.v(TAG, "Upload Torrent file: "+torrent);
			}
		}
	}

	public void changeTorrentLabel(String hash, String label){
		// The label is URL-encoded but the hash is sent raw.
		new TorrentAction().execute(Network.ACTION_SETPROPS, hash + "&s=label&v=" + Uri.encode(label));
	}

	public void getFileList(String hash){
		new GetFileList().execute(hash);
	}

	public void deleteTorrent(ArrayList<String> hashes, boolean deleteData){
		if(deleteData)
			new TorrentAction().execute(Network.ACTION_DELETE_DATA, getHashString(hashes));
		else
			new TorrentAction().execute(Network.ACTION_DELETE, getHashString(hashes));
	}
	public void deleteTorrent(String hash, boolean deleteData){
		ArrayList<String> hashes = new ArrayList<String>();
		hashes.add(hash);
		deleteTorrent(hashes, deleteData);
	}

	public void pauseTorrent(ArrayList<String> hashes){ new TorrentAction().execute(Network.ACTION_PAUSE, getHashString(hashes)); }
	public void pauseTorrent(String hash){ new TorrentAction().execute(Network.ACTION_PAUSE, "&hash="+hash); }

	public void resumeTorrent(ArrayList<String> hashes){
		new TorrentAction().execute(Network.ACTION_RESUME, getHashString(hashes));
	}
	public void resumeTorrent(String hash){
		new TorrentAction().execute(Network.ACTION_RESUME, "&hash=" + hash);
	}

	/**
	 * For example, ["a","b"] becomes "&hash=a&hash=b" and an empty list becomes "".
	 */
	private String getHashString(ArrayList<String> hashes){
		String hash = "";
		for(String h : hashes){ hash += "&hash="+h; }

		return hash;
	}

	public void setFilePriority(String torrentHash, String priority, ArrayList<String> files){
		String filesString = "";
		// For example, hash H, priority 2 and files ["0","3"] give "H&p=2&f=0&f=3".
		for(String file : files){ filesString += "&f="+file;	}
		String detail = torrentHash + "&p=" + priority + filesString;
		new TorrentAction().execute(Network.ACTION_SETFILEPRIORITY, detail);
	}

	/**
	 * action is sent as is, so callers pass one of the queue constants.
	 */
	public void moveTorrents(ArrayList<String> hashes, String action){
		new TorrentAction().execute(action, getHashString(hashes));
	}

	/**
	 * Fire-and-forget: params[0] is the action, params[1] the optional detail, and errors are only
	 * printed.
	 */
	public class TorrentAction extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				final String action = params[0];
				String actionDetail = "";
				if(params.length > 1){
					actionDetail = params[1];
				}

				network.Action(action, actionDetail);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns false only when postTorrentFile throws locally, such as an unopenable Uri; server
	 * rejections still count as success, and false shows a short failure toast.
	 */
	public class AddFile extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			final String url = params[0];
			try {
				network.postTorrentFile(Uri.parse(url), TorrentService.this);
			} catch (Exception e) {
				Crashlytics.logException(e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result == false){
				Toast.makeText(getApplicationContext(), getText(R.string.failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
