// Stand-in for androidx.appcompat's AppCompatActivity, which Google's Maven repository alone serves:
// the app calls only the members it inherits from android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
