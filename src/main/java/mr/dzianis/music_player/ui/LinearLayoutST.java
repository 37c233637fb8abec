/*
 * A LinearLayout with only the two-argument constructor used by layout inflation, adding no
 * behaviour.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutST extends LinearLayout {

    public LinearLayoutST(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

}
