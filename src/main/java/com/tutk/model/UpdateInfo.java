package com.tutk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The app update the server offers. size stays "" when the server gives none; each
 * setDescription call adds one line to the description.
 */
public class UpdateInfo {
	private String version;
	private int versionCode;
	private String url;
	private String size = "";
	private List<String> description = new ArrayList<String>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public List<String> getDescription() {
		return description;
	}

	public void setDescription(String line) {
		description.add(line);
	}
}
