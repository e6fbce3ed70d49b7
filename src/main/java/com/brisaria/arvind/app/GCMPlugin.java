package com.brisaria.arvind.app;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMPlugin {

	/**
	 * The message a notification shows: the message itself when it is a JSON object, else its raw
	 * text as payload from the user.
	 */
	public static JSONObject addMessage(String user, String message, String category) {
		JSONObject json = new JSONObject();
		try {
			try {
				json = new JSONObject(message);
			} catch (JSONException e) {
				json.put("sender", user);
				json.put("payload", message);
			}
			json.put("category", category);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
