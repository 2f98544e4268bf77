/*
 * Keys for the ambient-mode option: its option name and the ids of its four choices.
 */
package ru.cybenia.commonlib;

public class AmbientModes {
    public static String OptionName = "ambient_mode";
    //Internal values
    public static String Full = "full";
    public static String Analog = "analog";
    public static String Digital = "digital";
    public static String Night = "night";
}
