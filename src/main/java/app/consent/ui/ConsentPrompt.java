/*
 * Runs the consent flow for an activity that must implement ConsentCallback, and reports the
 * result to it. refresh creates one ConsentController, observes its state codes under the
 * activity's lifecycle and starts a load. Codes 5, 6, 7 and 11 detach the observer, report the
 * outcome and store a consent version. Any other code except 1 shows a dialog whose button retries
 * through applyConsent. The progress dialog is hidden on every code except 1.
 */
package app.consent.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.music.ui.ResourceIds;

import app.dialog.AlertDialogHolder;
import app.dialog.AlertBuilder;

import app.util.AppPrefs;
import app.util.LocaleHelper;

public class ConsentPrompt {

    public interface ConsentCallback {
        void onConsentChanged(boolean isAccepted);
    }

    private final AppCompatActivity activity;
    private final ConsentCallback host;
    private AlertDialogHolder dialog;
    private ConsentController controller;

    public ConsentPrompt(AppCompatActivity activity) {
        this.activity = activity;
        // The cast throws ClassCastException if the activity does not implement ConsentCallback.
        this.host = (ConsentCallback) activity;
    }

    /**
     * True when the shared controller state is 1 or 2.
     */
    public boolean isConsentRequired() {
        return ConsentController.isComplete();
    }

    public void refresh(final boolean isChoice) {
        requestConsentForm(isChoice);
    }

    private void applyConsent(final boolean isChoice) {
        if (controller != null) {
            showWithConsentState(controller, isChoice);
        } else {
            requestConsentForm(isChoice);
        }
    }

    private void acceptAndClose(final Observer listener) {
        finishConsent(listener, true);
    }

    private void showWithConsentState(final ConsentController controller, final boolean isChoice) {
        // Once the stored consent version is 2, non-choice checks run without the progress dialog;
        // when isChoice is true it is never shown.
        if (!isChoice && AppPrefs.getConsentVersion() != 2) {
            toggleProgress(true); // show dialog
        }

        controller.loadConsent(isChoice);
    }

    private void detachObserver(final Observer listener) {
        if (controller != null) {
            final ConsentController copy = controller;

            // Clearing the field lets the next non-choice request build a new controller instead
            // of returning early.
            controller = null;
            copy.getState().removeObserver(listener);
        }
    }

    private void finishConsent(final Observer listener, final boolean isAgreed) {
        detachObserver(listener);
        host.onConsentChanged(isAgreed);
        AppPrefs.setConsentVersion(isAgreed ? 2 : 1);
    }

    private void toggleProgress(final boolean show) {
        final AlertDialogHolder copy = dialog;

        // Showing creates at most one dialog, and hiding clears the field before dismissing.
        if (show) {
            if (copy == null) {
                dialog = AlertBuilder.showProgress(activity);
            }
        } else {
            dialog = null;
            if (copy != null) {
                copy.dismiss();
            }
        }
    }

    private void requestConsentForm(final boolean isChoice) {
        // A non-choice request is skipped while a controller exists, and is answered as accepted
        // at once when the shared state is 1, 3 or 5.
        if (!isChoice) {
            if (controller != null) {
                return;
            }
            if (ConsentController.isStateActive()) {
                host.onConsentChanged(true);
                return;
            }
        }
        if (controller == null) {
            controller = new ConsentController(activity, activity, AppPrefs.getUpdateBlockedCode());
            controller.getState().observe(activity, new Observer<Integer>() {
                @Override
                public void onChanged(Integer code) {
                    switch (code) {
                        case 1:
                            // 1 is the initial value, delivered once observation becomes active,
                            // and is ignored.
                            break;
                        case 5:
                            finishConsent(this, false);
                            break;
                        case 6:
                        case 7:
                            finishConsent(this, true);
                            break;
                        case 11:
                            acceptAndClose(this);
                            break;
                        case 13:
                        default:
                            int titleId = ResourceIds.consentErrorTitle;
                            int positiveButtonTitle = ResourceIds.retryButton;
                            String message;

                            // Code 13 shows the unavailable message with an OK button; other codes
                            // append the code, for example " / 4", and offer retry with the same
                            // isChoice.
                            if (code == 13) {
                                message = LocaleHelper.getString(activity, ResourceIds.consentUnavailableMessage);
                                positiveButtonTitle = ResourceIds.okButton;
                            } else {
                                message = LocaleHelper.getString(activity, ResourceIds.consentErrorMessage) + " / " + code;
                            }
                            AlertBuilder.builder(activity)
                                    .cancelable(true)
                                    .setTitle(titleId)
                                    .message(message)
                                    .positiveButton(positiveButtonTitle)
                                    .onPositive(() -> onChoice(isChoice))
                                    .display();
                    }

                    if (code != 1) {
                        toggleProgress(false);
                    }
                }

                private void onChoice(final boolean isChoice) {
                    applyConsent(isChoice);
                }
            });
        }
        showWithConsentState(controller, isChoice);
    }

}
