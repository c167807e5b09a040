// Stand-in for Facebook's CallbackManager (its implementation stands under the obfuscated name e).
package com.facebook;

public interface CallbackManager {
}
