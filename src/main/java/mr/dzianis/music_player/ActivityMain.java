package mr.dzianis.music_player;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

/** The main screen: the library's tabs over the player controls. */
public class ActivityMain extends AppCompatActivity {
	private TabLayout tabs;
	private ViewPager2 pager;
	private TextView playerTitle, playerArtist;
	private ImageView cover;
	private SeekBar seekBar;
	private Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tabs = findViewById(R.id.tabs);
		pager = findViewById(R.id.pager);
		playerTitle = findViewById(R.id.playerTitle);
		playerArtist = findViewById(R.id.playerArtist);
		cover = findViewById(R.id.cover);
		seekBar = findViewById(R.id.seekBar);
		playButton = findViewById(R.id.play);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.adjustActivityCount(true, true);
	}

	@Override
	protected void onPause() {
		App.adjustActivityCount(false, true);
		super.onPause();
	}

	/** The unlock flow: offers the premium unlock. */
	public void openSettingsFlow() {
	}

	/** After a ringtone is set (UiUtils): nothing on this screen shows it, so nothing is redrawn. */
	public void refreshUiNow() {
	}
}
