/*
 * Caches seller descriptions on the device. A shared "instancesUID" preferences file holds the set
 * of cached seller IDs under the key "instancesUID". The same file holds per-seller GCM tokens and
 * logo signatures under keys formed from the seller ID plus a suffix. Each seller's own fields
 * live in a file named by the ID plus "sellerServiceData" and are written and read through
 * SellerMapper. While saveSellers rewrites these files it raises writeInProgress, and the readers
 * and single-seller writers spin in waitIfWriting until it drops.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.sellers.SellerMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is in charge of caching information about sellers.
 */
public class SellerServiceStore {

	/**
	 * Preference keys for seller fields. importSellerFlags walks this list to decide which legacy
	 * keys to copy, so a new field must be added here to be imported.
	 */
	public enum SellerKey {
		NAME("sellerName"),
		DOMAIN("sellerDomain"),
		CURRENCY("sellerCurrency"),
		FLAG_DISCOUNTS("sellerFlagDiscounts"),
		FLAG_SHOPS("sellerFlagShops"),
		FLAG_PURCHASES("sellerFlagPurchases"),
		FLAG_CATALOG("sellerFlagCatalog"),
		FLAG_ECARD("sellerFlagECard"),
		FLAG_SELL_AMOUNT("sellerFlagSellAmount"),
        FLAG_POINTS("sellerFlagPoints"),
		PRIMARY_COLOR("sellerPrimaryColor"),
		SECONDARY_COLOR("sellerSecondaryColor");

		public final String key;
		
		private SellerKey(String key) {
			this.key = key;
		}
	}
	
	/**
	 * volatile so that a value set by saveSellers on one thread is seen by waitIfWriting on
	 * another.
	 */
	private static volatile boolean writeInProgress = false;
	
	/**
	 * Return a map with all seller IDs cached in this device with corresponding
	 * logo signatures
	 * @param c the context used to read the information
	 * @return a map of seller IDs and their corresponding logo signature.
	 */
	public static HashMap<String, String> getLogoSignatures(Context c) {
	 	SharedPreferences pref = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE);
	 	Map<String, ?> all = pref.getAll();
	 	HashMap<String, String> res = new HashMap<String, String>();
	 	for (Map.Entry<String, ?> ent : all.entrySet()) {
	 		// The suffix is stripped to get the seller ID, so "abclogoSignature" becomes "abc".
	 		// Other keys in the file, such as the ID set and GCM tokens, are skipped.
	 		if (ent.getKey().endsWith("logoSignature"))
	 			res.put(ent.getKey().replace("logoSignature", ""), (String)ent.getValue());
	 	}
	
	    return res;
	}
	
	private static void waitIfWriting()	{
	    //если запись настроек сейчас идет, нужно подождать ее завершения
	    //так как она дает кэша неконсистентные данные
	    while (writeInProgress) {
	      // Polls every millisecond with no time limit; an interrupt is swallowed and the loop
	      // keeps polling.
	      try {
	      	Thread.sleep(1);
	      } catch (Exception ignored) {
	      }
	    }
	}
	  
	public static ArrayList<Seller> getSellers(Context c) {
		waitIfWriting();
		
	  	ArrayList<Seller> result = new ArrayList<Seller>();
	  	Set<String> ids = getSellerIds(c);
	  	if (ids != null) {
	  		// getSeller returns null for an ID with no stored name, so the list may contain null
	  		// entries.
	  		for (String id : ids)
	  			result.add(getSeller(c, id));
	  	}
	  	return result;
	}
	  
	public static Seller getSeller(Context c, String instanceUID) {
	  	waitIfWriting();
	  
	  	SharedPreferences pref = c.getSharedPreferences(instanceUID + "sellerServiceData", Context.MODE_PRIVATE);
	  
	  	Seller res = null;
	  	// A seller counts as cached only when its name key is present.
	  	if (pref.contains(SellerKey.NAME.key)) {
	  		res = new Seller();
	  		res.instanceUid = instanceUID;
	  		SellerMapper.loadFromPreferences(pref, res);
	  	}
	  
	  	return res;
	}
	  
	public static String getGcmToken(Context c, String instanceUID) {
	    SharedPreferences pref = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE);
	  	return pref.getString(instanceUID + "gcmToken", null);
	}
	  
	public static void saveGcmToken(Context c, String instanceUID, String token) {
	    SharedPreferences pref = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	
	  	editor.putString(instanceUID + "gcmToken", token);
	    editor.apply();
	}
	
	public static void saveLogoSignature(Context c, String instanceUID, String sign) {
	  SharedPreferences pref = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE);
	  SharedPreferences.Editor editor = pref.edit();
	
	  editor.putString(instanceUID + "logoSignature", sign);
	  editor.apply();
	}
	  
	public static void saveSeller(Context c, Seller seller) {
		waitIfWriting();
		
	  	SharedPreferences pref = c.getSharedPreferences(seller.instanceUid + "sellerServiceData", Context.MODE_PRIVATE);
	  	SharedPreferences.Editor editor = pref.edit();
	
	  	SellerMapper.saveToPreferences(editor, seller);
	
	    editor.apply();
	}
	  
	/** Save into cache the provided list of {@link Seller}.
	 * @param c context
	 * @param sellers List of seller information objects to be cached
	 *
	 * <b>Note:</b> If more than one seller is already stored,
	 * nothing is cached.
	 */
	public static void saveSellers(Context c, List<Seller> sellers) {
		// The flag is set before the null check so readers wait from the start. The finally block
		// resets it on every later path, including the early return below.
		writeInProgress = true;
		if (sellers == null) { // error case
			writeInProgress = false;
			return;
		}
		try {
			SharedPreferences pref = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE);
			
			Set<String> currentInstances = pref.getStringSet("instancesUID", null);
			// The guard reads the stored set directly, so one already-stored seller does not block
			// the save; two or more do.
			if (currentInstances != null && currentInstances.size() > 1) // только если один магазин сохраняем
				return;
			SharedPreferences.Editor editor;
			// The stored set is replaced by exactly the IDs in sellers, and files of sellers left
			// out are not removed. An empty list stores an empty set, which getSellerIds reports
			// as null.
			Set<String> instances = new HashSet<String>();
			for (Seller seller : sellers) {
				instances.add(seller.instanceUid);
				pref = c.getSharedPreferences(seller.instanceUid + "sellerServiceData", Context.MODE_PRIVATE);
				editor = pref.edit();
				SellerMapper.saveToPreferences(editor, seller);
				editor.apply();
			}
			editor = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE).edit();
			editor.putStringSet("instancesUID", instances);
			editor.apply();
		} finally {
			writeInProgress = false;
		}
	}
	  	  
	public static void removeSeller(Context c, String instanceUID) {
		waitIfWriting();
	  	//теперь избавиться от общих данных
	  	SharedPreferences sellerPref = c.getSharedPreferences(instanceUID + "sellerServiceData", Context.MODE_PRIVATE);
	  	// The seller's fields are cleared before its ID leaves the set.
	  	sellerPref.edit().clear().apply();
	
	  	Set<String> instances = getSellerIds(c);
	  	if (instances != null && instances.contains(instanceUID)) {
	  		// The set is copied because the instance returned by getStringSet must not be modified
	  		// in place.
	  		Set<String> newinstances = new HashSet<String>(instances);
	  		newinstances.remove(instanceUID);
	  		SharedPreferences pref = c.getSharedPreferences("instancesUID", Context.MODE_PRIVATE);
	  		pref.edit().putStringSet("instancesUID", newinstances).apply();
	  	}
	}
	
	/**
	 * Convenience method to get the set of seller IDs
	 * @param c context for accessing shared preferences
	 * @return set of seller IDs, to which information is cached
	 */
	public static Set<String> getSellerIds(Context c)	{
		waitIfWriting();
		SharedPreferences pref = c.getSharedPreferences("instancesUID",	Context.MODE_PRIVATE);
		Set<String> instances = pref.getStringSet("instancesUID", null);
		// An empty stored set becomes null, so callers need only a null check.
		if (instances != null && instances.isEmpty())
			instances = null;
		return instances;
	}
	
	/**
	 * Copies seller fields from a legacy file named by the bare seller ID into that seller's
	 * "sellerServiceData" file. Boolean values are stored as booleans and String values as
	 * strings. It returns true when any SellerKey key was found, and it leaves the legacy file
	 * untouched.
	 */
	public static boolean importSellerFlags(Context c, String id) {
		boolean ret = false;
		SharedPreferences oldPref = c.getSharedPreferences(id,
		Context.MODE_PRIVATE);
		Map<String, ?> all = oldPref.getAll();
		if (!all.isEmpty()) {
			SharedPreferences newPref = c.getSharedPreferences(
				id + "sellerServiceData",
				Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = newPref.edit();
			for (SellerKey key : SellerKey.values()) {
				if (all.containsKey(key.key)) {
					Object val = all.get(key.key);
					if (val instanceof Boolean) {
						edit.putBoolean(key.key, (Boolean)val);
						ret = true;
					} else {
						if (val instanceof String)
							edit.putString(key.key, (String)val);
						ret = true;
					}
				}
			}		
			edit.apply();
		}
		return ret;
	} 
}
