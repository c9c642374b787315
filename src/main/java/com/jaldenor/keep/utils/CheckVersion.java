package com.jaldenor.keep.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Control the application version
 */

public class CheckVersion {

	private String minVersion = "1.4.0";
	private String latestVersion = "1.4.0";

	public CheckVersion(JSONObject json) {
		this.setVersion(json);
	}

	private void setVersion(JSONObject json) {

		// Any parse failure, even after a match, resets both to the default.
		try {
			JSONArray versionsJson = json.getJSONArray("versions");
			// The last matching android entry wins; with no match, both keep the default.
			for (int k = 0; k < versionsJson.length(); k++) {
				JSONObject versionJson = versionsJson.getJSONObject(k);
				String platform = versionJson.getString("platform");
				String type = versionJson.getString("type");

				if (platform.equals("android") && type.equals("SPGK".toLowerCase())) {
					this.minVersion = versionJson.getString("min");
					this.latestVersion = versionJson.getString("latest");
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
		return isVersionNewer(minVersion, "1.4.0");
	}

	public Boolean isLatestUpdate() {
		return isVersionNewer(latestVersion, "1.4.0");
	}

	/**
	 * Compares the dot-separated parts as numbers, a missing part counting as 0, so 1.10.0 is newer
	 * than 1.4.0; true only when the first version is newer than the second.
	 */
	private boolean isVersionNewer(String newVersion, String currentVersion) {
		String[] newParts = newVersion.split("\\.");
		String[] currentParts = currentVersion.split("\\.");
		int compareResult = 0;
		for (int i = 0; compareResult == 0 && i < Math.max(newParts.length, currentParts.length); i++) {
			compareResult = Integer.compare(i < newParts.length ? Integer.parseInt(newParts[i]) : 0,
					i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0);
		}
		return compareResult > 0;
	}

}
