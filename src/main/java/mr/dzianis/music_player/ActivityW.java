package mr.dzianis.music_player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Customises the 4x1 home-screen widget. */
public class ActivityW extends AppCompatActivity {
	/**
	 * Started from an activity, so the intent needs no new-task flag. It carries no extras, and
	 * the screen reads none.
	 */
	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, ActivityW.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The code names no option of the widget: the screen shows the 4x1 widget as it looks now.
		setContentView(ReceiverWidget4.build(this, false).apply(getApplicationContext(), null));
	}
}
