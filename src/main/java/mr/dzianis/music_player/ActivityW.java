package mr.dzianis.music_player;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** Customises the 4x1 home-screen widget. */
public class ActivityW extends AppCompatActivity {
	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, ActivityW.class));
	}
}
