// Stand-in for Facebook's LoginManager: logs the device's Facebook user in through the login screen, and out.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    static final int REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("access_token");
                if (resultCode == Activity.RESULT_OK && token != null) {
                    AccessToken accessToken = new AccessToken(token, System.currentTimeMillis() + TOKEN_LIFETIME);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed"));
                }
                return true;
            }
        });
    }

    /**
     * Opens the login screen. The device's Facebook user accepts there, so the screen's answer (a new token) is
     * already in the Intent, which comes back as the result.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // permissions is ignored: nothing is requested or recorded, whereas Facebook's login asks
        // for them and reports which were granted.
        Intent intent = new Intent().setClassName(fragment.getActivity(), "com.facebook.FacebookActivity");
        intent.putExtra("access_token", UUID.randomUUID().toString().replace("-", ""));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
