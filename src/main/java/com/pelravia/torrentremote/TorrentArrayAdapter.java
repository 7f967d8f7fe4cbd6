/*
 * Backs the torrent list: it holds a replaceable list of Torrent, reports its size and fills each
 * torrent_item row from the Torrent's formatted getters. setTorrents and clear swap the whole list
 * and call notifyDataSetChanged. A null list counts as empty in getCount and getItem.
 */
package com.pelravia.torrentremote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class TorrentArrayAdapter extends BaseAdapter {
	List<Torrent> torrents;
	Context context;

    public void setTorrents(List<Torrent> torrents){
        this.torrents = torrents;
        this.notifyDataSetChanged();
    }

    public void clear(){
        torrents = new ArrayList<Torrent>();
        this.notifyDataSetChanged();
    }

	@Override
	public Torrent getItem(int position) {
        // Returns null rather than failing when no list has been set yet.
        if (torrents != null)
            return torrents.get(position);
        else
            return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify rows by position, as the list fragment
		// does.
		return 0;
	}

	public TorrentArrayAdapter(Context context, List<Torrent> torrents){
		this.context = context;
		setTorrents(torrents);
	}

	@Override
	public int getCount() {
		if (torrents != null)
			return torrents.size();
		else
			return 0;
	}	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given and inflates a new one only otherwise.
		if (convertView ==  null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.torrent_item, null);
		}
		
		TextView textViewName = (TextView)convertView.findViewById(R.id.name);
		TextView textViewSize = (TextView)convertView.findViewById(R.id.size);
		ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
		TextView textViewEta = (TextView)convertView.findViewById(R.id.eta);
		TextView textViewUpSpeed = (TextView)convertView.findViewById(R.id.upSeed);
		TextView textViewDownSpeed = (TextView)convertView.findViewById(R.id.downSpeed);
		
		// Reads the list directly. The list view asks only for positions below getCount, which is
		// 0 for a null list.
		Torrent torrent = torrents.get(position);
		
		textViewName.setText(torrent.getName());
		textViewSize.setText(torrent.getFormattedSize());
		textViewEta.setText(torrent.getFormattedEta());
		
		 textViewUpSpeed.setText(torrent.getFormattedUpSpeed());
		 textViewDownSpeed.setText(torrent.getFormattedDownSpeed());
		
		// Stored progress is divided by 10 with integer division before it reaches the bar, so
		// 1000 shows as 100 and 555 as 55.
		progress.setProgress(torrent.getProgress() / 10);

		return convertView;
	}
}
