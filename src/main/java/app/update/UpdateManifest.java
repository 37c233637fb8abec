/*
 * Reads an update manifest one key=value line at a time into an UpdateInfo, and builds the APK
 * file name and download address for a version code. parseLine checks SDK limits against the
 * running device, checks the version code against the declined one, and picks release notes that
 * match the caller's locale strings. The same UpdateInfo must be passed for every line, because
 * versionCode and matchKind carry state from one call to the next.
 */
package app.update;

import android.os.Build;

import app.util.DensityUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UpdateManifest {

    public static final UpdateManifest INSTANCE = new UpdateManifest();

    private UpdateManifest() {
    }

    public final String apkName(int verCode) {
        // For example, version 25 gives a name ending in _v25.apk.
        return "mezzo2_v" + verCode + ".apk";
    }

    public final String downloadUrl(int verCode) {
        // The release tag and the file name are built from the same version code, so this must
        // stay in step with apkName.
        return "https://github.com/example-dev/Mezzo2/releases/download/v" + verCode + "/" + apkName(verCode);
    }

    // Returns 'R' to keep reading, 'N' when there is no update for this device, 'I' when the version was declined.
    public final char parseLine(UpdateInfo uInfo, String line, int versionDeclined, String sLocaleExact, String sLocale) {
        // Splits on the first '=', so any later '=' signs stay in the value; a line without '=' is
        // skipped.
        int ix = StringsKt.indexOf(line, '=', 0, false);
        if (ix < 0) return 'R';
        String value = line.substring(ix + 1).toString();
        String str = StringsKt.trim((CharSequence)value).toString();
        // Blank values are ignored. The key is not trimmed, so a key written as ' vc' falls
        // through to the locale branch.
        if (str.length() == 0) return 'R';
        value = line.substring(0, ix);

        int targetVer;
        switch (value) {
            case "maxSdk":
            case "maxsdk":
            case "mxs":
                targetVer = DensityUtils.parseIntOr(str, 0);
                // A limit of 0 turns the check off; for example, mxs=28 on SDK 30 gives 'N'.
                if (targetVer > 0 && Build.VERSION.SDK_INT > targetVer) {
                    // versionCode is zeroed on every 'N', so no version from an earlier line
                    // survives a rejection.
                    uInfo.versionCode = 0;
                    return 'N';
                }
                return 'R';
            case "minSdk":
            case "minsdk":
            case "mns":
                targetVer = DensityUtils.parseIntOr(str, 0);
                if (Build.VERSION.SDK_INT < targetVer) {
                    uInfo.versionCode = 0;
                    return 'N';
                }
                return 'R';
            case "targetSdk":
            case "targetsdk":
            case "trs":
            // The value is a comma list of exact SDK levels, and wrapping both sides in commas
            // stops partial matches: '28,29' on SDK 29 becomes ',28,29,', which contains ',29,',
            // while SDK 2 finds no ',2,'.
            if (!StringsKt.contains("," + str + ",", "," + Build.VERSION.SDK_INT + ",", false)) {
                uInfo.versionCode = 0;
                return 'N';
            }
            return 'R';
            case "versionCode":
            case "vc":
                targetVer = DensityUtils.parseIntOr(str, 0);
                // Cleared first so that 'N' and 'I' both leave no version; with versionDeclined
                // 30, vc=30 gives 'I' and vc=31 stores 31.
                uInfo.versionCode = 0;
            if (targetVer <= 18) return 'N';
            else if (targetVer <= versionDeclined) return 'I';
            else {
                uInfo.versionCode = targetVer;
                return 'R';
            }
            case "targetVersion":
            case "targetVersionCode":
            case "versionCodeTarget":
            case "versionTarget":
            case "versionTargetCode":
            case "vt":
            // Passes only when 18 is one of the comma-separated entries, using the same comma
            // wrapping as targetSdk.
            if (!StringsKt.contains("," + str + ",", ",18,", false)) {
                uInfo.versionCode = 0;
                return 'N';
            }
            return 'R';
            case "versionName":
            case "vn":
                uInfo.versionName = str;
                return 'R';
            case "html":
            case "h":
                char mk = uInfo.matchKind;
                // Plain notes apply only while no locale match is stored; a later locale line
                // still overwrites them.
                if (mk != 'E' && mk != 'L') uInfo.notes = str;
                return 'R';
        }
        // Any other key is a localized text; an exact locale match wins over a language match.
        if (uInfo.matchKind != 'E') {
            if (Intrinsics.areEqual(value, sLocaleExact)) {
                uInfo.matchKind = 'E';
                uInfo.notes = str;
                return 'R';
            }
            // A language match works either way round: with sLocale 'en', the keys 'en' and
            // 'en_US' match, and with sLocale 'en_US' the key 'en' matches. The first such key
            // wins until an exact match arrives.
            if (uInfo.matchKind != 'L'
                    && (Intrinsics.areEqual(sLocale, value) || StringsKt.startsWith(sLocale, value + "_", false)
                    || StringsKt.startsWith(value, sLocale + "_", false))) {
                uInfo.matchKind = 'L';
                uInfo.notes = str;
                return 'R';
            }
        }
        return 'R';
    }
}
