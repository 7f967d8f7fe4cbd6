/*
 * Feeds the navigation drawer list: a fixed "all torrents" entry first, then optional status and
 * label groups, then a settings header with three settings rows. refresh starts a background task
 * that reads the current server's status and label counts and its torrent total from Database. On
 * the UI thread the task hands the groups to setItems, which rebuilds the whole list and notifies
 * the view. totalTorrents is written by that task before setItems reads it for the first entry's
 * counter. getView picks a section or entry layout for each item and draws the row at selectedItem
 * in bold.
 */
package com.pelravia.torrentremote.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.Utils;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Database.FilterBy;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<DrawerItem> drawerItems;
	private LayoutInflater vi; 	
	/**
	 * Index, not item, whose title getView draws bold; setItems leaves it alone, so after a
	 * rebuild it still points at the same index.
	 */
	private int selectedItem;
	/**
	 * Server whose rows the background task reads; it is read on the worker thread each time
	 * refresh runs.
	 */
	private int serverId;
	/**
	 * Torrent count for serverId, set by the background task and shown on the "all torrents"
	 * counter; it stays 0 until the first refresh finishes.
	 */
	private int totalTorrents;
	
	public void setServerId( int id )
	{
		serverId = id;
		// Rebuilding with null drops the previous server's status and label groups at once,
		// leaving only the fixed entries, with the old total, until refresh loads the new server.
		setItems(null);
	}
	
	public void setSelectedItem( int item )
	{
		selectedItem = item;
	}
	/**
	 * Always rebuilds from scratch, so items must already carry their own section headers. Null or
	 * empty items gives five rows: all torrents, the settings header and three settings entries.
	 */
	public void setItems ( ArrayList<DrawerItem> items )
	{
		
    	drawerItems = new ArrayList<DrawerItem>();
        DrawerItemEntry allTorrents = new DrawerItemEntry(context.getString(R.string.alltorrents),-1,true, totalTorrents, FilterBy.NONE);
        drawerItems.add( allTorrents );

        if ( items != null )
        		drawerItems.addAll( items);
        
        drawerItems.add( new DrawerItemSection(context.getString(R.string.settings)));
        DrawerItemEntry generalSettings = new DrawerItemEntry(context.getString(R.string.serversettings),
        		Utils.getResIdFromAttribute(context, R.attr.ic_settings));
        generalSettings.setSettings(true);
        drawerItems.add( generalSettings);
        DrawerItemEntry speedSettings = new DrawerItemEntry(context.getString(R.string.speedlimits),
        		Utils.getResIdFromAttribute(context, R.attr.ic_speedlimit));
        speedSettings.setSettings(true);
        drawerItems.add( speedSettings);
        DrawerItemEntry appSettings = new DrawerItemEntry(context.getString(R.string.appsettings),
        		Utils.getResIdFromAttribute(context, R.attr.ic_settings));
        appSettings.setSettings(true);
        drawerItems.add(appSettings);
        // Makes the ListView query getCount and getView again after the list is swapped.
        notifyDataSetChanged();
		
	}
	

    /**
     * context must be assigned before setItems, which reads strings and theme attributes from it;
     * the first list shows a total of 0 until refresh runs.
     */
    public DrawerAdapter(Context c,ArrayList<DrawerItem> items,int server) 
    {    	
    	context = c;
    	serverId = server;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	setItems(items);
    	
    	
    	
    }

    @Override
    public int getCount() {
        return drawerItems==null?0:drawerItems.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call, so nothing carries over from a recycled view and each
     * branch sets everything it shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        DrawerItem item = drawerItems.get(position);
         
        if (item != null) {
            if (item.isSection()) {
                DrawerItemSection si = (DrawerItemSection)item;
                convertView = vi.inflate(R.layout.drawer_list_section, null);
 
                // Clearing the listeners and long-click state keeps section headers from reacting
                // to touches.
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
                
                
                
                TextView sectionView = (TextView) convertView.findViewById(R.id.list_item_section_text);
                sectionView.setText(si.getTitle());
                
 
            } else {
                DrawerItemEntry entryItem = (DrawerItemEntry)item;
                convertView = vi.inflate(R.layout.drawer_list_item, null);
 
                ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
                TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
                TextView txtCount = (TextView) convertView.findViewById(R.id.counter);
                
                // -1 means no icon; INVISIBLE rather than GONE keeps the icon's space, so titles
                // stay lined up.
                if ( entryItem.getIcon()>-1)
                {
                	imgIcon.setImageResource(entryItem.getIcon());
                	imgIcon.setVisibility(View.VISIBLE);
                }
                else
                	imgIcon.setVisibility(View.INVISIBLE);

                // A label group with an empty or null title is the torrents with no label; it gets
                // the same unlabelled text that Database.getLabels uses.
                if ( entryItem.getType() == FilterBy.LABEL && TextUtils.isEmpty(entryItem.getTitle()))
                	txtTitle.setText(context.getString(R.string.unlabelled));
                else
                	txtTitle.setText(entryItem.getTitle());
                
                if (entryItem.isSettings())
                	txtTitle.setTextAppearance(context, R.style.Base_TextAppearance_AppCompat_Subhead);
                else
                	txtTitle.setTextAppearance(context, R.style.Base_TextAppearance_AppCompat_Title);
                
                
                // Compared by index, so the bold row moves if rows are inserted before it.
                if (position==selectedItem)
                	txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                else
                	txtTitle.setTypeface(Typeface.DEFAULT);
                
                if (entryItem.getCounterVisibility()) { 
                	txtCount.setText(String.valueOf(entryItem.getCount()));
                	txtCount.setVisibility(View.VISIBLE);
                }
                else
                	txtCount.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

	/**
	 * Each section header is added only when its group has at least one row, so a server with no
	 * torrents gets no status or label sections.
	 */
	private class readDrawerItemsTask extends AsyncTask<Void, Void, ArrayList<DrawerItem>> {
		
		@Override
		protected ArrayList<DrawerItem> doInBackground(Void... arg0) {
			Database db = new Database(context);
			ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

			ArrayList<DrawerItemEntry> statusItems = db.getDrawerLabels(FilterBy.STATUS,serverId);
			ArrayList<DrawerItemEntry> labelItems = db.getDrawerLabels(FilterBy.LABEL,serverId);
			
			if ( statusItems.size()> 0)
			{
				items.add(new DrawerItemSection(context.getString(R.string.status)));
				items.addAll(statusItems);
			}

			if ( labelItems.size() > 0 )
			{
				items.add(new DrawerItemSection(context.getString(R.string.label)));
				items.addAll(labelItems);
			}
			
			// Written here on the worker thread and read by setItems in onPostExecute, which
			// AsyncTask runs after doInBackground returns, so the new count is in place first.
			totalTorrents = db.getCount(serverId);
			
			return items;
		}
		
		
		@Override
		protected void onPostExecute(final ArrayList<DrawerItem> result) {
			
			setItems(result);
			
		}
	}	
	
	/**
	 * Each call starts a new task; tasks that overlap each finish with their own setItems call,
	 * and the last one to finish sets the list.
	 */
	public void refresh()
	{
		new readDrawerItemsTask().execute();
	}
}
