/*
 * Collects layout resource ids as public static int fields so UI classes can name a layout through
 * one holder class instead of reaching into R directly. Most fields copy an R.layout constant when
 * the class is initialized, while the LAYOUT_ group holds literal integers. The class has no
 * methods. Callers read a field and pass it wherever a layout id is expected, as TrackListFragment
 * does with LAYOUT_7F0C004E in its constructor.
 */
package app.music.ui;

import mr.dzianis.music_player.R;

/** Layout resource ids from R.layout, as raw resource values. */
public abstract class LayoutIds {
  // Sleep timer.
  public static int timePickerDialog = mr.dzianis.music_player.R.layout.dialog_sleep_timer;

  // Slide panels.
  public static int panelEqualizer = mr.dzianis.music_player.R.layout.panel_equalizer;
  /**
   * The fully qualified mr.dzianis.music_player.R is the same class as the imported R, so these
   * values match what R.layout.… would give.
   */
  public static int itemEqBand = mr.dzianis.music_player.R.layout.item_eq_band;
  public static int panelPrefs = mr.dzianis.music_player.R.layout.panel_prefs;

  // PlayerOverlay.
  public static int info = mr.dzianis.music_player.R.layout.overlay_info;
  public static int about = mr.dzianis.music_player.R.layout.overlay_about;
  /**
   * The field name and the resource name differ here: cast holds overlay_age. When changing a
   * layout, find it by the resource it holds, not by the field name.
   */
  public static int cast = mr.dzianis.music_player.R.layout.overlay_age;
  public static int picker = mr.dzianis.music_player.R.layout.overlay_picker;

  /**
   * Unlike the other groups, these fields store fixed integers rather than R.layout references. If
   * generated resource ids change, these keep their old values while the R-based fields follow the
   * new ones. TrackListFragment uses LAYOUT_7F0C004E from this group as its layout.
   */
  public static int LAYOUT_7F0C0053 = 2131492947;
  public static int LAYOUT_7F0C0054 = 2131492948;
  public static int LAYOUT_7F0C0056 = 2131492950;
  public static int LAYOUT_7F0C0057 = 2131492951;
  public static int LAYOUT_7F0C0058 = 2131492952;
  public static int LAYOUT_7F0C0059 = 2131492953;
  public static int LAYOUT_7F0C005B = 2131492955;
  public static int LAYOUT_7F0C005D = 2131492957;
  public static int LAYOUT_7F0C005E = 2131492958;
  public static int LAYOUT_7F0C0060 = 2131492960;
  public static int LAYOUT_7F0C0061 = 2131492961;
  public static int LAYOUT_7F0C0062 = 2131492962;
  public static int LAYOUT_7F0C0063 = 2131492963;
  public static int LAYOUT_7F0C0069 = 2131492969;
  public static int LAYOUT_7F0C006A = 2131492970;
  public static int LAYOUT_7F0C006C = 2131492972;
  public static int LAYOUT_7F0C006D = 2131492973;
  public static int LAYOUT_7F0C006E = 2131492974;
  public static int LAYOUT_7F0C006F = 2131492975;
  public static int LAYOUT_7F0C0070 = 2131492976;
  public static int LAYOUT_7F0C0072 = 2131492978;
  public static int LAYOUT_7F0C0073 = 2131492979;
  public static int LAYOUT_7F0C0098 = 2131493016;
  public static int LAYOUT_7F0C00C4 = 2131493060;
  public static int LAYOUT_7F0C00C5 = 2131493061;
  public static int LAYOUT_7F0C00C9 = 2131493065;
  /**
   * Declaration order in this group is not sorted by value: LAYOUT_7F0C001C comes after
   * LAYOUT_7F0C00C9.
   */
  public static int LAYOUT_7F0C001C = 2131492892;
  public static int LAYOUT_7F0C00CA = 2131493066;
  public static int LAYOUT_7F0C0020 = 2131492896;
  public static int LAYOUT_7F0C00CB = 2131493067;
  public static int LAYOUT_7F0C0022 = 2131492898;
  public static int LAYOUT_7F0C00CD = 2131493069;
  public static int LAYOUT_7F0C0025 = 2131492901;
  public static int LAYOUT_7F0C00CE = 2131493070;
  public static int LAYOUT_7F0C0026 = 2131492902;
  public static int LAYOUT_7F0C0028 = 2131492904;
  public static int LAYOUT_7F0C0029 = 2131492905;
  public static int LAYOUT_7F0C002B = 2131492907;
  public static int LAYOUT_7F0C002C = 2131492908;
  public static int LAYOUT_7F0C002D = 2131492909;
  public static int LAYOUT_7F0C0031 = 2131492913;
  public static int LAYOUT_7F0C003D = 2131492925;
  public static int LAYOUT_7F0C003E = 2131492926;
  public static int LAYOUT_7F0C003F = 2131492927;
  public static int LAYOUT_7F0C0041 = 2131492929;
  public static int LAYOUT_7F0C0042 = 2131492930;
  public static int LAYOUT_7F0C0044 = 2131492932;
  public static int LAYOUT_7F0C0045 = 2131492933;
  public static int LAYOUT_7F0C0046 = 2131492934;
  public static int LAYOUT_7F0C0047 = 2131492935;
  public static int LAYOUT_7F0C0048 = 2131492936;
  public static int LAYOUT_7F0C0049 = 2131492937;
  public static int LAYOUT_7F0C004E = 2131492942;
  public static int LAYOUT_7F0C004F = 2131492943;
  public static int LAYOUT_7F0C0050 = 2131492944;
  public static int LAYOUT_7F0C0052 = 2131492946;

  // Playback notification
  public static int notification = R.layout.notification_player;
  /**
   * Paired with notification above: notification holds notification_player and this field holds
   * notification_player_big.
   */
  public static int notificationBig = R.layout.notification_player_big;
  // Lock-screen player
  public static int activityL = R.layout.activity_l;

  // premium offer dialog, analytics consent dialog
  public static int Y = R.layout.dialog_offer;
  public static int X = R.layout.offer_row;
  public static int e = R.layout.dialog_modes;
  // Dialogs.
  public static int dialog = R.layout.dialog_alert;
  public static int dialogInput = R.layout.dialog_input;
  // Named fields (library tabs and their rows).
  public static int albumRow = R.layout.row_artist;
  public static int fragmentSongList = R.layout.fragment_artists;
  public static int fragment_list_tracks_2 = R.layout.fragment_list_tracks_2;
  /**
   * highlightRow and highlightRowCompact both hold row_folder, so inflating either gives the same
   * layout.
   */
  public static int highlightRow = R.layout.row_folder;
  public static int highlightRowCompact = R.layout.row_folder;
  public static int playlistItem = R.layout.row_genre;
  public static int trackRow = R.layout.row_album;
  public static int trackStateItem = R.layout.row_playlist;
  // Now playing: the playback-speed dialog and its preset row.
  public static int r = R.layout.dialog_speed;
  public static int c0 = R.layout.speed_preset;
  // Playlists
  public static int playlistAdd = R.layout.playlist_add;
  // Queue and track-list rows.
  public static int trackItem = R.layout.row_queue_track;
  public static int itemTrack = R.layout.row_list_track;
  public static int itemHeader = R.layout.row_list_header;

    // Settings panel and equalizer presets.
    public static int layoutNowPlayingDialog = R.layout.dialog_now_playing;
    /**
     * These refer to the seek and now-playing dialog layouts, despite the settings and equalizer
     * comment above them.
     */
    public static int layoutSeekDialog = R.layout.dialog_seek;
    /**
     * design_layout_snackbar_include and mtrl_layout_snackbar_include are layouts from the
     * Material Components library merged into the app's R, not layouts defined by the app.
     */
    public static int snackbarContent = R.layout.design_layout_snackbar_include;
    public static int styledSnackbarContent = R.layout.mtrl_layout_snackbar_include;
  // Tag editor and its picker
  public static int tag_editor = R.layout.tag_editor;
  /**
   * Holds picker_dialog. chip and tagItem below hold the picker_chip and picker_tag_item layouts.
   */
  public static int pickerDialog = R.layout.picker_dialog;
  public static int chip = R.layout.picker_chip;
  public static int tagItem = R.layout.picker_tag_item;
}
