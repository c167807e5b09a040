package com.aldatia.toollist_three.network;

/**
 * Type of the unused helper fields kept by the tool-list tabs; it has no members.
 */
public class ViewHelper {
}
