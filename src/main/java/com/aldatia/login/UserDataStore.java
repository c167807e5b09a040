/*
 * Keeps per-user login state and settings as strings in one private preferences file, each value
 * passed through encryptValue on write and optionally through decryptAes on read. Single values
 * are written through setValue, which commits one key. Grouped saves share one Editor across
 * several putIfNotEmpty or putString calls and save them with a single commit, and the removers
 * batch their removes the same way. The account keys in USER_KEYS are written, wiped and logged as
 * a group. All methods are static and read the preferences again on every call, so the class holds
 * no cached user state.
 */
package com.aldatia.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user's data kept on the device, in the private "DATA" preferences. Every value is stored
 * AES/CBC/PKCS5 encrypted and Base64 encoded, the key's UTF-8 bytes zero-padded to 16 and also
 * used as the IV, which is the format AldaTiaGBillingV3 and UserPrefs read NPUID in.
 * readX(context, false) returns the stored text as it is (only checked for emptiness) and
 * readX(context, true) the decrypted value; both return "" when nothing is stored. An empty value
 * is stored as "" without encrypting, so an emptied entry reads back empty either way.
 */
public class UserDataStore {

    private static final String PREFS_NAME = "DATA";
    /**
     * Its UTF-8 bytes, through toAesKeyBytes, become the AES key and the IV. Changing this text
     * makes every stored value fail to decrypt, and readValue then returns "" for each one.
     */
    private static final String AES_KEY = "AES_KEY_PLACEHOLDER";
    private static final String CHARSET_UTF8 = "UTF-8";

    private static final String KEY_OPEN_ID = "OpenID";
    private static final String KEY_AUTH_POSITION = "AuthPosition";
    private static final String KEY_UID = "NPUID";
    private static final String KEY_GAME_UID = "NPGameUID";
    private static final String KEY_ACCOUNT = "Account";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_BINDING_CHANNEL = "BindingOpenIDArray";
    private static final String KEY_PLAY_GAME_NAME = "DisplayName";
    private static final String KEY_FB_OPEN_ID = "FBOpenID";
    private static final String KEY_FB_NAME = "FBName";
    private static final String KEY_FB_LOGIN = "FBLogin";
    private static final String KEY_TOKEN = "AccountTransferToken";
    private static final String KEY_LOGIN_TIME = "LoginTime";
    private static final String KEY_LANGUAGE = "Language";
    private static final String KEY_MEMBER_VERSION = "MemberVersion";
    private static final String KEY_PRIVACY_STATUS = "PrivacyStatus";
    private static final String KEY_VIP_DATE = "VipDate";
    private static final String KEY_NEWS_DATA = "NewsData";
    private static final String KEY_BIRTH_GIFT_YEAR = "BirthGiftYear";
    private static final String KEY_BIRTH_GIFT_MONTH = "BirthGiftMonth";
    private static final String KEY_AF_INFO = "NPAFInfo";
    private static final String KEY_LOGIN_PASSWORD = "LoginPassword";
    private static final String KEY_LOGIN_PASSWORD_TIME = "LoginPasswordTime";
    private static final String KEY_MONKEY_POPUP = "MonkeyPopup";
    private static final String KEY_NOT_CHECK = "NotCheck";
    private static final String KEY_TOOLLIST_LOG_DATE = "ToolListLogDate";

    /** The account data a sign-out or an account change wipes. */
    private static final String[] USER_KEYS = {KEY_OPEN_ID, KEY_AUTH_POSITION, KEY_UID, KEY_GAME_UID,
            KEY_ACCOUNT, KEY_PASSWORD, KEY_BINDING_CHANNEL, KEY_PLAY_GAME_NAME};

    // ===================================================== account =====================================================

    /**
     * Saves the signed-in account. Empty values leave what is stored, so a re-login that returns
     * no password keeps the stored one; callers clear first when the whole set changes.
     */
    public static void saveAccountInfo(Context context, String openId, String authPosition, String uid, String gameUid,
                                       String account, String password, String bindingChannel, String playGameName) {
        // One editor for all eight keys, so a single synchronous commit writes them together.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        putIfNotEmpty(editor, KEY_OPEN_ID, openId);
        putIfNotEmpty(editor, KEY_AUTH_POSITION, authPosition);
        putIfNotEmpty(editor, KEY_UID, uid);
        putIfNotEmpty(editor, KEY_GAME_UID, gameUid);
        putIfNotEmpty(editor, KEY_ACCOUNT, account);
        putIfNotEmpty(editor, KEY_PASSWORD, password);
        putIfNotEmpty(editor, KEY_BINDING_CHANNEL, bindingChannel);
        putIfNotEmpty(editor, KEY_PLAY_GAME_NAME, playGameName);
        editor.commit();
    }

    /**
     * Saves the Facebook sign-in. The open id, the name and the login flag are always written
     * (empty ones wipe them); the account values only when given.
     */
    public static void saveFacebookInfo(Context context, String fbOpenId, String fbName, String uid, String gameUid,
                                        String account, String fbLogin, String bindingChannel) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // encryptValue turns null or "" into "", so these three keys are overwritten with an empty
        // string rather than kept. Readers then see "" just as if nothing had been stored.
        editor.putString(KEY_FB_OPEN_ID, encryptValue(fbOpenId));
        editor.putString(KEY_FB_NAME, encryptValue(fbName));
        editor.putString(KEY_FB_LOGIN, encryptValue(fbLogin));
        // The account values use putIfNotEmpty, so a FB sign-in that returns no uid leaves the
        // stored uid in place.
        putIfNotEmpty(editor, KEY_UID, uid);
        putIfNotEmpty(editor, KEY_GAME_UID, gameUid);
        putIfNotEmpty(editor, KEY_ACCOUNT, account);
        putIfNotEmpty(editor, KEY_BINDING_CHANNEL, bindingChannel);
        editor.commit();
    }

    /** Saves the account-transfer code and the time (epoch ms) it was issued. */
    public static void saveLoginToken(Context context, String loginTime, String token) {
        // Each setValue commits separately, so the time and the token are two writes and not one
        // batch.
        setValue(context, KEY_LOGIN_TIME, loginTime);
        setValue(context, KEY_TOKEN, token);
    }

    public static void clearUserData(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Only the account keys are removed. The FB keys, the transfer token and all settings stay
        // and have their own clear methods.
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    public static void clearFacebookInfo(Context context) {
        getPrefs(context).edit().remove(KEY_FB_OPEN_ID).remove(KEY_FB_NAME).remove(KEY_FB_LOGIN).commit();
    }

    /** Clears the transfer code together with its time, so an expired code is not reused. */
    public static void clearLoginTokens(Context context) {
        getPrefs(context).edit().remove(KEY_TOKEN).remove(KEY_LOGIN_TIME).commit();
    }

    public static boolean hasAuthPosition(Context context) {
        // Tests the raw Base64 text without decrypting, so it skips the cipher work, and a value
        // that would fail to decrypt still counts as present.
        return readAuthPosition(context, false).length() != 0;
    }

    public static boolean hasAccountCredentials(Context context) {
        // Needs both a stored account and a stored password; either one alone gives false.
        return readAccount(context, false).length() != 0 && readPassword(context, false).length() != 0;
    }

    /** Logs the stored (encrypted) account data. */
    public static void logUserData(Context context) {
        for (String key : USER_KEYS) {
            // decrypt is false, so the log shows the Base64 ciphertext and never the plain values.
            Log.d("NPGameLog", "UserDataStore " + key + " = " + readValue(context, key, false));
        }
    }

    public static String readOpenId(Context context, boolean decrypt) {
        return readValue(context, KEY_OPEN_ID, decrypt);
    }

    /** "GOOGLE", "ALDATIA" or "". */
    public static String readAuthPosition(Context context, boolean decrypt) {
        return readValue(context, KEY_AUTH_POSITION, decrypt);
    }

    public static String readUid(Context context, boolean decrypt) {
        return readValue(context, KEY_UID, decrypt);
    }

    public static String readGameUid(Context context, boolean decrypt) {
        return readValue(context, KEY_GAME_UID, decrypt);
    }

    public static String readAccount(Context context, boolean decrypt) {
        return readValue(context, KEY_ACCOUNT, decrypt);
    }

    public static String readPassword(Context context, boolean decrypt) {
        return readValue(context, KEY_PASSWORD, decrypt);
    }

    /** JSON array text of the bound channels, e.g. ["GooglePlay","FB"]. */
    public static String readBindingChannel(Context context, boolean decrypt) {
        return readValue(context, KEY_BINDING_CHANNEL, decrypt);
    }

    public static String readPlayGameName(Context context, boolean decrypt) {
        return readValue(context, KEY_PLAY_GAME_NAME, decrypt);
    }

    public static String readFbOpenId(Context context, boolean decrypt) {
        return readValue(context, KEY_FB_OPEN_ID, decrypt);
    }

    public static String readFbName(Context context, boolean decrypt) {
        return readValue(context, KEY_FB_NAME, decrypt);
    }

    public static String readToken(Context context, boolean decrypt) {
        return readValue(context, KEY_TOKEN, decrypt);
    }

    public static String readLoginTime(Context context, boolean decrypt) {
        return readValue(context, KEY_LOGIN_TIME, decrypt);
    }

    // ===================================================== settings ====================================================

    /** Language index as text: 1 zh_TW, 2 zh_CN, 3 ko_KR, 4 ja_JP, else en_US. */
    public static void setLanguage(Context context, int language) {
        // Stored as decimal text, e.g. 3 becomes "3" before encryption. readLanguage(context,
        // true) gives "3" back, so callers must parse it to an int.
        setValue(context, KEY_LANGUAGE, String.valueOf(language));
    }

    public static String readLanguage(Context context, boolean decrypt) {
        return readValue(context, KEY_LANGUAGE, decrypt);
    }

    public static void setMemberVersion(Context context, String version) {
        setValue(context, KEY_MEMBER_VERSION, version);
    }

    public static String readMemberVersion(Context context, boolean decrypt) {
        return readValue(context, KEY_MEMBER_VERSION, decrypt);
    }

    /** 1 once the privacy terms are accepted. */
    public static void setPrivacyStatus(Context context, int status) {
        // Stored as decimal text, the same way as the language index.
        setValue(context, KEY_PRIVACY_STATUS, String.valueOf(status));
    }

    public static String readPrivacyStatus(Context context, boolean decrypt) {
        return readValue(context, KEY_PRIVACY_STATUS, decrypt);
    }

    /** The day ("yyyy-MM-dd") the Gold VIP dialog was set not to show again. */
    public static void setVipDate(Context context, String date) {
        setValue(context, KEY_VIP_DATE, date);
    }

    public static String readVipDate(Context context, boolean decrypt) {
        return readValue(context, KEY_VIP_DATE, decrypt);
    }

    public static void clearVipDate(Context context) {
        // Removing the key and storing "" both make readVipDate return "", so readers cannot tell
        // a cleared date from one that was never set.
        getPrefs(context).edit().remove(KEY_VIP_DATE).commit();
    }

    /** The day ("yyyy-MM-dd") the news screen was set not to show again. */
    public static void setNewsData(Context context, String date) {
        setValue(context, KEY_NEWS_DATA, date);
    }

    public static void setBirthGiftYear(Context context, String year) {
        setValue(context, KEY_BIRTH_GIFT_YEAR, year);
    }

    public static String readBirthGiftYear(Context context, boolean decrypt) {
        return readValue(context, KEY_BIRTH_GIFT_YEAR, decrypt);
    }

    public static void clearBirthGiftYear(Context context) {
        getPrefs(context).edit().remove(KEY_BIRTH_GIFT_YEAR).commit();
    }

    public static void setBirthGiftMonth(Context context, String month) {
        setValue(context, KEY_BIRTH_GIFT_MONTH, month);
    }

    public static String readBirthGiftMonth(Context context, boolean decrypt) {
        return readValue(context, KEY_BIRTH_GIFT_MONTH, decrypt);
    }

    public static void clearBirthGiftMonth(Context context) {
        getPrefs(context).edit().remove(KEY_BIRTH_GIFT_MONTH).commit();
    }

    /** AppsFlyer's first-launch conversion data (JSON). */
    public static void saveNpafInfo(Context context, String afInfo) {
        setValue(context, KEY_AF_INFO, afInfo);
    }

    public static String readAfInfo(Context context, boolean decrypt) {
        return readValue(context, KEY_AF_INFO, decrypt);
    }

    public static void clearAfInfo(Context context) {
        getPrefs(context).edit().remove(KEY_AF_INFO).commit();
    }

    // ===================================================== tool list ===================================================

    /** The web-account password shown in the tool list, and its time (epoch ms). */
    public static void setLoginPassword(Context context, String password) {
        setValue(context, KEY_LOGIN_PASSWORD, password);
    }

    public static String readLoginPassword(Context context, boolean decrypt) {
        return readValue(context, KEY_LOGIN_PASSWORD, decrypt);
    }

    public static void clearLoginPassword(Context context) {
        getPrefs(context).edit().remove(KEY_LOGIN_PASSWORD).commit();
    }

    public static void setLoginPasswordTime(Context context, String time) {
        setValue(context, KEY_LOGIN_PASSWORD_TIME, time);
    }

    public static String readLoginPasswordTime(Context context, boolean decrypt) {
        return readValue(context, KEY_LOGIN_PASSWORD_TIME, decrypt);
    }

    public static void clearLoginPasswordTime(Context context) {
        getPrefs(context).edit().remove(KEY_LOGIN_PASSWORD_TIME).commit();
    }

    public static void setMonkeyPopup(Context context, int status) {
        // The int is stored as its decimal text; the reader returns that text after decryption.
        setValue(context, KEY_MONKEY_POPUP, String.valueOf(status));
    }

    public static String readMonkeyPopup(Context context, boolean decrypt) {
        return readValue(context, KEY_MONKEY_POPUP, decrypt);
    }

    public static void setNotCheck(Context context, String state) {
        setValue(context, KEY_NOT_CHECK, state);
    }

    public static String readNotCheck(Context context, boolean decrypt) {
        return readValue(context, KEY_NOT_CHECK, decrypt);
    }

    /** JSON text with the NP9SGROUPLOGDATE / NP9SVIPLOGDATE last seen. */
    public static void setToolListLogDate(Context context, String logDate) {
        setValue(context, KEY_TOOLLIST_LOG_DATE, logDate);
    }

    public static String readToolListLogDate(Context context, boolean decrypt) {
        return readValue(context, KEY_TOOLLIST_LOG_DATE, decrypt);
    }

    public static void clearToolListLogDate(Context context) {
        getPrefs(context).edit().remove(KEY_TOOLLIST_LOG_DATE).commit();
    }

    // ===================================================== storage =====================================================

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app. Every method fetches it again by name instead
        // of caching a reference.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void setValue(Context context, String key, String value) {
        // Unlike putIfNotEmpty, a null or empty value is written as "" and overwrites any earlier
        // value instead of keeping it.
        getPrefs(context).edit().putString(key, encryptValue(value)).commit();
    }

    private static void putIfNotEmpty(SharedPreferences.Editor editor, String key, String value) {
        // null and "" leave the key untouched, so earlier data survives a save that leaves some
        // fields out.
        if (value != null && value.length() != 0) {
            editor.putString(key, encryptValue(value));
        }
    }

    /** A decryption failure reads as "". */
    private static String readValue(Context context, String key, boolean decrypt) {
        // A missing key reads as "", so an absent value and a stored "" look the same to every
        // caller.
        String value = getPrefs(context).getString(key, "");
        // Empty text is returned as is, because encryptValue never encrypts "" and there is
        // nothing to decrypt.
        if (!decrypt || value.length() == 0) {
            return value;
        }
        try {
            // Any failure here, such as bad Base64, bad padding or text encrypted under another
            // key, is caught and read as "".
            return decryptAes(value, AES_KEY);
        } catch (Exception e) {
            Log.d("NPGameLog", "UserDataStore " + key + " : " + e.toString());
            return "";
        }
    }

    private static String encryptValue(String value) {
        // Empty input never reaches the cipher, so "" is stored literally and readValue returns it
        // without decrypting.
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            return encryptAes(value, AES_KEY);
        } catch (Exception e) {
            Log.d("NPGameLog", "UserDataStore encrypt : " + e.toString());
            return "";
        }
    }

    /** AES/CBC/PKCS5 with the key's bytes as the IV, Base64 encoded on one line. */
    public static String encryptAes(String src, String key) throws Exception {
        // A new Cipher is created on every call, so no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = toAesKeyBytes(key);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        // PKCS5 padding rounds the output up to whole 16-byte blocks. A 5-byte value becomes 16
        // bytes, or 24 Base64 characters, and a 16-byte value becomes 32 bytes, or 44 characters.
        // NO_WRAP keeps the stored text on one line.
        return Base64.encodeToString(cipher.doFinal(src.getBytes(CHARSET_UTF8)), Base64.NO_WRAP);
    }

    private static String decryptAes(String src, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = toAesKeyBytes(key);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        // Base64.DEFAULT also accepts the unwrapped text encryptAes writes. UTF-8 is used on both
        // sides, so non-ASCII names round-trip unchanged.
        return new String(cipher.doFinal(Base64.decode(src, Base64.DEFAULT)), CHARSET_UTF8);
    }

    /** The key's UTF-8 bytes, truncated or zero-padded to 16 (AES-128). */
    private static byte[] toAesKeyBytes(String key) throws Exception {
        byte[] keyBytes = new byte[16];
        byte[] keyPassword = key.getBytes(CHARSET_UTF8);
        // Math.min keeps arraycopy inside both arrays. A 20-byte key keeps its first 16 bytes, and
        // a 10-byte key is followed by six zero bytes, so the result is always 16 bytes.
        System.arraycopy(keyPassword, 0, keyBytes, 0, Math.min(keyPassword.length, keyBytes.length));
        return keyBytes;
    }
}
