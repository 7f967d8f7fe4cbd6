/*
 * Shows the torrents that the local Database returns for one server, filter text and filter type,
 * and adds a multi-select action mode for bulk commands. onAttach requires the activity to
 * implement HostActivity and creates the adapter. onResume sets the title and runs
 * readTorrentsTask off the UI thread, and its result replaces the adapter's list. A long-press
 * starts the action mode; menu actions turn checked positions into hashes through selectedHashes
 * and hand them to the host. setServerId and a changed setFilter empty the adapter but do not
 * reload it.
 */
package com.pelravia.torrentremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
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

import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Network;

import java.util.ArrayList;
import java.util.List;

public class TorrentListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	/**
	 * Starts as "" so that setTitle and the comparison in setFilter have a string to call equals
	 * on.
	 */
	private String filter = "";
	private TorrentArrayAdapter torrentArrayAdapter;
	private Context context;
	private HostActivity host;
	private ListView listView;
	/**
	 * Non-null only while the action mode is open. It also decides whether a click opens details
	 * or changes the selection.
	 */
	private ActionMode mMode;
	private int serverId;
	/**
	 * Assigned in onCreateActionMode. getCheckedItemCount uses them, so it may only run once the
	 * mode exists.
	 */
	MenuItem menuPause, menuResume, menuSelectAll;

	private Database.FilterBy type;
	
	 /**
	  * Commands the activity carries out. The fragment only collects the hashes to pass in.
	  */
	 public interface HostActivity
	 {
		 void pauseTorrent(ArrayList<String> hashes);
		 void resumeTorrent(ArrayList<String> hashes);
		 void deleteTorrent(ArrayList<String> hashes, boolean deleteData);
		 void moveTorrents(ArrayList<String> hashes, String action);
		 void changeLabel(String hash, String label);
	}
	 
	 @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement HostActivity.
		host = (HostActivity)activity;
		// The adapter starts with a null list, so the list stays empty until the first refresh
		// completes.
		torrentArrayAdapter = new TorrentArrayAdapter(activity, null);
		setListAdapter(torrentArrayAdapter);
		context = activity;
	}
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 setTitle();
		 refresh();
	 }
	 
	 /**
	  * An empty filter of type LABEL titles the screen as unlabelled, any other empty filter as
	  * all torrents, and any other filter shows its own text. Exceptions are swallowed, so a call
	  * before attach, when the activity or context is null, leaves the title unchanged.
	  */
	 private void setTitle(){
		 try {
			if (type == Database.FilterBy.LABEL && TextUtils.isEmpty(filter))
				 getActivity().setTitle(context.getString(R.string.unlabelled));
			 else if (filter.equals(""))
				 getActivity().setTitle(context.getString(R.string.alltorrents));
			 else	
				 getActivity().setTitle(filter);
		} catch (Exception e) {}
	 }

	 
	 @Override
	 public void onListItemClick(ListView l, View v, int position, long id) {
		 // Outside the action mode, a click opens DetailsActivity with the hash, name and server
		 // id. Inside it, the multiple-choice list has already toggled the row, so the count is
		 // redone and the mode ends when no rows are left.
		 if (mMode == null) {
			 Intent intent = new Intent(getActivity(), DetailsActivity.class);
			 intent.putExtra("torrenthash", torrentArrayAdapter.getItem(position).getHash());
			 intent.putExtra("title",torrentArrayAdapter.getItem(position).getName());
			 intent.putExtra("serverid", serverId);
			 startActivity(intent);
		 }
		 else
			 if (getCheckedItemCount(listView) == 0)
				 mMode.finish();
			 else
				 mMode.setTitle(String.valueOf(getCheckedItemCount(listView)) + " selected"); 
	 }
	 
	 // Counts checked items and updates the visibility of the action menu entries
	 @SuppressLint("NewApi")
	public int getCheckedItemCount(ListView listView) {
        int count = 0;
        int activeCount = 0;
        int pausedCount = 0;
        // Checks every position. Any status other than exactly "Paused" counts as active, so a
        // selection of two paused torrents and one downloading torrent shows both Pause and
        // Resume.
        for (int i = listView.getCount() - 1; i >= 0; i--) {
            if (listView.isItemChecked(i)) {
            	if (torrentArrayAdapter.getItem(i).getStatus().equals("Paused"))
            		pausedCount++;
            	else
            		activeCount++;
            	
            	count++;
            }
        }
        
        if (activeCount == 0)
        	menuPause.setVisible(false);
        else
        	menuPause.setVisible(true);
        
        if (pausedCount == 0)
        	menuResume.setVisible(false);
        else
        	menuResume.setVisible(true);
        
        // Select all is hidden once every row is checked.
        if (count == torrentArrayAdapter.getCount())
        	menuSelectAll.setVisible(false);
        else
        	menuSelectAll.setVisible(true);
        
        return count;
    }
	 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only the first long-press starts the mode. Returning true in every case consumes the
		// event, so no ordinary click follows.
		if (mMode == null) {
			mMode = ((ActionBarActivity) getActivity())
					.startSupportActionMode(new ModeCallBack());
			// The choice mode must be set first, because setItemChecked has no effect while the
			// list is in CHOICE_MODE_NONE.
			listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE);
			listView.setItemChecked(position, true);
			mMode.setTitle(String.valueOf(getCheckedItemCount(listView))
					+ " selected");
		}
		return true;
	}

	private final class ModeCallBack implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.torrentlist_context, menu);
			menuPause = menu.findItem(R.id.menu_pause);
			menuResume = menu.findItem(R.id.menu_resume);
			menuSelectAll = menu.findItem(R.id.menu_select_all);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed here; getCheckedItemCount adjusts item
			// visibility instead.
			return false;
		}

		private void selectAll(boolean value) {
			for (int i = 0; i < listView.getAdapter().getCount(); i++)
				listView.setItemChecked(i, value);
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode,
				MenuItem item) {
			// Each bulk action hands its hashes on and closes the mode at once, with two
			// exceptions. Select all keeps the mode open. Delete with data closes it only when the
			// dialog is confirmed, so Cancel keeps the selection.
			switch (item.getItemId()) {
			case R.id.menu_resume:
				resumeTorrents(listView.getCheckedItemPositions());
				mode.finish();
				break;
			case R.id.menu_pause:
				pauseTorrents(listView.getCheckedItemPositions());
				mode.finish();
				break;
			case R.id.menu_delete:
				deleteTorrents(listView.getCheckedItemPositions(), false);
				mode.finish();
				break;
			case R.id.menu_delete_data:
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		        alert.setMessage(getString(R.string.delete_confirmation));       
		        alert.setTitle(getString(R.string.delete_title));
		        alert.setPositiveButton(getString(R.string.delete),  new DialogInterface.OnClickListener() {
		 		     public void onClick(DialogInterface dialog, int which) {
		 		    	deleteTorrents(listView.getCheckedItemPositions(), true);
		        		mode.finish();
		        		}
		 		    });              
		        alert.setNegativeButton(getString(R.string.cancel), null);
		        alert.show();
				break;
			case R.id.menu_change_label:
				changeTorrentLabels(listView.getCheckedItemPositions());
				mode.finish();
				break;
			case R.id.menu_select_all:
				selectAll(true);
				mMode.setTitle(String.valueOf(getCheckedItemCount(listView))
						+ " selected");
				break;
			case R.id.menu_move_up:
				moveTorrents(listView.getCheckedItemPositions(), Network.ACTION_MOVE_UP);
				mode.finish();
				break;
			case R.id.menu_move_down:
				moveTorrents(listView.getCheckedItemPositions(), Network.ACTION_MOVE_DOWN);
				mode.finish();
				break;
			case R.id.menu_move_top:
				moveTorrents(listView.getCheckedItemPositions(), Network.ACTION_MOVE_TOP);
				mode.finish();
				break;
			case R.id.menu_move_bottom:
				moveTorrents(listView.getCheckedItemPositions(), Network.ACTION_MOVE_BOTTOM);
				mode.finish();
				break;
			default:
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs only for the mode this fragment stored. It clears every check and posts the
			// reset to CHOICE_MODE_NONE to a later pass of the UI thread. Setting mMode to null
			// makes later clicks open details again.
			if (mode == mMode) {
				selectAll(false);
				listView.post(new Runnable() {
					public void run() {
						listView.setChoiceMode( ListView.CHOICE_MODE_NONE);
					}
				});
				mMode = null;
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = getListView();

		listView.setOnItemLongClickListener(this);
	}
	
	private void pauseTorrents(SparseBooleanArray selections){
		ArrayList<String> hashes = selectedHashes(selections);
		pauseTorrents(hashes);
	}
	
	private void pauseTorrents(ArrayList<String> hashes){
		host.pauseTorrent(hashes);		
	}
	
	private void resumeTorrents(SparseBooleanArray selections){
		ArrayList<String> hashes = selectedHashes(selections);
		resumeTorrents(hashes);
	}
	
	private void resumeTorrents(ArrayList<String> hashes){
		host.resumeTorrent(hashes);
	}
	
	public void deleteTorrents(SparseBooleanArray selections, boolean deleteData){
		ArrayList<String> hashes = selectedHashes(selections);
		deleteTorrents(hashes, deleteData);
	}
	
	public void deleteTorrents(ArrayList<String> hashes, boolean deleteData){
		host.deleteTorrent(hashes, deleteData);
	}
	
	private void moveTorrents(SparseBooleanArray selections, String moveTo){
		ArrayList<String> hashes = selectedHashes(selections);
		host.moveTorrents(hashes, moveTo);
	}
	
	/**
	 * Empties the adapter but does not reload it. New rows appear on the next refresh, for example
	 * from onResume.
	 */
	public void setServerId(int serverId) {
		this.serverId = serverId;	
		if (torrentArrayAdapter != null)
			torrentArrayAdapter.clear();
	}
	
	/**
	 * Lists the server's known labels and appends a "new label" entry last. When getLabels returns
	 * an empty list, no dialog appears at all.
	 */
	private void changeTorrentLabels(SparseBooleanArray selections) {
		final ArrayList<String> hashes = selectedHashes(selections);
		Database db = new Database(getActivity());
		final ArrayList<CharSequence> labels = db.getLabels(serverId);
		if (labels.size() > 0) {
			labels.add(getString(R.string.newlabel));
			final CharSequence [] cs = labels.toArray(new CharSequence[labels.size()]);
		    
		    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
		    .setTitle(getString(R.string.change_label))
		    .setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // The appended "new label" entry is always the last index, so picking it opens
		            // the free-text dialog.
		            if(which == labels.size() - 1)
		            	newLabel(hashes);
		            else
		            	changeTorrentLabels(hashes, labels.get(which).toString());
		        }
		    })
		    .setNegativeButton(android.R.string.cancel, null);
		    
		    alert.show();
		}
	}
	
	private void newLabel(final ArrayList<String> hashes) {
		final EditText editText = new EditText(getActivity());
	    editText.setHint(getString(R.string.label));
	    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
	    .setTitle(getString(R.string.newlabel))
	    .setView(editText)
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            changeTorrentLabels(hashes, editText.getText().toString());
	        }
	    })
	    .setNegativeButton(android.R.string.cancel,null);
	    
	    AlertDialog dialog = alert.create();
        // Opens the soft keyboard together with the dialog so the label can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    dialog.show();
	}
	
	/**
	 * Calls the host once per hash, passing the same label each time.
	 */
	public void changeTorrentLabels(ArrayList<String> hashes, String label) {
		for (int i = 0; i < hashes.size(); i++)
			host.changeLabel(hashes.get(i), label);
	}
	
	/**
	 * Goes through adapter positions in order and keeps those whose value in selections is true.
	 * Unchecked positions can be stored as false, and missing keys read as false.
	 */
	private ArrayList<String> selectedHashes(SparseBooleanArray selections){
		ArrayList<String> result = new ArrayList<String>();
		
		for (int i = 0; i < torrentArrayAdapter.getCount(); i++) {
			if (selections.get(i)) {
				result.add(torrentArrayAdapter.getItem(i).getHash());
			}
		}
		
		return result;
	}
	
	public void setFilter(String filter, Database.FilterBy type){
		// Reapplying the same filter and type keeps the current rows and title.
		if (!this.filter.equals(filter) || this.type != type) {
			if (torrentArrayAdapter != null)
				torrentArrayAdapter.clear();
			this.filter = filter;
			this.type = type;
			setTitle();
		}
	}
	
	public void refresh() {
		new readTorrentsTask().execute();
    }
	
	private class readTorrentsTask extends AsyncTask<Void, Void, List<Torrent>> {
		@Override
		protected List<Torrent> doInBackground(Void... params) {
			// Runs on a background thread and reads filter, type and serverId as they are when the
			// task runs.
			Database db = new Database(context);
			return db.getTorrents(filter, type, serverId);
		}

		@Override
		protected void onPostExecute(List<Torrent> result) {
			// The adapter treats a null result as an empty list. getListView throws
			// IllegalStateException once the fragment's view no longer exists, so that call is
			// guarded.
			torrentArrayAdapter.setTorrents(result);
			try {
				getListView().invalidateViews();
			} catch (Exception e) {}
		}
	}
}
