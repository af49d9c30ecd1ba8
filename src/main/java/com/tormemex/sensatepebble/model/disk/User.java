/*
 * Records whether the login and onboarding screens have been finished, as two boolean flags in the
 * "User" preferences file. Each flag is only ever set to true, and reads return false until it is
 * set. Callers use the static methods directly and never create instances of the class.
 */
package com.tormemex.sensatepebble.model.disk;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class User {

    private static final String PREFS_NAME = "User";
    private static final String LOGIN_COMPLETED = "loginCompleted"; //To Save into preferences
    private static final String ONBOARDING_COMPLETED = "onBoardingCompleted"; //To Save into preferences


    public static void setLoginScreenComplete(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // No method clears this flag, so once set it stays true for as long as the app's
        // preferences are kept.
        editor.putBoolean(LOGIN_COMPLETED, true);
        editor.apply();
    }

    public static boolean isLoginCompleted(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(LOGIN_COMPLETED, false);
    }

    public static void setOnBoardingScreenComplete(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(ONBOARDING_COMPLETED, true);
        editor.apply();
    }

    public static boolean isOnBoardingCompleted(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(ONBOARDING_COMPLETED, false);
    }

}
