/*
 * Stores user identification and profile data in several preferences files and encrypts each
 * string value. All typed getters and savers go through getPref, which decrypts, and savePref,
 * which encrypts. Loyalty credentials live in "loyaltyInfo", the device ID in "uniInfo" and the
 * loyalty profile in "loyaltyUserInfo". Per-instance seller credentials and profile live in files
 * named by the instance UID plus "sellerInfo" and "sellerUserInfo". The cipher key is derived from
 * Build.ID, while boolean flags and the registered instance set in "instancesUIDInfo" are stored
 * unencrypted.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.DigestUtil;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is in charge to store user information used for identification,
 * encrypted in shared preferences.
 * 
 * 
 *user information is stored in three groups:
 *1. device info (like deviceId).
 *2. info connected with service (like domain, clientId, clientSecret ,uid,privateKey).
 *3. work information about user in service (like points, barcode, etc). in methods with seller
 */
public class UserInfoStore 
{	
	/**
	 * Keys for per-instance seller credentials, read together by getSellerSession.
	 */
	public enum SellerField {
		DOMAIN("userSellerDomain"),
		CLIENT_ID("userSellerClientID"),
		TOKEN("userSellerToken");
		
		public final String key;
		
		private SellerField(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Keys for loyalty-wide credentials, read together by loadLoyaltyCredentials.
	 */
	public enum LoyaltyField {
		USER_ID("userLoyaltyID"),
		PRIVATE_KEY("userLoyaltyPrivateKey");
		
		public final String key;
		
		private LoyaltyField(String key) {
			this.key = key;
		}
	}
	
	public enum UniField {
		DEVICE_ID("userUniDeviceID");
		
		public final String key;
		
		private UniField(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Profile keys, used both in the loyalty file and in each instance's "sellerUserInfo" file;
	 * getProfileCompletion checks nine of them in the loyalty file.
	 */
	public enum UserField {
		BARCODE("userBarcode"),
		SALES_AMOUNT("userSalesAmount"),
        POINTS("userPoints"),
        FIRST_NAME("userFName"),
        LAST_NAME("userLName"),
        PATRONYMIC("userPatronymic"),
        PHONE("userPhone"),
        EMAIL("userEmail"),
        BIRTH_DAY("userBirthDay"),
        BIRTH_MONTH("userBirthMonth"),
        BIRTH_YEAR("userBirthYear"),
	    REGISTER_DATE("userRegisterDate"),
	    GENDER("userGender");
		
		public final String key;
		
		private UserField(String key) {
			this.key = key;
		}
	}

	/**
	 * Per-instance boolean flags, kept unencrypted next to the profile strings in
	 * "sellerUserInfo".
	 */
	public enum UserFlag {
		RECEIVE_EMAIL("userReceiveEmail"),
		RECEIVE_SMS("userReceiveSms"),
		RECEIVE_PUSH("userReceivePush");

		public final String key;

		private UserFlag(String key) {
			this.key = key;
		}
	}
	
	/**
	 * The seed joins a SHA-256 hash of Build.ID with a fixed run of characters built by two loops,
	 * so the seed changes whenever Build.ID does.
	 */
	private static String getCryptoSeed() {
		StringBuilder build = new StringBuilder(DigestUtil.hashString(Build.ID,	DigestUtil.DigestAlgorithm.SHA256));
		for (int i = 'e'; i < 'n'; i++)
			build.append((char)i);
		for (int i = 130; i > 'n'; i--)
			build.append((char)i);
		return build.toString();
	}
		
	/**
	 * Produces Base64 text of the DESede/CBC ciphertext of info. Any failure, including a null
	 * info, yields null instead of throwing.
	 */
	private static String encrypt(String info) {
		String ret = null;
		// The 32-byte SHA-256 digest is cut to 24 bytes, and bytes 0 to 7 are then copied over
		// bytes 16 to 23. As a result the first and third 8-byte parts of the triple-DES key are
		// equal. decrypt derives the key in exactly the same way, and changing either side alone
		// stops stored values from decrypting.
		try {
			// Get the instance of the SHA-256 from the algorithm
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Pad our seed out to accommodate requirements
			byte[] digestOfPassword = Arrays.copyOf(
				md.digest(getCryptoSeed().getBytes("utf-8")), 24);
			// Finish adding any required padding
			for (int j = 0, k = 16; j < 8;)
				digestOfPassword[k++] = digestOfPassword[j++];
			// Generate a secret key for use with the DESede cipher
			SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");
			// Generate a initialisation vector to create our distinct cipher
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			// Get the instance of the DESede/CBC/PKCS5Padding cipher algorithm
			Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			// Initialise the cipher with the required information
			c.init(Cipher.ENCRYPT_MODE, key, iv);
			// Finally, create the encrypted information
			byte[] cipherText = c.doFinal(info.getBytes("utf-8"));
			// Base64 encode the cipher encrypted information for storage
			ret = Base64.encodeToString(cipherText, Base64.DEFAULT);
		} catch (Exception ex) {}
		
		return ret;
	}
	
	/**
	 * Reverses encrypt with the same key derivation and the same IV. A null or malformed input
	 * yields null rather than an exception.
	 */
	private static String decrypt(String info) {
		String decryptedText = null;
		try	{
			// Get the instance of the SHA-256 from the algorithm
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Pad our seed out to accommodate requirements
			byte[] digestOfPassword = Arrays.copyOf(
				md.digest(getCryptoSeed().getBytes("utf-8")), 24);
			// Finish adding any required padding
			for (int j = 0, k = 16; j < 8;)
				digestOfPassword[k++] = digestOfPassword[j++];
			
			// Generate a secret key for use with the DESede cipher
			SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");
			// Generate a initialisation vector to create our distinct cipher
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			// Get the instance of the DESede/CBC/PKCS5Padding cipher algorithm
			Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			// Decrypt the text, pad before parsing to string format
			c.init(Cipher.DECRYPT_MODE, key, iv);
			// Create the text byte array
			byte[] clearText = c.doFinal(Base64.decode(info, Base64.DEFAULT));
			// Finally, create decrypted text byte array as String
			decryptedText = new String(clearText, "UTF-8");
		} catch (Exception ex) {
	    }
	    return decryptedText;
	}
	
	/**
	 * Helper method to get an identifier of the user's device.
	 * @return a String which represents the device
	 */
	public static String getDeviceId() {
		// Computed from Build.ID and Build.SERIAL on every call and not stored here; persisting it
		// is left to the caller through saveUniInfo.
		return DigestUtil.hashString(Build.ID + Build.SERIAL, DigestUtil.DigestAlgorithm.SHA256);
	}
	
	static public String getLoyaltyInfo(Context c, LoyaltyField key) {
		return getPref(c, key.key, "loyaltyInfo");
	}
	
	public static String getSellerInfo(Context c, SellerField key, String instanceUid) {
		return getPref(c, key.key, instanceUid + "sellerInfo");
	}
	
	static public String getUniInfo(Context c, UniField key) {
		return getPref(c, key.key, "uniInfo");
	}
	
	public static String getLoyaltyUserInfo(Context c, UserField key) {
		return getPref(c, key.key, "loyaltyUserInfo");
	}
	
	/**
	 * An absent key gives null, which decrypt also turns into null, so every typed getter returns
	 * null for values that were never saved or were saved empty.
	 */
	private static String getPref(Context c, String key, String prefKey) {
		SharedPreferences pref = c.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		String encrypted = pref.getString(key, null);
		return decrypt(encrypted);
	}

	/**
	 * Any credential that was never saved is left null in the session; seller must not be null.
	 */
	public static LoyaltyApi.SellerSession getSellerSession(Context c, Seller seller) {
		LoyaltyApi.SellerSession session = new LoyaltyApi.SellerSession();
		session.instanceUid = seller.instanceUid;
		session.host = seller.baseUrl;
		session.clientId = UserInfoStore.getSellerInfo(c, UserInfoStore.SellerField.CLIENT_ID, seller.instanceUid);
		session.clientSecret = UserInfoStore.getSellerInfo(c, UserInfoStore.SellerField.TOKEN, seller.instanceUid);
		session.deviceId = UserInfoStore.getUniInfo(c, UniField.DEVICE_ID);
		return session;
	}

	public static LoyaltyApi.Credentials loadLoyaltyCredentials(Context c) {
		LoyaltyApi.Credentials cred = new LoyaltyApi.Credentials();
		cred.uid = UserInfoStore.getLoyaltyInfo(c, UserInfoStore.LoyaltyField.USER_ID);
		cred.authKey = UserInfoStore.getLoyaltyInfo(c, UserInfoStore.LoyaltyField.PRIVATE_KEY);
		cred.deviceId = UserInfoStore.getUniInfo(c, UniField.DEVICE_ID);
		return cred;
	}

	static public void saveLoyaltyInfo(Context c, LoyaltyField key, String value)	{
		savePref(c, key.key, value, "loyaltyInfo");
	}

	static public void saveSellerInfo(Context c, SellerField key, String value, String instanceUid)	{
		savePref(c, key.key, value, instanceUid + "sellerInfo");
	}

	static public void saveUniInfo(Context c, UniField key, String value)	{
		savePref(c, key.key, value, "uniInfo");
	}

	public static void saveLoyaltyUserInfo(Context c, UserField key, String value) {
		savePref(c, key.key, value, "loyaltyUserInfo");
	}

	public static void saveSellerUserInfo(Context c, UserField key, String value, String instanceUid) {
		savePref(c, key.key, value, instanceUid + "sellerUserInfo");
	}

	public static void saveSellerUserFlag(Context c, UserFlag flag, boolean value, String instanceUid) {
		SharedPreferences pref = c.getSharedPreferences(instanceUid + "sellerUserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(flag.key, value);
		editor.apply();
	}

	static private void savePref(Context c, String key, String value, String prefKey) {
		SharedPreferences pref = c.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		// Empty strings become null, and encrypt(null) returns null. putString with null removes
		// the key, so saving "" or null deletes the stored value.
		if (value != null && value.isEmpty())
			value = null;
		value = encrypt(value);
		pref.edit().putString(key, value).apply();
	}

	public static String getSellerUserInfo(Context c, UserField key, String instanceUid) {
		return getPref(c, key.key, instanceUid + "sellerUserInfo");
	}

	public static boolean getSellerUserFlag(Context c, UserFlag flag, String instanceUid) {
		SharedPreferences pref = c.getSharedPreferences(instanceUid + "sellerUserInfo", Context.MODE_PRIVATE);
		// A flag that was never saved reads as true.
		return pref.getBoolean(flag.key, true);
	}

	/** Convenience method to get profile completion percentage
	 * @param c context for accessing shared preferences
	 * @return percentage of the profile fields that are filled in
	 */
	static public int getProfileCompletion(Context c) {
		// completed is a float so that completed / 9 is not integer division. Three filled fields
		// give 100 * 0.333, truncated to 33; all nine give 100.
		float completed = 0;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.FIRST_NAME) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.LAST_NAME) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.PATRONYMIC) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.PHONE) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.EMAIL) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.BIRTH_DAY) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.BIRTH_MONTH) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.BIRTH_YEAR) != null)
			completed++;
		if (UserInfoStore.getLoyaltyUserInfo(c, UserField.GENDER) != null)
			completed++;
		return (int)(100 * (completed / 9));
	}
	  
	
	/** Copy all cached data related to User from the dedicated preferences
	 * file to the seller info and seller user info files
	 */
	public static boolean importUserInfo(Context c, String instanceUid) {
		boolean ret = false;
		SharedPreferences oldPref = c.getSharedPreferences(instanceUid, Context.MODE_PRIVATE);
		Map<String, ?> all = oldPref.getAll();
		// Values are copied exactly as stored, without decrypting or re-encrypting, from the
		// legacy file named by the bare instance UID. The list import and the seller-flag import
		// read the same legacy file, and it is not cleared here.
		if (!all.isEmpty()) {
			
			SharedPreferences sellerPref = c.getSharedPreferences(instanceUid + "sellerInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor sellerEdit = sellerPref.edit();
			
			SharedPreferences userPref = c.getSharedPreferences(instanceUid + "sellerUserInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor userEdit = userPref.edit();
			
			SellerField[] sellerFields = UserInfoStore.SellerField.values();
			for (SellerField key : sellerFields) {
				if (all.containsKey(key.key)) {
					// Relies on legacy seller and profile fields being Strings and flags being
					// Booleans; any other stored type throws ClassCastException.
					String val = (String)all.get(key.key);
					sellerEdit.putString(key.key, val);
					ret = true;
				}
			}
			sellerEdit.apply();	
			
			UserField[] userFields = UserInfoStore.UserField.values();
			for (UserField key : userFields) {
				if (all.containsKey(key.key)) {
					String val = (String)all.get(key.key);
					userEdit.putString(key.key, val);
					ret = true;
				}
			}
			UserFlag[] userFlags = UserFlag.values();
			for (UserFlag flag : userFlags) {
				if (all.containsKey(flag.key)) {
					boolean val = (boolean)all.get(flag.key);
					userEdit.putBoolean(flag.key, val);
					ret = true;
				}
			}
			// Returns true when any seller field, profile field or flag was copied.
			userEdit.apply();
		}
		return ret;
	}

	/**
	 * Reads "instancesUIDInfo", a different file from the "instancesUID" file used by
	 * SellerServiceStore, although both keep their set under the key "instancesUID".
	 */
	public static Set<String> getInstanceIds(Context c) {
		SharedPreferences pref = c.getSharedPreferences("instancesUIDInfo", Context.MODE_PRIVATE);
		Set<String> instances = pref.getStringSet("instancesUID", null);
		if (instances != null && instances.isEmpty())
			instances = null;
		return instances;
	}

	public static boolean registerInstance(Context c, String id) {
		boolean ret = true;
		SharedPreferences pref = c.getSharedPreferences("instancesUIDInfo", Context.MODE_PRIVATE);
		Set<String> instances = pref.getStringSet("instancesUID", null);
		// With no stored set, a new set holding only this ID is written and true is returned.
		if (instances == null) {
			instances = new HashSet<>();
			instances.add(id);
			pref.edit().putStringSet("instancesUID", instances).apply();
		} else {
			// Any non-empty set returns false, even one that already holds this same ID; only a
			// stored empty set reaches the branch that adds the ID.
			if (instances.size() >= 1)
				ret = false; // больше 1 магазина нельзя
			else {
				Set<String> newInstances = new HashSet<>(instances);
				newInstances.add(id);
				pref.edit().putStringSet("instancesUID", newInstances).apply();
			}
		}
		return ret;
	}

	public static void removeInstance(Context c, String instanceUid) {
		// Clears the instance's profile, flags and seller credentials, while loyalty-wide and
		// device data stay.
		SharedPreferences pref = c.getSharedPreferences(instanceUid + "sellerUserInfo", Context.MODE_PRIVATE);
		pref.edit().clear().apply();
		
		pref = c.getSharedPreferences(instanceUid + "sellerInfo", Context.MODE_PRIVATE);
		pref.edit().clear().apply();
				
		// можно удалить его из списка авторизованных instances
		Set<String> instances = getInstanceIds(c);
		if (instances != null && instances.contains(instanceUid)) {
			// The set is copied because the instance returned by getStringSet must not be modified
			// in place.
			Set<String> newInstances = new HashSet<String>(instances);
			newInstances.remove(instanceUid);
			pref = c.getSharedPreferences("instancesUIDInfo", Context.MODE_PRIVATE);
			pref.edit().putStringSet("instancesUID", newInstances).apply();
		}
	} 
}
