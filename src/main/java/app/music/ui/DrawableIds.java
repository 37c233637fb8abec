/*
 * Holds drawable resource ids as public static ints that are not final, grouped by the screens
 * named in its comments. Callers read ids from here rather than from R, and any code can reassign
 * one for every later reader. Some fields follow the generated R constants, a long run holds raw
 * integer literals, and several names resolve to the same drawable.
 */
package app.music.ui;

import mr.dzianis.music_player.R;

public abstract class DrawableIds {
    // Equalizer panel.
    public static int presetBadge = mr.dzianis.music_player.R.drawable.preset_badge;
    public static int presetBadgeAlt = mr.dzianis.music_player.R.drawable.preset_badge_alt;

    // PlayerOverlay.
    public static int castImage = mr.dzianis.music_player.R.drawable.ic_age;
    public static int icApply = mr.dzianis.music_player.R.drawable.ic_apply;
    public static int icRename = mr.dzianis.music_player.R.drawable.ic_rename;
    public static int icDelete = mr.dzianis.music_player.R.drawable.ic_delete;

    /**
     * Raw literals, unlike the R-bound fields, keep these exact values whatever the generated
     * resource table holds. They are not in numeric order: the AA–AZ run sits below drawableA.
     */
    public static int drawableA = 2131230928;
    public static int drawableB = 2131230930;
    public static int drawableC = 2131230935;
    public static int drawableD = 2131230936;
    public static int drawableE = 2131230937;
    public static int drawableF = 2131230938;
    public static int drawableG = 2131230939;
    public static int drawableH = 2131230940;
    public static int drawableI = 2131230944;
    public static int drawableJ = 2131230945;
    public static int drawableK = 2131230946;
    public static int drawableL = 2131230947;
    public static int drawableM = 2131230949;
    public static int drawableN = 2131230950;
    public static int drawableO = 2131230951;
    public static int drawableP = 2131230952;
    public static int drawableQ = 2131230954;
    public static int drawableR = 2131230955;
    public static int drawableS = 2131230956;
    public static int drawableT = 2131230957;
    public static int drawableU = 2131230958;
    public static int drawableV = 2131230959;
    public static int drawableW = 2131230961;
    public static int drawableX = 2131230962;
    public static int drawableY = 2131230964;
    public static int drawableZ = 2131230967;
    public static int drawableAA = 2131230838;
    public static int drawableAB = 2131230849;
    public static int drawableAC = 2131230851;
    public static int drawableAD = 2131230863;
    public static int drawableAE = 2131230865;
    public static int drawableAF = 2131230886;
    public static int drawableAG = 2131230894;
    public static int drawableAH = 2131230895;
    public static int drawableAI = 2131230897;
    public static int drawableAJ = 2131230899;
    public static int drawableAK = 2131230900;
    public static int drawableAL = 2131230901;
    public static int drawableAM = 2131230902;
    public static int drawableAN = 2131230903;
    public static int drawableAO = 2131230905;
    public static int drawableAP = 2131230907;
    public static int drawableAQ = 2131230908;
    public static int drawableAR = 2131230913;
    public static int drawableAS = 2131230918;
    public static int drawableAT = 2131230921;
    public static int drawableAU = 2131230922;
    public static int drawableAV = 2131230923;
    public static int drawableAW = 2131230924;
    public static int drawableAX = 2131230925;
    public static int drawableAY = 2131230926;
    public static int drawableAZ = 2131230927;
    public static int drawableA0 = 2131230970;
    public static int drawableB0 = 2131230971;
    public static int drawableC0 = 2131230972;
    public static int drawableD0 = 2131230974;
    public static int drawableE0 = 2131230975;
    public static int drawableF0 = 2131230976;
    public static int drawableG0 = 2131230977;
    public static int drawableH0 = 2131230991;
    public static int drawableI0 = 2131230992;
    public static int drawableJ0 = 2131230993;
    public static int drawableK0 = 2131230995;
    public static int drawableL0 = 2131230996;
    public static int drawableM0 = 2131231068;
    public static int drawableN0 = 2131231069;

    // Playback (notification actions)
    public static int play = R.drawable.player_play;
    public static int pause = R.drawable.player_pause;
    public static int prev = R.drawable.player_prev;
    public static int next = R.drawable.player_next;
    public static int quit = R.drawable.player_quit;
    // Notification small icons
    public static int primary = R.drawable.player_notification_icon;
    /**
     * Resolves to the same drawable as primary, so both small-icon roles look alike unless one is
     * reassigned.
     */
    public static int secondary = R.drawable.player_notification_icon;
    // Lock-screen player (ActivityL, VolumeControl)
    public static int playButtonOn = R.drawable.player_pause;
    /**
     * Together with playButtonOn, this reuses the playback drawables: the on state shows
     * player_pause and the off state shows player_play.
     */
    public static int playButtonOff = R.drawable.player_play;
    /**
     * Same drawable as DRAWABLE_DEFAULT below, so the lock-screen placeholder and the decoded
     * default cover share one resource.
     */
    public static int coverPlaceholder = R.drawable.lock_cover_placeholder;
    public static int volumeOn = R.drawable.volume_on;
    public static int volumeMuted = R.drawable.volume_muted;
    // The default cover that ArtworkCache decodes (a raster image)
    public static int DRAWABLE_DEFAULT = R.drawable.lock_cover_placeholder;

    // consent menu
    public static int consentSettingsIcon = R.drawable.ic_consent_settings;
    public static int privacyChoicesIcon = R.drawable.ic_privacy_choices;
    public static int privacyNoticeIcon = R.drawable.ic_privacy_notice;
    public static int profilePurposeIcon = R.drawable.ic_purpose_profile;
    public static int limitedDataPurposeIcon = R.drawable.ic_purpose_limited;
    public static int personalizedPurposeIcon = R.drawable.ic_purpose_personalized;
    public static int folderAccess = R.drawable.folder_access;
  // Plumbing (TextInputDialogs, StorageUtils, ViewUtils).
  public static int copyIcon = R.drawable.dialog_copy;
  public static int pasteIcon = R.drawable.dialog_paste;
  public static int iconStateDefault = R.drawable.icon_state_default;
  public static int iconStateAlternate = R.drawable.icon_state_alternate;
    // Named fields (library tabs and their rows).
    public static int albumArtPlaceholder = R.drawable.artist_placeholder;
    /**
     * trackArtPlaceholder, defaultCover, trackArt and cover_placeholder all resolve to
     * album_art_placeholder, while albumArtPlaceholder above resolves to artist_placeholder.
     */
    public static int trackArtPlaceholder = R.drawable.album_art_placeholder;
    public static int listItemIcon = R.drawable.genre_icon;
    /**
     * The digit in each entry name matches list_icon_1 to list_icon_4 in order.
     */
    public static int entryOneIcon = R.drawable.list_icon_1;
    public static int entryTwoIcon = R.drawable.list_icon_2;
    public static int entryThreeIcon = R.drawable.list_icon_3;
    public static int entryFourIcon = R.drawable.list_icon_4;
    /**
     * The first to fifth page icons map, in that order, to the playlists, albums, artists, genres
     * and folders tab drawables.
     */
    public static int firstPageIcon = R.drawable.tab_playlists;
    public static int secondPageIcon = R.drawable.tab_albums;
    public static int thirdPageIcon = R.drawable.tab_artists;
    public static int fourthPageIcon = R.drawable.tab_genres;
    public static int fifthPageIcon = R.drawable.tab_folders;
  // Queue and track-list rows.
  public static int defaultCover = R.drawable.album_art_placeholder;
  public static int trackArt = R.drawable.album_art_placeholder;

    // Settings panel and equalizer presets.
    public static int nowPlayingFirst = R.drawable.now_playing_first;
    public static int nowPlayingSecond = R.drawable.now_playing_second;
    public static int selectionBackground = R.drawable.selection_background;
    // Tag editor
    public static int cover_placeholder = R.drawable.album_art_placeholder;
}
