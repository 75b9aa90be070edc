/*
 * Receives a JSON array result through a single callback.
 */
package com.briveno.wukongzhujiao;

import org.json.JSONArray;

public interface JsonArrayCallback {

	void onResult(JSONArray ret);
}
