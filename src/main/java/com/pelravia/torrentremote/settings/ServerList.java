/*
 * Lets the user manage servers on the settings screen. The list is rebuilt from Database on every
 * resume and after each add, rename or remove, so it shows what is stored. A tap pushes a
 * ServerFragment for that server onto the back stack, and a long-press offers rename or remove.
 * The options menu starts adding a server; adding and renaming both go through askName.
 */
package com.pelravia.torrentremote.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Server;

/**
 * The servers of the database. A tap opens the server's connection settings, a long-press renames
 * or removes it, and the menu adds one.
 */
public class ServerList extends ListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Replaced by each refresh; taps and long-presses look up their Server here by position.
	 */
	private ArrayAdapter<Server> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the add action does not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// ListFragment only routes plain clicks to onListItemClick, so the long-press listener is
		// set here, once the list view exists.
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.servers);
		// Rereads the servers so changes made while this fragment was away show on return.
		refresh();
	}

	private void refresh() {
		adapter = new ArrayAdapter<Server>(getActivity(), android.R.layout.simple_list_item_1,
				new Database(getActivity()).getServers());
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Server server = adapter.getItem(position);
		Bundle args = new Bundle();
		args.putInt(ServerFragment.DATABASEID, server.getId());
		args.putString(ServerFragment.NAME, server.getName());
		ServerFragment f = new ServerFragment();
		f.setArguments(args);
		// replace swaps this list out of android.R.id.content; addToBackStack lets Back return to
		// it.
		getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).addToBackStack(null).commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Server server = adapter.getItem(position);
		String[] actions = { getString(R.string.rename), getString(R.string.remove) };
		new AlertDialog.Builder(getActivity()).setTitle(server.getName()).setItems(actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is rename and item 1 is remove, matching the order of the actions array.
				if (which == 0) {
					askName(server);
				} else {
					new Database(getActivity()).removeServer(server.getId());
					refresh();
				}
			}
		}).show();
		// Returning true consumes the long-press, so a plain click does not fire as well.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.serverlist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_addserver) {
			askName(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for a name: a new server when server is null, else the server's new name.
	 */
	private void askName(final Server server) {
		final EditText input = new EditText(getActivity());
		input.setHint(R.string.servername);
		if (server != null)
			input.setText(server.getName());
		// The EditText is the dialog's only view; its text is read when OK is pressed, not when
		// the dialog opens.
		new AlertDialog.Builder(getActivity()).setTitle(server == null ? R.string.addserver : R.string.rename)
				.setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Database db = new Database(getActivity());
				if (server == null)
					db.addServer(new Server(input.getText().toString()));
				else
					db.renameServer(server.getId(), input.getText().toString());
				refresh();
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
