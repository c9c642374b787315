package com.jaldenor.keep.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Control the application version
 */

public class CheckVersion {

	private String minVersion;
	private String latestVersion;

	public CheckVersion(JSONObject mJsonObject) {
		this.setVersion(mJsonObject);
	}

	private void setVersion(JSONObject mJsonObject) {

		// Any parse failure, even after a match, resets both to the default.
		try {
			JSONArray mJsonArray = mJsonObject.getJSONArray("versions");
			// The last matching android entry wins; with no match, both fields stay null.
			for (int k = 0; k < mJsonArray.length(); k++) {
				JSONObject mJsonObject2 = mJsonArray.getJSONObject(k);
				String platform = mJsonObject2.getString("platform");
				String type = mJsonObject2.getString("type");

				if (platform.equals("android") && type.equals("SPGK".toLowerCase())) {
					this.minVersion = mJsonObject2.getString("min");
					this.latestVersion = mJsonObject2.getString("latest");
				}
			}
		} catch (Exception e) {
			// default
			minVersion = "1.4.0";
			latestVersion = "1.4.0";
		}
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public Boolean isMustUpdate() {
		return isFirmwareNewer(minVersion, "1.4.0");
	}

	public Boolean isLatestUpdate() {
		return isFirmwareNewer(latestVersion, "1.4.0");
	}

	/**
	 * Compares as plain text, character by character, not numerically; true only when the first
	 * string sorts after the second.
	 */
	private boolean isFirmwareNewer(String newFirmwareVersion, String currentFirmwareVersion) {
		int firmwareCompResult = newFirmwareVersion.compareTo(currentFirmwareVersion);
		return firmwareCompResult > 0;
	}

}
