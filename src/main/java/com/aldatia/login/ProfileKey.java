/*
 * Lists profile keys, from display name and player id to account binding flags.
 */
package com.aldatia.login;

public enum ProfileKey {
    DISPLAYNAME,
    PLAYERID,
    ICONIMAGEURL,
    REWARD,
    QUESTNAME,
    GOOGLE,
    ALDATIA,
    NPGameUid,
    IsGooglePlayBinding,
    IsFacebookBinding,
    TOKEN,
    TransferNPGameUid
}
