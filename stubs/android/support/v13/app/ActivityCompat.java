/*
 * Stands in for android.support.v13.app.ActivityCompat of support-v13, which no registry serves at
 * 28.0.0. Its helpers (requestPermissions, ...) are those of support-v4's ActivityCompat.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
