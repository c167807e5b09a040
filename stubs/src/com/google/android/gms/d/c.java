// Stand-in for com.google.android.gms.d.c, the obfuscated name of Play services' OnCompleteListener.
package com.google.android.gms.d;

public interface c<T> {

    /** onComplete(task) */
    void a(h<T> task);
}
