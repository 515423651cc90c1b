/*
 * Maps a training plan to and from a JSONObject. The key "owner" fills userid, and any missing key
 * becomes 0 or the empty string.
 */
package com.alvedor.roadrunner.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlan {

	public int id;
	public int userid;
	public String name;
	public int numUnits;
	public int status;
	
	public TrainingPlan(JSONObject json) throws JSONException {
		this.id = json.optInt("id", 0);
		this.userid = json.optInt("owner", 0);
		this.name = json.optString("name", "");
		this.numUnits = json.optInt("numUnits", 0);
		this.status = json.optInt("status", 0);
	}
	
	/**
	 * Writes back the same keys the constructor reads, so an object survives a round trip through
	 * JSON unchanged.
	 */
	public JSONObject getJSON() {
		JSONObject tp = new JSONObject();
		
		try {
			tp.put("id", this.id);
			tp.put("owner", this.userid);
			tp.put("name", this.name);
			tp.put("numUnits", this.numUnits);
			tp.put("status", this.status);
		} catch (JSONException e) {
			// Nothing to do here
		}
		return tp;
	}
}
