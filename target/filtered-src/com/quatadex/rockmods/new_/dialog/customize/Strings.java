package com.quatadex.rockmods.new_.dialog.customize;

/**
 * Each getter returns a fixed, non-null literal, so callers never need a null check, and changing
 * the dialog text means editing these returns.
 */
public class Strings {

    // Dialog Title
    public static String getTitle() {
        return "ExampleMods";
    }

    // Dialog Subtitle
    public static String getSubtitle() {
        return "www.examplemods.example";
    }

    // Dialog Message
    public static String getMessage() {
        return "Modded by EXAMPLEMODS";
    }

    // Dialog Main Button
    public static String getPositiveButton() {
        return "ورود به ExampleMods";
    }

    // Dialog Close Button
    public static String getNegativeButton() {
        return "بستن";
    }

    // Dialog Main Button Link
    public static String getPositiveButtonLink() {
        return "https://examplemods.example";
    }

    // Dialog Switch Text
    public static String getSwitch() {
        return "دیگر نشان نده";
    }

    // Dialog Icon File Name
    public static String getIconName() {
        // Only a bare file name with no path is returned.
        return "avatar.png";
    }
}
