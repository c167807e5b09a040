// Stand-in for androidx.j.b, the obfuscated name of the multidex Application: a plain Application.
package androidx.j;

import android.app.Application;

public class b extends Application {
}
