// Stand-in for the support library's AppCompatActivity (not on Maven Central): the framework's Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * A plain Activity, without AppCompatActivity's support action bar or delegate.
 */
public class AppCompatActivity extends Activity {
}
