package com.brideno.core;

import android.content.Context;

import java.io.File;

/**
 * One video as a tab's data file describes it, with its purchase and download state.
 */
public class LVAVideo
{
	private String	displayName		= "";
	private String	subtitle		= "";
	private String	filename		= "";
	private String	thumbnailName	= "";
	private int		thumbnail;
	private String	previewVideo	= "";
	private String	productId		= "";
	private String	parentProductId	= "";
	private String	description		= "";
	private String	videoType		= "";
	private String	videoEntryTime	= "0";
	private boolean	purchased;
	private long	fileSize;

	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getSubtitle() { return subtitle; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public void setThumbnailName(String thumbnailName) { this.thumbnailName = thumbnailName; }
	public void setThumbnail(int thumbnail) { this.thumbnail = thumbnail; }
	public String getPreviewVideo() { return previewVideo; }
	public void setPreviewVideo(String previewVideo) { this.previewVideo = previewVideo; }
	public String getProductId() { return productId; }
	public void setProductId(String productId) { this.productId = productId; }
	public String getParentProductId() { return parentProductId; }
	public void setParentProductId(String parentProductId) { this.parentProductId = parentProductId; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getVideoType() { return videoType; }
	public void setVideoType(String videoType) { this.videoType = videoType; }
	public String getVideoEntryTime() { return videoEntryTime; }
	public void setVideoEntryTime(String videoEntryTime) { this.videoEntryTime = videoEntryTime; }
	public boolean getPurchased() { return purchased; }
	public void setPurchased(boolean purchased) { this.purchased = purchased; }
	public long getFileSize() { return fileSize; }
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }

	/** The drawable id of the thumbnail, looked up by its file name when no id was set. */
	public int getThumbnail(Context context)
	{
		if (thumbnail == 0 && thumbnailName != null && thumbnailName.length() > 0)
		{
			thumbnail = context.getResources().getIdentifier(thumbnailName.split("\\.")[0], "drawable", context.getPackageName());
		}
		return thumbnail;
	}

	/** The object that a download asks the server for, and the name it is saved under. */
	public String getS3Filename()
	{
		String name = filename.replace("mp4", "webm").replace("m4v", "webm");
		return name.substring(name.lastIndexOf('/') + 1);
	}

	private File downloadedFile(Context context)
	{
		return new File(context.getExternalFilesDir(null), getS3Filename().replaceAll("\\s+", ""));
	}

	/** 2 when the downloaded file is whole, 4 while it is still arriving, 0 when there is none. */
	public int isDownloaded(Context context)
	{
		File file = downloadedFile(context);
		if (!file.exists()) return 0;
		return (fileSize <= 0 || file.length() >= fileSize) ? 2 : 4;
	}

	public void deleteVideo(Context context)
	{
		downloadedFile(context).delete();
		fileSize = 0;
	}
}
