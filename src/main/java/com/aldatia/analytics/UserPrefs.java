/*
 * Reads two stored user identifiers from shared preferences and can decrypt them: each value is
 * Base64 text of AES-CBC ciphertext, decrypted with a 16-byte key derived from a string whose
 * bytes also serve as the IV. getNpuid reads a named preferences file and decrypts only on
 * request; getUserUid reads the default preferences, URL-decodes first and always attempts
 * decryption.
 */
package com.aldatia.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UserPrefs {

	public static String getNpuid(final Activity activity, boolean useEncrypt) {

		// Mode 0 is the private mode; the value is read from the file DATA under the key NPUID.
		final SharedPreferences userPrefs = activity.getSharedPreferences("DATA", 0);
		Log.d("GPGameLog", "key = NPUID");
		String npuid = "";
		if (useEncrypt) {
			// An absent value stays empty without decryption, and any decryption failure also
			// yields the empty string.
			try {
				npuid = userPrefs.getString("NPUID", "");
				if (!npuid.equals("")) {
					npuid = UserPrefs.aesDecryptBase64(npuid, "AES_KEY_PLACEHOLDER");
				}
			} catch (Exception ex) {
				Log.d("GPGameLog", ex.toString());
				npuid = "";
			}
		} else {
			npuid = userPrefs.getString("NPUID", "");
		}
		return npuid;
	}
	
	public static String getUserUid(Context context){
    	 
    	String userUid = PreferenceManager.getDefaultSharedPreferences(context).getString("UserUid", "");
    
    	// If decryption fails after URL decoding, the URL-decoded but still encrypted text is
    	// returned, since userUid was already reassigned; if URL decoding fails, the stored value
    	// is returned unchanged.
    	try{Log.d("eventtest","event userUid = "+userUid);
    		if(!userUid.equalsIgnoreCase("")){
    			String charset = "utf-8";
    			userUid  = URLDecoder.decode(userUid, charset);
    			String cKey="YOUR_USERUID_AES_KEY";
    			userUid = aesDecryptBase64(userUid,cKey);
    			Log.d("eventtest", "event decrypt = "+userUid);
    		
    		}
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return userUid;
    	 
     }
	
	
	/* 
     * CryPto aesCbcDecrypt
     * 
    * */ 
     private static String aesDecryptBase64(String input, String key) throws  UnsupportedEncodingException,
                                                                             InvalidAlgorithmParameterException,
                                                                             InvalidKeyException,
                                                                             NoSuchAlgorithmException,
                                                                             BadPaddingException,
                                                                             IllegalBlockSizeException,
                                                                             NoSuchPaddingException{
         // Base64-decodes the input, decrypts it and reads the resulting bytes as UTF-8.
         byte[] inputBuffer = Base64.decode(input,Base64.DEFAULT);
        byte[] keyBuffer =toAesKeyBytes(key);
                      // The same 16 key bytes are reused as the CBC IV.
                      byte[]iv = keyBuffer;
     return new String(aesCbcDecrypt(inputBuffer, keyBuffer,iv), "UTF-8");
            }

      /**
       * Fits the key's UTF-8 bytes to 16 bytes: a 10-byte key is zero-padded in bytes 10 to 15,
       * and a 20-byte key keeps only its first 16 bytes.
       */
      private static byte[]toAesKeyBytes(String key) throws UnsupportedEncodingException {
              final int AES_KEY_SIZE = 16;//For AES-128
             byte[] result = new byte[AES_KEY_SIZE];
            byte[] rawData = key.getBytes("UTF-8");
             System.arraycopy(rawData, 0,result, 0, Math.min(rawData.length,result.length));

           return result;
            }

     /**
      * Ciphertext length must be a multiple of 16 or doFinal throws IllegalBlockSizeException; a
      * wrong key or IV usually shows up as BadPaddingException from the PKCS5 padding check.
      */
     public static byte[]aesCbcDecrypt(byte[] data, byte[] keyBytes, byte[] ivBytes) throws  InvalidAlgorithmParameterException,
                                                                                             InvalidKeyException,
                                                                                            NoSuchAlgorithmException,
                                                                                             BadPaddingException,
                                                                                             IllegalBlockSizeException,
                                                                                             NoSuchPaddingException{
              SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
             AlgorithmParameterSpec iv =new IvParameterSpec(ivBytes);
             Cipher cipher =Cipher.getInstance("AES/CBC/PKCS5Padding");
             cipher.init(Cipher.DECRYPT_MODE, key, iv);
              return cipher.doFinal(data);
            }
}
