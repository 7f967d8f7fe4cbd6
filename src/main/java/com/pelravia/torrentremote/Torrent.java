/*
 * Holds one torrent's state as callers set it, keyed by a hash fixed at construction, and turns
 * raw byte counts, speeds and an ETA in seconds into display strings. Size, speed and transfer
 * getters all go through the static formatSize. getFormattedEta reads status, so setStatus must
 * have been called before it, or the equals call fails on a null status.
 */
package com.pelravia.torrentremote;

import java.text.DecimalFormat;

public class Torrent {
	private String name;
	private double size;
	private String label;
	private String status;
	private int progress;
	private int eta;
	private String hash;
    private int uploadSpeed;
    private int downloadSpeed;
    private double uploaded;
    private double downloaded;
    private int priority;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Torrent(String hash){
		this.hash = hash;
	}
	
	public String getHash() {
		return hash;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public double getSize() {
		return size;
	}


    public String getFormattedSize(){
		return formatSize(size);
	}

	public String getFormattedDownSpeed(){
		return formatSize(downloadSpeed) + "/s";
	}

	public String getFormattedUpSpeed(){
		return formatSize(uploadSpeed) + "/s";
	}
	
	/**
	 * Divides by 1024 while the value is above 1024 and a larger unit remains, so the unit stops
	 * at GB, then prints at most two decimals using the default locale's DecimalFormat. For
	 * example, 1536 gives "1.5KB", exactly 1024 stays "1024B" because the test is strict, and 2048
	 * GB stays "2048GB".
	 */
	public static String formatSize(double size) {
		String hrSize = null;
		String units[] = {"B", "KB", "MB", "GB"};
		double bytes = size;

		int j = 0;
		
		while (bytes > 1024
				&& j < units.length - 1) {
			j++;
			bytes = bytes / 1024;
		}

		DecimalFormat dec = new DecimalFormat("#.##");
		dec.format(bytes);
		
		hrSize = dec.format(bytes) + units[j];
		return hrSize;
	}
	
	/**
	 * Returns an empty string unless status is exactly "Downloading". Otherwise it splits eta
	 * seconds into days, hours, minutes and seconds, leaves out zero parts and uses the singular
	 * for 1. For example, 90061 becomes "1 day, 1 hour, 1 min, 1 sec", and an eta of 0 or less
	 * gives "".
	 */
	public String getFormattedEta(){
		String eta = "";
		if (!status.equals("Downloading")) 
			return eta;
		
		int seconds = this.eta;
		int minutes = 0;
		int hours = 0;
		int days = 0; 
		
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds = seconds % 60;
		}

		if (minutes >= 60){
			hours = minutes / 60;
			minutes = minutes % 60;
		}

		if (hours >= 24){
			days = hours / 24;
			hours = hours % 24;
		}
		
		if (days > 1)	
			eta += days + " days, ";
		else if (days == 1)
			eta += days + " day, ";
		
		if (hours > 1)
			eta += hours + " hours, ";
		else if (hours == 1)
			eta += hours + " hour, ";
		
		if (minutes > 1)
			eta += minutes + " mins, ";
		else if (minutes == 1)
			eta += minutes + " min, ";
		
		if (seconds > 1)
			eta += seconds + " secs, ";
		else if (seconds == 1)
			eta += seconds + " sec, ";
		
		// Removes the separator left after the last non-zero part.
		if (eta.endsWith(", "))
			eta = eta.substring(0, eta.length() - 2);
		
		return eta;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * A status containing "%" loses its last two space-separated words, so "Checking 42.5 %" is
	 * stored as "Checking". With fewer than three words, such as "50%", the stored status becomes
	 * "".
	 */
	public void setStatus(String status) {
        if (status.contains("%")){
            String result ="";
            String[] temp = status.split(" ");
            for(int i = 0; i < temp.length - 2; i++)
                result += temp[i] + " ";
            result = result.trim();
            status = result;
        }
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getEta() {
		return eta;
	}

	public void setEta(int eta) {
		this.eta = eta;
	}

	public int getUploadSpeed() {
		return uploadSpeed;
	}

	public void setUploadSpeed(int uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public double getUploaded() {
		return uploaded;
	}

	public void setUploaded(double uploaded) {
		this.uploaded = uploaded;
	}

	public double getDownloaded() {
		return downloaded;
	}

    public String getFormattedDownloaded(){
        return formatSize(downloaded);
    }

    public String getFormattedUploaded(){
        return  formatSize(uploaded);
    }

	public void setDownloaded(double downloaded) {
		this.downloaded = downloaded;
	}
}
