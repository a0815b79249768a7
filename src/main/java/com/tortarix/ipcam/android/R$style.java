/*
 * Maps theme and style names to int ids, used when applying a theme to an activity or dialog, or a
 * style to a view. Every field is a compile-time constant that javac copies into each class
 * reading it.
 */
package com.tortarix.ipcam.android;

public final class R$style {
    public static final int AppTheme = 2132017171;
    public static final int AppTheme_NoActionBar = 2132017172;
    public static final int AppTheme_NoActionBarForLiveView = 2132017173;
    public static final int BottomSlideAnimation = 2132017466;
    public static final int Dialog_Fullscreen = 2132017476;
    public static final int DownloadConfirmDialogAnimationRight = 2132017477;
    public static final int DownloadConfirmDialogAnimationUp = 2132017478;
    public static final int DownloadConfirmDialogFullScreen = 2132017479;
    public static final int LodingDialog = 2132017533;
    public static final int MatchMatch = 2132017535;
    public static final int NavPage = 2132017556;
    public static final int PopupAnimation = 2132017578;
    public static final int PopupMenuCustom = 2132017579;
    public static final int PreViewTheme = 2132017581;
    public static final int PreViewThemePost = 2132017582;
    public static final int RecodeDateSytle = 2132017583;
    public static final int SelectCheckboxTheme = 2132017602;
    public static final int ShopCarCheckboxTheme = 2132017665;
    public static final int SwitchButtonForCloudStyle = 2132017669;
    public static final int SwitchButtonStyle = 2132017671;
    public static final int SwitchButtonStyleMD = 2132017672;
    /**
     * Fields are ordered by name in character-code order, where D sorts before an underscore. So
     * ThemeDialogCustom1 at 2132017912 precedes Theme_Splash at 2132017907, and in this class the
     * values do not rise with file order, unlike the layout ids.
     */
    public static final int ThemeDialogCustom1 = 2132017912;
    public static final int Theme_Splash = 2132017907;
    public static final int Widget_Design_AppBarLayout = 2132018104;
    public static final int Widget_SeekBar_Normal = 2132018412;
    public static final int Widget_SeekBar_Video = 2132018413;
    public static final int chat_content_date_style = 2132018430;
    public static final int chat_text_date_style = 2132018431;
    public static final int dialog_style = 2132018434;
    public static final int mySwitch = 2132018459;
    public static final int time_dialog = 2132018483;

    /**
     * Private constructor; only static members exist, so no instance is needed.
     */
    private R$style() {
    }
}
