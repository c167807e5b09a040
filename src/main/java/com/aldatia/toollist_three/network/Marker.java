/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package com.aldatia.toollist_three.network;

public interface Marker {
}
