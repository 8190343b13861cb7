package com.tutk.model;

import java.util.ArrayList;

/**
 * One preview page: its row id, its fragment index and the preview windows saved for it.
 */
public class FragmentInfo {
	private int fid;
	private int fIndex;
	private ArrayList<PreviewInfo> previewInfos = new ArrayList<PreviewInfo>();

	public void setFid(int fid) {
		this.fid = fid;
	}

	public int getfIndex() {
		return fIndex;
	}

	public void setfIndex(int fIndex) {
		this.fIndex = fIndex;
	}

	public ArrayList<PreviewInfo> getPreviewInfos() {
		return previewInfos;
	}

	public void setPreviewInfos(ArrayList<PreviewInfo> previewInfos) {
		this.previewInfos = previewInfos;
	}
}
