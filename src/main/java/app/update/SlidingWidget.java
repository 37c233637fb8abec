/*
 * Shows the update dialog for one activity and changes it as events arrive from the WidgetSource's
 * status LiveData. The constructor subscribes first and then starts the check. Each event kind
 * reconfigures one shared dialog: offer a download, show progress, or offer install. Each button
 * calls back into the source, which posts further events. dismissAll tears everything down once
 * and runs onDone, after which no more events are handled.
 */
package app.update;

import android.text.Spanned;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;

import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;

import app.music.ui.ResourceIds;
import app.music.ui.StoreUtils;
import app.util.UiUtils;

public class SlidingWidget {

    private final WidgetSource source;
    private AlertDialogHolder dialog;
    private final AppCompatActivity activity;
    private Runnable onDone;
    private boolean finished = false;
    /**
     * Kept as a field so that dismissAll can remove this exact observer instance.
     */
    private final Observer<Object> statusObserver = e->onUpdateEvent((UpdateEvent) e);

    public SlidingWidget(AppCompatActivity act, WidgetSource source, Runnable onDone) {
        this.activity = act;
        this.source = source;
        this.onDone = onDone;
        // Delivery is tied to the activity's lifecycle, so events arrive only while it is started,
        // and the observer is dropped when it is destroyed.
        source.getStatus().observe(activity, statusObserver);
        source.startUpdateCheck();
    }

    private AlertDialogHolder buildDialog(UpdateInfo info) {
        // The release notes are used as a format string and receive the integer 18 and a fixed
        // text as arguments, so notes must not contain stray format specifiers.
        String downloadText = String.format(info.notes, 18, "\uD83C\uDDFA\uD83C\uDDE6 2024.11.11");
        Spanned formatted = HtmlCompat.fromHtml(downloadText, HtmlCompat.FROM_HTML_MODE_COMPACT);
        return AlertBuilder.create(activity).setCancelable(true).setTitle(
                ResourceIds.updateTitle).setMessage(formatted, true);
    }

    private void dismissAll() {
        // The finished flag makes teardown run once, even if a button click and a terminal event
        // both reach here.
        if (finished) return;
        finished = true;
        // Unsubscribing first means later status posts, such as the one from dismissUpdate, cannot
        // reopen or reconfigure the dialog.
        source.getStatus().removeObserver(statusObserver);
        if (dialog != null) dialog.dismiss();
        dialog = null;
        onDone.run();
        onDone = null;
    }

    private void onUpdateEvent(UpdateEvent e) {
        switch (e.kind) {
            case 3: {
                // Events for kinds 3, 4 and 5 share one dialog: it is built and shown only when
                // none exists yet, and otherwise only its content and buttons change. For example,
                // a failed download (11 then 3) turns the progress view back into the download
                // offer.
                AlertDialogHolder old = dialog;
                if (old == null) dialog = buildDialog(e.info);
                dialog.setPositiveButtonHandler(ResourceIds.download, new AlertDialogHolder.ClickHandler() {
                    @Override
                    public boolean onClick(View v) {
                        // On the "github" flavor the APK is fetched in-app, but only when the
                        // network check passes. The buttons are disabled so repeated taps cannot
                        // start a second download. Other flavors open the download URL instead.
                        if (StoreUtils.isFlavor("github")) {
                            if (UiUtils.checkNetwork()) {
                                if (dialog != null) dialog.disableButtons();
                                source.downloadUpdate();
                            }
                        } else {
                            String url = source.getDownloadUrl();
                            UiUtils.openUrl(activity, url);
                            return true;
                        }
                        return false;
                    }
                }).setNegativeButton(ResourceIds.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "skip version" checkbox chooses dismissUpdate, which records this
                        // version as declined. Without it, only dismissAll runs.
                        if (dialog != null && dialog.isChecked()) source.dismissUpdate();
                        dismissAll();
                    }
                }).setCheckBox(ResourceIds.skipVersion).getPositiveButton().setEnabled(true);
                // The positive button is re-enabled before this step, because the download click
                // disabled it and a retry after a failure must be clickable.
                if (old == null) dialog.show('m');
            }
            break;
            case 4: {
                AlertDialogHolder old = dialog;
                if (old == null) dialog = buildDialog(e.info);
                // While downloading, the dialog shows only progress and has no buttons, so the
                // user cannot cancel or restart mid-download.
                dialog.setProgressMessage(ResourceIds.downloading, null, false).removeButtons();
                if (old == null) dialog.show('m');
            }
            break;
            case 5: {
                AlertDialogHolder old = dialog;
                if (old == null) dialog = buildDialog(e.info);
                dialog.setPositiveButtonHandler(ResourceIds.install, new AlertDialogHolder.ClickHandler() {
                    @Override
                    public boolean onClick(View v) {
                        source.installUpdate();
                        return false;
                    }
                }).setNegativeButton(ResourceIds.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling at the install step uses ignoreUpdate, which records only the
                        // check time, not a declined version.
                        source.ignoreUpdate();
                        dismissAll();
                    }
                }).getPositiveButton().setEnabled(true);
                if (old == null) dialog.show('m');
            }
            break;
            case 11:
                // Only a toast appears here. The checker follows the failure with a kind-3 event
                // that restores the download buttons.
                UiUtils.showLongToast(ResourceIds.downloadFailed);
                break;
            default:
                // Other kinds close the dialog only when the source reports a finished state.
                // Kinds such as 0 or 1 do nothing here.
                if (source.isFinished(e.kind)) dismissAll();
                break;
        }
    }
}
