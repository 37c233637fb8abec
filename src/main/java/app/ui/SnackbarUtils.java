/*
 * Builds a Material Snackbar with this app's own content layout and theme colours. It calls
 * Snackbar's non-public constructor and hasSnackbarContentStyleAttrs by reflection so it can
 * choose and inflate the content layout itself, then applies text, duration and colours from the
 * app's ThemeColors. Any failure during that reflection or inflation is swallowed and the method
 * returns null, so callers must check the result.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.ContentViewCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.music.ui.LayoutIds;
import app.util.ViewUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import mr.dzianis.music_player.App;

public abstract class SnackbarUtils {
	public static Snackbar makeSnackbar(ViewGroup view, int messageId, int duration) {
		return makeSnackbar(view, view.getContext().getString(messageId), duration);
	}

	public static Snackbar makeSnackbar(ViewGroup view, String message, int duration) {
		Button actionView = null;
		Snackbar snackbar = null;
		SnackbarContentLayout content = null;
		try {
			Constructor<Snackbar> constructor = Snackbar.class
					.getDeclaredConstructor(Context.class, ViewGroup.class, View.class, ContentViewCallback.class);
			constructor.setAccessible(true);
			Context context = view.getContext();
			Method hasSnackbarContentStyleAttrs = Snackbar.class.getDeclaredMethod("hasSnackbarContentStyleAttrs", Context.class);
			hasSnackbarContentStyleAttrs.setAccessible(true);
			// hasSnackbarContentStyleAttrs is static, hence the null receiver; its result picks
			// the styled or plain content layout.
			boolean hasAuxiliaryView = Boolean.TRUE.equals(hasSnackbarContentStyleAttrs.invoke(null, context));
			content = (SnackbarContentLayout) LayoutInflater.from(context)
					.inflate(hasAuxiliaryView ? LayoutIds.styledSnackbarContent : LayoutIds.snackbarContent, view, false);
			// content is passed twice, as the view and as its ContentViewCallback, which
			// SnackbarContentLayout implements.
			snackbar = constructor.newInstance(context, view, content, content);
			actionView = content.getActionView();
		} catch (Throwable ignored) {
		}
		if (snackbar != null) {
			snackbar.setText(message);
			snackbar.setDuration(duration);
			ThemeColors theme = App.instance().getAppState().getThemeColors();
			snackbar.setBackgroundTint(theme.getColor(27));
			snackbar.setTextColor(theme.getColor(28));
			if (content != null) {
				if (actionView == null) {
					// Falls back to the first Button found inside the content when getActionView
					// gave none.
					actionView = (Button) ViewUtils.findChildOfType(content, Button.class);
				}
				if (actionView != null) {
					ThemeTints.styleButtons(theme, -1, actionView);
				}
			}
		}
		return snackbar;
	}
}
