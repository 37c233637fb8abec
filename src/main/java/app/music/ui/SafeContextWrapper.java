/*
 * Wraps a context so that looking up the window service returns a window manager whose addView
 * catches any throwable, logs the view tree being added together with the exception, and returns
 * instead of rethrowing. The other overridden window-manager calls pass straight to the delegate.
 */
package app.music.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.AppLogger;

public final class SafeContextWrapper extends ContextWrapper {

    private static final class SafeWindowManager implements WindowManager {

        private final WindowManager delegate;

        SafeWindowManager(WindowManager delegate) {
            this.delegate = delegate;
        }

        /**
         * Builds the whole tree first and logs it as one INFO entry, so the hierarchy stays
         * together in the log.
         */
        private void logViewHierarchy(final View root, final String errorPrefix) {
            final StringBuilder tree = new StringBuilder();
            appendViewTree(root, errorPrefix, tree);
            AppLogger.log(Log.INFO, "V", "j: " + tree);
        }

        /**
         * Recurses depth first, indenting each child four spaces more than its parent; a TextView
         * gets a second line with its text. For example, a layout holding one TextView gives the
         * layout line, then the TextView line and its text line, both indented four spaces.
         */
        private void appendViewTree(final View root, final String prefix, final StringBuilder builder) {
            builder.append('\n');
            builder.append(prefix);
            builder.append("v: ");
            builder.append(root.toString());
            if (root instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) root;
                for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
                    final View child = viewGroup.getChildAt(i);
                    appendViewTree(child, prefix + "    ", builder);
                }
            }
            else if (root instanceof TextView) {
                final TextView textView = (TextView) root;
                builder.append('\n');
                builder.append(prefix);
                builder.append("v: ");
                builder.append(textView.getText());
            }
        }

        /**
         * The caller gets no error when adding fails, so it cannot tell that the view is not
         * shown.
         */
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            try {
                delegate.addView(view, params);
            }
            catch (final WindowManager.BadTokenException e) {
                // The prefix marks which catch ran: empty for BadTokenException, "T" for any other
                // throwable.
                logViewHierarchy(view, "");
                AppLogger.logThrowable(e);
            }
            catch (final Throwable e) {
                logViewHierarchy(view, "T");
                AppLogger.logThrowable(e);
            }
        }

        @Override
        public Display getDefaultDisplay() {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void removeView(View view) {
            delegate.removeView(view);
        }

        @Override
        public void removeViewImmediate(View view) {
            delegate.removeViewImmediate(view);
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            delegate.updateViewLayout(view, params);
        }

        @Override
        public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public android.graphics.Region getCurrentImeTouchRegion() {
            return delegate.getCurrentImeTouchRegion();
        }
    }

    public SafeContextWrapper(final Context context) {
        // Only the application context is kept, never the passed context itself.
        super(context.getApplicationContext());
    }

    @Override
    public Context getApplicationContext() {
        // Returning the wrapper keeps code that asks for the application context inside it, so its
        // window lookups are still wrapped.
        return this;
    }

    @Override
    public Object getSystemService(final String name) {
        final Object sourceSystemService = super.getSystemService(name);
        // A null service is returned before any cast.
        if (sourceSystemService == null) return null;

        // "window" equals Context.WINDOW_SERVICE; each lookup creates a new wrapper.
        if ("window".equals(name)) {
            AppLogger.log(Log.INFO, "S", "ss: " + sourceSystemService);
            return new SafeWindowManager((WindowManager) sourceSystemService);
        }
        return sourceSystemService;
    }

}
