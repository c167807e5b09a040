// Stand-in for com.google.android.gms.d.h, the obfuscated name of Play services' Task (com.google.android.gms.tasks.Task).
package com.google.android.gms.d;

import android.app.Activity;

public abstract class h<T> {

    /** addOnCompleteListener(Activity, listener) */
    public abstract h<T> a(Activity activity, c<T> listener);

    /** isSuccessful() */
    public abstract boolean b();

    /** getResult() */
    public abstract T d();

    /** getException() */
    public abstract Exception e();
}
