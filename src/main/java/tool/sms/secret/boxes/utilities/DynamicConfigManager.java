package tool.sms.secret.boxes.utilities;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads experiment settings from JSON saved in Preferences, shaped as {name: {"isActive": bool,
 * "values": {...}}}.
 */
public class DynamicConfigManager {
	/*
	 * Method returns whether experiment 'name' values exists.
	 * Method returns true if experiment exists, else false
	 */
	public static boolean hasExperimentValues(Context context, String name){
		// True only when the experiment exists and has a "values" object.
		return (getExperimentValueFromJson(context, name) != null);	
	}
	

	/*
	 * Method launches during app runtime.  requires context
	 * Method returns new experiment Definition if 'name' exists. Otherwise returns null
	 */
	public static JSONObject getExperimentValueFromJson(Context context, String name){
		JSONObject experimentDefinition = null;
		
		String jsonString = Preferences.getDynamicConfigJson(context);
		if(jsonString != null){
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// A missing name throws JSONException, which is caught, so the method returns
				// null.
				JSONObject experimentData = (JSONObject)jsonObject.get(name);
				experimentDefinition = experimentData.getJSONObject("values");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return experimentDefinition;
	}
	

	/*
	 * Method launches during app runtime.  requires context
	 * Method returns whether user has been placed into experiment 'experimentName'
	 * Method returns true if user is in experiment, false otherwise
	 */
	public static boolean isInExperiment(Context context, String experimentName){
		boolean isInExperiment = false;
		String jsonString = Preferences.getDynamicConfigJson(context);
		if(jsonString != null){
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// A missing experiment or a missing "isActive" key throws JSONException, and the
				// result stays false.
				JSONObject experimentData = (JSONObject)jsonObject.get(experimentName);
				
				if(experimentData != null){
					isInExperiment = experimentData.getBoolean("isActive");
				}
				
			} catch (JSONException e) {
				// Logs the whole stored config string when parsing or lookup fails.
				Log.e("DynamicConfigManager", "Config: " + jsonString);
				e.printStackTrace();
			}
		}
		
		return isInExperiment;
	}
}
