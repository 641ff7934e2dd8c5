// Stand-in for AndroidX AppCompat, which Maven Central does not serve: the members that
// FirstScreen uses all come from Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AppCompatActivity, no Theme.AppCompat theme is required here.
 */
public class AppCompatActivity extends Activity {
}
