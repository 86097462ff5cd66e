/*
 * Shows the static activity_info layout, which MainActivity opens from its info button.
 */
package zenrero.kannosaimin_trial;

import android.app.Activity;
import android.os.Bundle;

public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
