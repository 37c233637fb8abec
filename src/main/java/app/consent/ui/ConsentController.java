/*
 * Drives the User Messaging Platform consent flow and reports its outcome as integer codes.
 * loadConsent requests a consent info update. Its success or failure callback then either finishes
 * at once or loads and shows a consent form, and that form's dismissal or error leads to a final
 * code. Each outcome is posted to the state LiveData for the observing screen and written to the
 * static currentState, which every instance shares and which isStateActive and isComplete read.
 * Whether consent is granted is judged from the IAB TCF strings stored in default
 * SharedPreferences.
 */
package app.consent.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import app.util.AppLogger;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import mr.dzianis.music_player.App;

public class ConsentController {

    private final Context context;
    private final Activity activity;
    private final int sdkVersion;
    /**
     * Starts at 1, which the observer ignores. Later values are 2, 3, 4 and 11 as close codes, 5
     * when not granted after the form, 6 when granted, 7 for UMP status 1 and 13 for form error
     * codes 2 or 4.
     */
    private final MutableLiveData<Integer> state;
    private ConsentInformation manager;
    /**
     * Static, so it outlives instances. It is 0 until first set, then 1 when granted, 2 when the
     * form ended without a grant, 3 on the legacy path without a form, and 5 for UMP status 1.
     */
    private static int currentState;

    public ConsentController(final Context context, final Activity activity, final int sdkVersion) {
        this.context = context;
        this.activity = activity;
        this.sdkVersion = sdkVersion;
        this.state = new MutableLiveData<>(1);
    }

    private static void setState(int state) {
        ConsentController.currentState = state;
    }

    static boolean isStateActive() {
        final int state = ConsentController.currentState;
        return state == 5 || state == 1 || state == 3;
    }

    static boolean isComplete() {
        final int state = ConsentController.currentState;
        return state == 1 || state == 2;
    }

    /**
     * Requires consent for purpose 1 (also 3 and 4 when isFull) plus the vendor consent bit at
     * position 755. Then purposes 2, 7, 9 and 10 each need consent with vendor consent, or
     * legitimate interest with the vendor's legitimate-interest bit. Example: with purpose
     * consents "1000", purpose 2 passes only through its legitimate-interest bit.
     */
    public static boolean hasTcfConsent(final boolean isFull) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        final String vendorConsents = preferences.getString("IABTCF_VendorConsents", "");
        final String purposeConsents = preferences.getString("IABTCF_PurposeConsents", "");
        final boolean hasVendorConsent = hasConsentBit(vendorConsents, 755);
        final int[] purposeIds = isFull ? new int[]{1, 3, 4} : new int[]{1};

        if (!allPurposesConsented(purposeIds, purposeConsents, hasVendorConsent)) {
            return false;
        }

        final String vendorInterests = preferences.getString("IABTCF_VendorLegitimateInterests", "");
        final String purposeInterests = preferences.getString("IABTCF_PurposeLegitimateInterests", "");
        final boolean hasVendorInterest = hasConsentBit(vendorInterests, 755);
        final int[] purposeInterestIds = {2, 7, 9, 10};

        return checkLegitimateInterests(purposeInterestIds, purposeConsents, purposeInterests, hasVendorConsent, hasVendorInterest);
    }

    public static boolean isAllowed() {
        return isConsentGranted();
    }

    private static boolean allPurposesConsented(int[] purposeIds, String purposeConsents, boolean hasVendorConsent) {
        for (int purposeId : purposeIds) {
            if (!hasConsentBit(purposeConsents, purposeId)) {
                return false;
            }
        }
        // Reached only when every listed purpose bit is set, so vendor consent decides.
        return hasVendorConsent;
    }

    private static boolean checkLegitimateInterests(int[] purposeIds, String purposeConsents, String purposeInterests, boolean hasVendorConsent, boolean hasVendorInterest) {
        for (int purposeId : purposeIds) {
            final boolean hasPurposeInterest = hasVendorInterest && hasConsentBit(purposeInterests, purposeId);
            final boolean hasPurposeConsent = hasVendorConsent && hasConsentBit(purposeConsents, purposeId);
            if (!hasPurposeInterest && !hasPurposeConsent) {
                return false;
            }
        }
        return true;
    }

    public void loadConsent(final boolean isChoice) {
        loadConsentInfo(isChoice);
    }

    private static boolean isConsentGranted() {
        return hasTcfConsent(false);
    }

    /**
     * Positions are 1-based, and a null string or one shorter than the position counts as no
     * consent; for example, "10" gives true for 1 and false for 2 and 3.
     */
    private static boolean hasConsentBit(final String consentBits, final int position) {
        return consentBits != null && consentBits.length() >= position && consentBits.charAt(position - 1) == '1';
    }

    public LiveData getState() {
        return this.state;
    }

    /**
     * Posts 6 or 5 and records 1 or 2 as the shared state. When allowed, statistics add "_1" or
     * "_0" according to full consent.
     */
    private void showFinalStatus(final boolean addStatistics) {
        final boolean isAllowed = isConsentGranted();

        postState(isAllowed ? 6 : 5);

        setState(isAllowed ? 1 : 2);

        if (addStatistics) {
            final String s = isAllowed ? AppLogger.CONSENT_ALLOWED : AppLogger.CONSENT_DENIED;
            AppLogger.logEvent(s, isAllowed ? "_" + (hasTcfConsent(true) ? 1 : 0) : null);
        }
    }

    /**
     * postValue may be called from any thread; if several codes are posted before the main thread
     * delivers them, only the last reaches the observer.
     */
    private void postState(final int code) {
        state.postValue(code);
    }

    /**
     * Error codes 2 and 4 replace the close code with 13, but a grant still posts 6. Example:
     * updateStatus(4, 2) without consent posts 13 and leaves currentState unchanged.
     */
    private void updateStatus(final int closeCode, final int errorCode) {
        final int gdprCloseCode = (errorCode == 2 || errorCode == 4) ? 13 : closeCode;
        final boolean allowed = isConsentGranted();

        postState(allowed ? 6 : gdprCloseCode);

        if (allowed) {
            setState(1);
        }
    }

    /**
     * Only errors 2 and 4 are resolved here: UMP status 1 finishes as not required, and status 3
     * with stored TCF consent finishes as granted. Any other case returns null so the caller falls
     * back to close codes.
     */
    private String handleError(final FormError error) {
        final int errorCode = error.getErrorCode();

        if (errorCode == 2 || errorCode == 4) {
            final int gdprStatus = manager.getConsentStatus();

            if (gdprStatus == 1) {
                postState(7);
                setState(5);
                return "er_nr";
            }

            if (gdprStatus == 3) {
                if (isConsentGranted()) {
                    postState(6);
                    setState(1);
                    return "er_oc";
                }
            }
        }
        return null;
    }

    private void loadConsentInfo(final boolean isChoice) {
        if (manager == null) {
            manager = UserMessagingPlatform.getConsentInformation(context);
        }

        final ConsentRequestParameters.Builder paramBuilder = new ConsentRequestParameters.Builder();

        // Values below 16 given to the constructor mark the request as under the age of consent.
        paramBuilder.setTagForUnderAgeOfConsent(isLegacySdk());

        manager.requestConsentInfoUpdate(activity, paramBuilder.build(), () -> handleLoadResult(isChoice), error -> handleFormResult(error));
    }

    private boolean isLegacySdk() {
        return sdkVersion < 16;
    }

    private void handleLoadResult(final boolean isChoice) {
        final int gdprStatus = manager.getConsentStatus();

        if (gdprStatus == 1) {
            postState(7);
            setState(5);
            AppLogger.logEvent(AppLogger.CONSENT_FLOW, "nr");
        } else {
            if (manager.isConsentFormAvailable()) {
                // A non-choice check with status 3 and stored consent finishes without showing a
                // form or logging statistics; every other case with an available form shows it.
                if (!isChoice && gdprStatus == 3) {
                    if (isConsentGranted()) {
                        showFinalStatus(false);
                    } else {
                        showFallbackForm();
                    }
                } else {
                    showFallbackForm();
                }
            } else {
                if (gdprStatus == 3) {
                    if (isLegacySdk()) {
                        updateStatus(11, -1);
                        // Runs after updateStatus so that 3 overrides the 1 it may have set.
                        setState(3);
                    } else {
                        updateStatus(2, -1);
                    }
                } else {
                    updateStatus(2, -1);
                }
                AppLogger.logEvent(AppLogger.CONSENT_FLOW, "fna" + (isLegacySdk() ? "_u" : ""));
            }
        }
    }

    private void showFallbackForm() {
        // On success the form is shown and its dismissal goes to handleDismiss; on failure close
        // code 3 is reported.
        UserMessagingPlatform.loadConsentForm(context, this::requestForm, this::handleSecondaryError);
        AppLogger.logEvent(AppLogger.CONSENT_FLOW, "lf");
    }

    private void requestForm(ConsentForm form) {
        requestUpdate(form);
    }

    private void requestUpdate(ConsentForm form) {
        form.show(activity, this::handleDismiss);
    }

    private void handleSecondaryError(final FormError error) {
        updateStatus(3, error.getErrorCode());
    }

    private void handleFormResult(final FormError error) {
        if (handleFormError(error, true)) {
            return;
        }

        if (manager.getConsentStatus() == 3) {
            if (isLegacySdk()) {
                updateStatus(11, -1);
                setState(3);
            } else {
                updateStatus(2, error.getErrorCode());
            }
        } else {
            updateStatus(2, error.getErrorCode());
        }
    }

    private boolean handleFormError(final FormError error, final boolean isInternalError) {
        final String tag = handleError(error);
        if (tag != null) {
            if (isInternalError) {
                AppLogger.logEvent(AppLogger.CONSENT_FLOW, tag);
            }
            return true;
        }
        return false;
    }

    private void handleDismiss(final FormError error) {
        // A null error means the form closed normally, so the final result is logged with
        // statistics; otherwise close code 4 is used.
        if (error == null) {
            showFinalStatus(true);
        } else {
            updateStatus(4, error.getErrorCode());
        }
    }

}
