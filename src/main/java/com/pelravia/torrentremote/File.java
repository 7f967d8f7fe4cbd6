/*
 * Holds one torrent file's name, sizes, priority and index, and carries them across an Intent as a
 * Parcel. writeToParcel and the private Parcel constructor must handle the five fields in the same
 * order, or a received File gets its values in the wrong fields.
 */
package com.pelravia.torrentremote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a torrent, as getfiles reports it. TorrentService sends these in an Intent.
 */
public class File implements Parcelable {
	private String name;
	private long size;
	private long downloaded;
	private int priority;
	private int index;

	public File() {
	}

	/**
	 * Only CREATOR calls this, to rebuild a File on the receiving side.
	 */
	private File(Parcel in) {
		name = in.readString();
		size = in.readLong();
		downloaded = in.readLong();
		priority = in.readInt();
		index = in.readInt();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Downloaded share in percent, 0 for an empty file.
	 */
	public int getProgress() {
		if (size == 0)
			return 0;
		// Multiplies before dividing so small shares survive integer math: 1536 of 2048 bytes
		// gives 153600 / 2048 = 75, where dividing first would give 0.
		return (int) (downloaded * 100 / size);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(size);
		dest.writeLong(downloaded);
		dest.writeInt(priority);
		dest.writeInt(index);
	}

	public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {
		public File createFromParcel(Parcel in) {
			return new File(in);
		}

		public File[] newArray(int size) {
			return new File[size];
		}
	};
}
