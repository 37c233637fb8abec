/*
 * Activity that finishes as soon as it is created, showing nothing.
 */
package mr.dzianis.music_player;

import android.app.Activity;
import android.os.Bundle;

public class ActivityNull extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
