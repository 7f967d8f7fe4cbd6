/*
 * Feeds a list of torrent files to a ListView, one row each showing name, formatted size, priority
 * name and progress. Before files are set it reports no rows, and setFiles swaps the whole list
 * and redraws.
 */
package com.pelravia.torrentremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class FileArrayAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<File> files;
    /**
     * Priority names from the same resource the priority dialog uses; a file's priority number is
     * used directly as an index here.
     */
    String[] priorities;

    public FileArrayAdapter(Context context) {
        this(context, null);
    }

    public FileArrayAdapter(Context context, ArrayList<File> files) {
        this.inflater = LayoutInflater.from(context);
        this.files = files;
        this.priorities = context.getResources().getStringArray(R.array.priorities);
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Until files arrive the list is null and the adapter reports zero rows.
        if (this.files != null) {
            return this.files.size();
        }
        return 0;
    }

    @Override
    public File getItem(int position) {
        return this.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0; callers locate files by position and File index instead.
        return 0L;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused and only its texts and progress are reset.
        if (view == null) {
            view = this.inflater.inflate(R.layout.file_item, parent, false);
        }
        File file = this.files.get(position);
        TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
        TextView textViewSize = (TextView) view.findViewById(R.id.textViewSize);
        TextView textViewPriority = (TextView) view.findViewById(R.id.textViewPriority);
        ProgressBar fileProgressBar = (ProgressBar) view.findViewById(R.id.fileProgressBar);
        textViewName.setText(file.getName());
        textViewSize.setText(Torrent.formatSize(file.getSize()));
        textViewPriority.setText(this.priorities[file.getPriority()]);
        fileProgressBar.setProgress(file.getProgress());
        return view;
    }
}
