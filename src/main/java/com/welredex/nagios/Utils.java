/*
 * Shared helpers for an Android client: short popups and blocking dialogs, lookups into org.json
 * values that return null instead of throwing, string storage in one private SharedPreferences
 * file, copy-based reversal and removal for JSONArray, Base64 text conversion, and a mapping from
 * status text to an ARGB colour. Every preference helper reaches the same file through getSp, so a
 * value written by setPrefStr is read back by later getPrefStr calls.
 */
package com.welredex.nagios;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	JSONObject _user_data = null;
	
	public void toastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public void toastShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public void notificationDialog(Context context, String title, String msg) {
		try {
			// The dialog cannot be cancelled by back press or outside touch, so only the OK button
			// closes it. Any exception while building or showing it is printed and not rethrown.
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									return;
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void alertDialog(Context context, String title, String msg) {
		try {
			// Same behaviour as notificationDialog: not cancelable, closed only by OK, and
			// failures are printed and swallowed.
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ProgressDialog loadingDialog(Context context, String title,
			String msg) {
		// The spinner is shown at once and returned, and nothing here dismisses it, so the caller
		// must dismiss it when its work ends.
		ProgressDialog ret = new ProgressDialog(context);
		ret.setIndeterminate(true);
		ret.setTitle(title);
		ret.setMessage(msg);
		ret.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ret.show();
		return ret;
	}

	public String getStrFromJsonObj(JSONObject obj, String key) {
		String ret = null;
		try {
			// A missing key makes getString throw, which becomes null here. A null obj is not
			// caught and still throws NullPointerException.
			ret = obj.getString(key);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}

	public JSONObject getJsonObjFromJsonObj(JSONObject obj, String key) {
		JSONObject ret = null;
		try {
			ret = obj.getJSONObject(key);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}

	public String getStrFromJson(String raw, String key) {
		JSONObject jsonFeed = null;
		String ret = null;
		try {
			// raw is parsed again on every call, and both malformed JSON and a missing key give
			// null, so a caller cannot tell the two cases apart.
			jsonFeed = new JSONObject(raw);
			ret = jsonFeed.getString(key);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}

	public JSONObject getJsonObjFromStr(String raw) {
		JSONObject ret = null;
		try {
			ret = new JSONObject(raw);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}
	
	public JSONArray getJsonArrayFromJsonObj(JSONObject obj, String key) {
		JSONArray ret = null;
		try {
			ret = obj.getJSONArray(key);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}

	public SharedPreferences getSp(Context context) {
		// All preference helpers share this one private file, named by the app_name string
		// resource.
		return context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	public void setPrefStr(Context context, String key, String val) {
		SharedPreferences.Editor editor = getSp(context).edit();
		editor.putString(key, val);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	public String getPrefStr(Context context, String key) {
		// A missing key reads as an empty string.
		return getPrefStr(context, key, "");
	}

	public String getPrefStr(Context context, String key, String _default) {
		SharedPreferences sp = getSp(context);
		return sp.getString(key, _default);
	}

	public boolean removePref(Context context, String key) {
		SharedPreferences.Editor editor = getSp(context).edit();
		editor.remove(key);
		// Returns whether the removal was written.
		return editor.commit();
	}
	
	public JSONArray reverseJSONArray(JSONArray jsonarray){
		JSONArray ret = new JSONArray();
		// Walks from the last index down to 0, so [a, b, c] becomes [c, b, a]. An element whose
		// get throws is logged and skipped, which leaves the result shorter.
		for(int i = jsonarray.length()-1 ; i > -1; i--){
			try {
				ret.put(jsonarray.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public JSONArray removeJSONArray(JSONArray jsonarray, int index) {
		JSONArray ret = new JSONArray();
		// Builds a new array with every element except index, so [a, b, c] with index 1 gives [a,
		// c]. An index outside 0..length-1 yields a full copy, and the input array is left
		// unchanged.
		for (int i = 0; i < jsonarray.length(); i++) {
			if(i != index)
				ret.put(jsonarray.opt(i));
		}
		return ret;
	}
	
	public static String dec(String enc){
		// Decodes with the platform default charset, the same one enc encodes with, so the pair
		// round-trips on one device.
		return new String(Base64.decode(enc, Base64.DEFAULT));
	}
	
	public static String enc(String word){
		// The DEFAULT flag wraps the output with line breaks, so the result can contain newlines.
		return Base64.encodeToString(word.getBytes(), Base64.DEFAULT);
	}
	
	public static int getStatusColor(String _strString){
		String strStatus = "";
		// Null becomes an empty string, which matches no keyword and so keeps the default colour
		// below.
		if (_strString != null) strStatus = _strString.toUpperCase();

		int color = 0xFFFFE8D0;

		// Keywords are tested as upper-case substrings in this order, and the first hit wins:
		// "Host DOWN, service OK" gives the DOWN colour. Because this is substring search, a word
		// that only contains a keyword also matches, so LOOKUP counts as OK.
		if (strStatus.contains("DOWN")) {
			color = 0xFFFFC0CB;
		} else if (strStatus.contains("UNREACHABLE")) {
			color = 0xFFFFFF00;
		} else if (strStatus.contains("CRITICAL")) {
			color = 0xFFFFC0CB;
		} else if (strStatus.contains("WARNING")) {
			color = 0xFFFFFF00;
		} else if (strStatus.contains("PENDING")) {
			color = 0xFFA9A9A9;
		} else if (strStatus.contains("OK")) {
			color = 0xFF3FFF3F;
		} else if (strStatus.contains("UP")) {
			color = 0xFF3FFF3F;
		} else if (strStatus.contains("UNKNOWN")) {
			color = 0xFFFFBC79;
		} else if (strStatus.contains("INDETERMINATE")) {
			color = 0xFFCA60F4;
		} else if (strStatus.contains("PROBLEMS")) {
			color = 0xFF79A6FF;
		}

		return color;
	}

}
