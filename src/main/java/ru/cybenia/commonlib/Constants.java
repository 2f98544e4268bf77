/*
 * Log tag, plus the stored strings for switched-on and switched-off toggles.
 */
package ru.cybenia.commonlib;

public class Constants {
    public static final String AppName = "KGB Watch Face";
    public static String On = "on";
    public static String Off = "off";
}
