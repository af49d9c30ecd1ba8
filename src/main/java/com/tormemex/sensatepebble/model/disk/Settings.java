/*
 * Holds the volume and vibration levels, each kept from 0 to 100, plus a loaded-track string that
 * is never saved. One shared instance is built on the first get call, which reads the saved levels
 * or defaults of 60 and 40. The setters change memory only, until saveSettings writes both levels
 * back.
 */
package com.tormemex.sensatepebble.model.disk;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    /**
     * Once the instance exists, later get calls ignore the Context they pass.
     */
    private static Settings settings = null;
    private static final String PREFS_NAME = "Settings"; //To Save into preferences
    private static final String VOLUME_NAME = "volume"; //To Save into preferences
    private static final String VIBRATION_NAME = "vibration"; //To Save into preferences

    private int vibration;
    private int volume;

    //Not persisted, starts out empty
    private String loadedTrack;

    private Settings(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        volume = settings.getInt(VOLUME_NAME, 60);
        vibration = settings.getInt(VIBRATION_NAME, 40);
        loadedTrack = null;
    }

    public static Settings get(Context context){
        if (settings == null){
            settings = new Settings(context);
        }
        return settings;
    }

    public void setVolume(int volume){

        // Both bounds are inclusive: 0 and 100 pass, while 101 or -1 throw before the field
        // changes.
        if (volume > 100 || volume < 0){
            throw new IllegalArgumentException("Volume must be between 0-100");
        }

        this.volume = volume;
    }

    public void setVibration(int vibration){

        if (vibration > 100 || vibration <0) {
            throw new IllegalArgumentException("Vibration must be between 0-100");
        }

        this.vibration = vibration;
    }

    public int getVolume() {
        return volume;
    }

    public int getVibration() {
        return vibration;
    }

    public void saveSettings(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(VOLUME_NAME, volume);
        editor.putInt(VIBRATION_NAME, vibration);
        // apply writes in the background, so the levels may reach disk after this method returns.
        editor.apply();
    }

    public void setLoadedTrack(String loadedTrack) {
        this.loadedTrack = loadedTrack;
    }

    public String getLoadedTrack() {
        return loadedTrack;
    }

}
