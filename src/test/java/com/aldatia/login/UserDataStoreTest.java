/*
 * Covers UserDataStore's account and login-token storage round trips, plus ResultCode's lookup by
 * numeric code. The boolean on each read picks either the decoded value (true) or the raw stored
 * string (false).
 */
package com.aldatia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import com.aldatia.sdk.LoginJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class UserDataStoreTest {

    @Test
    public void savedAccountReadsBackEncryptedAndClears() {
        Context context = RuntimeEnvironment.getApplication();
        // The first save stores the full account: game uid, login type, uid, account, password,
        // bound list and name.
        UserDataStore.saveAccountInfo(context, "g1", "GOOGLE", "uid1", "game1", "acc1", "pw1", "[\"GooglePlay\"]", "name1");
        // a re-login that returns no password keeps the stored one
        UserDataStore.saveAccountInfo(context, "g1", "GOOGLE", "uid1", "game1", "acc1", "", "", "");

        assertEquals("uid1", UserDataStore.readUid(context, true));
        assertEquals("pw1", UserDataStore.readPassword(context, true));
        // Reading with false returns the stored form, which must be neither empty nor the plain
        // uid, so the value is kept encoded.
        String raw = UserDataStore.readUid(context, false);
        assertNotEquals("", raw);
        assertNotEquals("uid1", raw);

        UserDataStore.clearUserData(context);
        // After clearUserData both the raw and the decoded reads return "" rather than null.
        assertEquals("", UserDataStore.readUid(context, false));
        assertEquals("", UserDataStore.readAccount(context, true));
    }

    @Test
    public void clearLoginTokensEmptiesTheLoginTime() {
        Context context = RuntimeEnvironment.getApplication();
        // Stores a login time in milliseconds as a string, together with a transfer code.
        UserDataStore.saveLoginToken(context, "1700000000000", "CODE1");
        assertEquals("1700000000000", UserDataStore.readLoginTime(context, true));
        assertEquals("CODE1", UserDataStore.readToken(context, true));

        UserDataStore.clearLoginTokens(context);
        assertEquals("", UserDataStore.readLoginTime(context, false));
        // The token read with true also gives "" once cleared, so decoding an empty value does not
        // throw.
        assertEquals("", UserDataStore.readToken(context, true));
    }

    @Test
    public void resultCodeFromKnownAndUnknownCode() {
        assertSame(ResultCode.BindindSuccess, ResultCode.fromCode(24));
        // A code with no matching constant falls back to Other instead of returning null.
        assertSame(ResultCode.Other, ResultCode.fromCode(-500));
    }
}
