/*
 * Data layer paths under which settings, phone battery level and purchases are shared.
 */
package ru.cybenia.commonlib;

public class DataItemsPaths {
    public static String Settings = "/kgbwatchface/settings";
    public static String PhoneBatteryLevel = "/kgbwatchface/phone_battery_level";
    public static String Purchases = "/kgbwatchface/purchases";
}
