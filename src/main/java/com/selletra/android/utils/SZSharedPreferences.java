/*
 * Saves and loads app values in the application's default SharedPreferences. Each value is stored
 * as Gson JSON text under a key that the caller passes in. Every method reads the static
 * application context, so setContext must run before any other call. The getters share one
 * pattern: an absent or empty entry returns the caller's default, and text that fails to parse
 * returns null. The tooltip flag is the exception: it is stored as a plain string under a fixed
 * key rather than as JSON.
 */
package com.selletra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selletra.android.data.models.Auth;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.usersprofiles.SelletraUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SZSharedPreferences {
	/**
	 * Holds only the application context, never an Activity, so no screen is kept alive by this
	 * static field; it stays null until setContext runs.
	 */
	private static Context context=null;
	/**
	 * 
	 * @param context: context whose application context is kept
	 */
	public static void setContext(Context context) {
		// Calling getApplicationContext here lets callers pass any Activity or Service without
		// leaking it.
		SZSharedPreferences.context = context.getApplicationContext();
	}
	/**
	 * 
	 * @param keyValue: key name that map the selletra user in the shared preferences
	 * @param userToSvae: the user object that will be saved
	 */
	public static void putSelletraUser(String keyValue,SelletraUser userToSvae){
		
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		
		// Gson writes a null user as the text "null". getSelletraUser then reads that back as
		// null, not as its default.
		String json = gson.toJson(userToSvae);
		prefsEditor.putString(keyValue, json);
		// commit() writes to disk synchronously on the calling thread, so the value is persisted
		// by the time this method returns.
		prefsEditor.commit();
	}
	/**
	 * 
	 * @param keyValue : key name that map auth object saved in shard prefernces 
	 * @param defultValue the default auth object returned in
	 * case user auth object not saved.
	 */
	public static Auth getAuthData(
			String keyValue, Auth defultValue) {
		
		Auth ret = defultValue;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		Gson gson;
		try {
			gson = new Gson();
		} catch (Exception e) {
			return null;
		}
		// An absent key yields "" and returns the default; stored JSON is parsed into an Auth; any
		// parse error returns null instead of the default. Stored text "null" parses to null as
		// well.
		try {
			String json = appSharedPrefs.getString(keyValue, "");
			if (json.equals(""))
				return defultValue;
			ret = gson.fromJson(json, Auth.class);

		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	/**
	 * 
	 * @param keyValue the key name that auth SZ object saved in shard prefernces 
	 * @param authToSave the auth object that will be saved in shard prefernces 
	 */
	public static void putAuthData(String keyValue,
			Auth authToSave) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(authToSave);
		prefsEditor.putString(keyValue, json);
		prefsEditor.commit();
	}
	/**
	 * 
	 * @param keyValue : the key name that map the selletra user shard prefernces
	 * @param defultValue : the default selletra user object returned in
	 * case selletra user not saved.
	 */
	public static SelletraUser getSelletraUser(String keyValue,
			SelletraUser defultValue) {
		SelletraUser ret = defultValue;
		try {

			// The preference lookup sits inside the try here, so an exception thrown anywhere, not
			// only while parsing, makes the method return null.
			SharedPreferences appSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(SZSharedPreferences.context);
			Gson gson = new Gson();
			String json = appSharedPrefs.getString(keyValue, "");
			if (!json.equals(""))
				ret = gson.fromJson(json, SelletraUser.class);
		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	
	/**
	 * Reads the value written by putUserSearchRadiusSettings, for example the JSON text "25",
	 * which becomes the Integer 25. An absent key returns the default, and text that cannot be
	 * read as an Integer returns null.
	 */
	public static Integer getSearchRadiusSettings(String keyValue,
			Integer defultValue) {
		Integer ret = defultValue;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		Gson gson;
		try {
			gson = new Gson();
		} catch (Exception e) {
			return null;
		}
		try {
			String json = appSharedPrefs.getString(keyValue, "");
			if (json.equals(""))
				return defultValue;
			ret = gson.fromJson(json, Integer.class);

		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	public static void putUserSearchRadiusSettings(String keyValue,Integer raduis) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		// An Integer serializes to a bare JSON number, for example 25 becomes "25".
		String json = gson.toJson(raduis);
		prefsEditor.putString(keyValue, json);
		prefsEditor.commit();
	}
	
	public static void putUserLat(String keyValue,String userId,Double lat) {
		
		// Builds a fresh one-entry map on each call, so writing under a key replaces the whole
		// stored map. Saving user "a" and then user "b" under the same key leaves only {"b":
		// lng-or-lat}.
		Map<String, Double> objToSave=new HashMap<String, Double>();
		objToSave.put(userId, lat);
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(objToSave);
		prefsEditor.putString(keyValue, json);
		prefsEditor.commit();
	}
	public static void putUserLng(String keyValue,String userId,Double lng)
	{

		// Same one-entry replacement as putUserLat.
		Map<String, Double> objToSave=new HashMap<String, Double>();
		objToSave.put(userId, lng);
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(objToSave);
		prefsEditor.putString(keyValue, json);
		prefsEditor.commit();
	}
	public static HashMap<String, Double> getUserLat(
			String keyValue, HashMap<String, Double> defultValue) {
		
		HashMap<String, Double> ret = defultValue;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		Gson gson;
		try {
			gson = new Gson();
		} catch (Exception e) {
			return null;
		}
		try {
			String json = appSharedPrefs.getString(keyValue, "");
			if (json.equals(""))
				return defultValue;
			// The TypeToken carries the generic type, so Gson builds a map of String to Double
			// instead of a map with untyped values.
			Type stringMap = new TypeToken<HashMap<String, Double>>() {}.getType();
			ret=(HashMap<String, Double>)gson.fromJson(json, stringMap);

		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	public static HashMap<String, Double> getUserLng(
			String keyValue, HashMap<String, Double> defultValue) {
		
		HashMap<String, Double> ret = defultValue;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		Gson gson;
		try {
			gson = new Gson();
		} catch (Exception e) {
			return null;
		}
		try {
			String json = appSharedPrefs.getString(keyValue, "");
			if (json.equals(""))
				return defultValue;
			// Same TypeToken reading as getUserLat.
			Type stringMap = new TypeToken<HashMap<String, Double>>() {}.getType();
			ret=(HashMap<String, Double>)gson.fromJson(json, stringMap);

		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	/**
	 * Get the Facebook claimed offers.
	 * @param keyValue: the key name that map the Facebook claimed offers saved in shard prefernces 
	 * @param defultValue : the default Facebook claimed offers returned in
	 * case claimed offers not saved.
	 */
	public static ArrayList<FacebookOffer> getClaimedFacebookOffers(String keyValue,
			ArrayList<FacebookOffer> defultValue) {
		ArrayList<FacebookOffer> ret = defultValue;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		Gson gson;
		try {
			gson = new Gson();
		} catch (Exception e) {
			return null;
		}
		try {
			String json = appSharedPrefs.getString(keyValue, "");
			if (json.equals(""))
				return defultValue;
			// Gson builds an ArrayList for a List type, so the cast to ArrayList holds for the
			// lists that putClaimedFacebookOffers writes.
			Type listType = new TypeToken<List<FacebookOffer>>() {}.getType();
			ret=(ArrayList<FacebookOffer>)gson.fromJson(json, listType);

		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	public static void putClaimedFacebookOffers(String keyValue,ArrayList<FacebookOffer> offers) {

		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(offers);
		prefsEditor.putString(keyValue, json);
		prefsEditor.commit();
	}
	/**
	 * The Facebook sync tasks use this to store millisecond timestamps, each under its own key. A
	 * stored value of 0, or an absent key with a default of 0, tells them that no send has
	 * happened yet.
	 */
	public static Long getLastFacebookClaimedRequest(String keyValue,
			Long defultValue) {
		Long ret = defultValue;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		Gson gson;
		try {
			gson = new Gson();
		} catch (Exception e) {
			return null;
		}
		try {
			String json = appSharedPrefs.getString(keyValue, "");
			if (json.equals(""))
				return defultValue;
			ret = gson.fromJson(json, Long.class);

		} catch (Exception e) {
			return null;
		}
		return ret;
	}
	public static void putLastFacebookClaimedRequest(String keyValue,Long requestTime) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(requestTime);
		prefsEditor.putString(keyValue, json);
		prefsEditor.commit();
	}

	public static void putShowTooltip(boolean value) {

		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		// The value is stored as a string under "viewTooltip", the form in which isShowTooltip
		// reads it back with getString.
		prefsEditor.putString("viewTooltip", "false");
		prefsEditor.commit();
	}
	public static boolean isShowTooltip() {

		boolean value = true;
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(SZSharedPreferences.context);
		try {
			// An absent key defaults to "true". Boolean.parseBoolean gives true only for "true" in
			// any letter case, so "false" and any other text give false. An empty string leaves
			// the result at true.
			String val = appSharedPrefs.getString("viewTooltip", "true");
			if (!val.equals(""))
				value = Boolean.parseBoolean(val);
		} catch (Exception e) {
			return value;
		}
		return value;
	}

}
