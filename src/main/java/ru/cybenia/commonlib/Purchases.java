/*
 * Data map keys read from the purchases item when checking premium access.
 */
package ru.cybenia.commonlib;

public class Purchases {
    public static String PremiumFunctions = "ru.example.kgbwatchface.premium";
    public static String AndroidId = "android_id";
}
