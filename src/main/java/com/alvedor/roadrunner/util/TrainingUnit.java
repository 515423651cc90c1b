/*
 * Maps a training unit to and from a JSONObject. The key "plan" fills planId, and a missing key
 * becomes 0 or the empty string.
 */
package com.alvedor.roadrunner.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingUnit {

	public int id;
	public int planId;
	public int step;
	public int revision;
	public String name;
	public double distance;
	public double duration;
	
	public TrainingUnit(JSONObject json) throws JSONException {
		this.id = json.optInt("id", 0);
		this.planId = json.optInt("plan", 0);
		this.step = json.optInt("step", 0);
		this.revision = json.optInt("revision", 0);
		this.name = json.optString("name", "");
		this.distance = json.optDouble("distance", 0);
		this.duration = json.optDouble("duration", 0);
	}
	
	/**
	 * Uses the same keys as the constructor, so a parsed unit can be written back unchanged.
	 */
	public JSONObject getJSON() {
		JSONObject tu = new JSONObject();
		
		try {
			tu.put("id", this.id);
			tu.put("plan", this.planId);
			tu.put("step", this.step);
			tu.put("revision", this.revision);
			tu.put("name", this.name);
			tu.put("distance", this.distance);
			tu.put("duration", this.duration);
		} catch (JSONException e) {
			// Nothing to do here
		}
		return tu;
	}
	
	public String getProgramName() {
		// Joins plan, step and revision with dashes, then adds ".rtp". For example, plan 3, step 2
		// and revision 1 give "3-2-1.rtp".
		return Integer.toString(this.planId) + "-" + this.step + "-" + this.revision + ".rtp";
	}
}
