/*
 * Parts of message paths: a common prefix segment and the names of two requests.
 */
package ru.cybenia.commonlib;

public class MessagesNames {
    public static String AppName = "kgbwatchface";
    public static String PhoneBatteryLevelRequest = "get_phone_battery_level";
    public static String InitiateInAppPurchase = "initiate_in_app_purchase";
}
