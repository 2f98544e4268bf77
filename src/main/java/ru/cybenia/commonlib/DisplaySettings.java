/*
 * Option name for the display group and the ids of its four on/off toggles, each stored under its
 * own key.
 */
package ru.cybenia.commonlib;

public class DisplaySettings {
    public static String OptionName = "display_settings";
    public static String ShowBezel = "show_bezel";
    public static String ShowBlink = "show_blink";
    public static String ShowDate = "show_date";
    public static String ShowBatteriesLevels = "show_batteries_levels";
}
