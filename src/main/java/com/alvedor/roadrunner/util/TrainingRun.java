/*
 * Maps a training run to and from a JSONObject, using snake_case keys for the time and duration
 * fields. A missing key becomes 0, 0.0 or the empty string. The no-argument constructor leaves all
 * numbers at 0 and all strings null.
 */
package com.alvedor.roadrunner.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingRun {

	public int id;
	public int userid;
	public int plan;
	public int unit;
	public String timeStart;
	public String timeEnd;
	public double effectiveDuration;
	public double distance;
	public String folder;
	public int numFiles;
	public int complete;
	
	public TrainingRun() {
		// Prepare an empty object;
	}

	public TrainingRun(JSONObject json) throws JSONException {
		this.id = json.optInt("id", 0);
		this.userid = json.optInt("userid", 0);
		this.plan = json.optInt("plan", 0);
		this.unit = json.optInt("unit", 0);
		this.timeStart = json.optString("time_start", "");
		this.timeEnd= json.optString("time_end", "");
		this.effectiveDuration = json.optDouble("effective_duration", 0);
		this.distance = json.optDouble("distance", 0);
		this.folder = json.optString("folder", "");
		this.numFiles = json.optInt("numFiles", 0);
		this.complete = json.optInt("complete", 0);
	}
	
	/**
	 * Uses the same keys as the constructor. A null string removes its key instead of storing it.
	 * A NaN or infinite double makes put throw, and the catch then skips the remaining keys.
	 */
	public JSONObject getJSON() {
		JSONObject tr = new JSONObject();
		
		try {
			tr.put("id", this.id);
			tr.put("userid", this.userid);
			tr.put("plan", this.plan);
			tr.put("unit", this.unit);
			tr.put("time_start", this.timeStart);
			tr.put("time_end", this.timeEnd);
			tr.put("effective_duration", this.effectiveDuration);
			tr.put("distance", this.distance);
			tr.put("folder", this.folder);
			tr.put("numFiles", this.numFiles);
			tr.put("complete", this.complete);
		} catch (JSONException e) {
			// Nothing to do here
		}
		return tr;
	}

}
