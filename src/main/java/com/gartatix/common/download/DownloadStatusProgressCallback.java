package com.gartatix.common.download;

/**
 * DownloadClient calls setProgress and then run() on its own thread. Subclasses read the stored
 * values in run().
 */
public abstract class DownloadStatusProgressCallback implements Runnable {

	private int             m_progress            = 0;
	private String          m_filename            = null;
	private DownloadStatus  m_status              = DownloadStatus.OTHER;

	/**
	 * Used to force an update to progress if it hasn't progressed.
	 */
	public boolean force_update = false;

	public void setFilename(String filename) { m_filename = filename; }

	public void setProgress(int progress, DownloadStatus status) {
		m_progress = progress;
		m_status   = status;
	}

	public String getFilename(){ return m_filename; }

	/**
	 * @return int that represents the progress of the download
	 */
	public int getProgressInPercent() { return m_progress; }

	public DownloadStatus getStatus(){ return m_status; }

}
