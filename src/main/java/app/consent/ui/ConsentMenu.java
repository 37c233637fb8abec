/*
 * Adds consent-related entries to an ItemMenu: two flags choose the consent group, and a count
 * chooses the purpose group.
 */
package app.consent.ui;

import android.app.Activity;

import app.music.ui.DrawableIds;
import app.music.ui.ResourceIds;

import app.util.LocaleHelper;

import app.dialog.ItemMenu;

public abstract class ConsentMenu {

    public static void addConsentItems(final Activity activity, final ItemMenu menu, boolean isConsentGiven, boolean isActive) {
        if (isConsentGiven) {
            menu.addItem(6, LocaleHelper.getString(activity, ResourceIds.consentSettingsTitle), DrawableIds.consentSettingsIcon);
        }

        if (isActive) {
            // Item 8 is added before item 7.
            menu.addItem(8, LocaleHelper.getString(activity, ResourceIds.privacyChoicesTitle), DrawableIds.privacyChoicesIcon);
            menu.addItem(7, LocaleHelper.getString(activity, ResourceIds.privacyNoticeTitle), DrawableIds.privacyNoticeIcon);
        }

        // A separator is added only if at least one item above was added.
        if (isConsentGiven || isActive) {
            menu.addSeparator();
        }
    }

    public static void addPurposeItems(final Activity activity, final ItemMenu menu, final int count) {
        // A count of 1 adds ids 13, 15 and 16 in that order, any larger count adds only 15, and
        // zero or less adds nothing.
        if (count == 1) {
            menu.addItem(13, LocaleHelper.getString(activity, ResourceIds.profilePurposeTitle), DrawableIds.profilePurposeIcon);
        }
        if (count > 0) {
            menu.addItem(15, LocaleHelper.getString(activity, ResourceIds.limitedDataPurposeTitle), DrawableIds.limitedDataPurposeIcon);
        }
        if (count == 1) {
            menu.addItem(16, LocaleHelper.getString(activity, ResourceIds.personalizedPurposeTitle), DrawableIds.personalizedPurposeIcon);
        }
    }

}
