/*
 * Option name and the ids of the two background choices.
 */
package ru.cybenia.commonlib;

public class BackgroundMode {
    public static String OptionName = "background_mode";
    //Internal values
    public static String Variant1 = "variant1";
    public static String Variant2 = "variant2";
}
