/*
 * Holds a fixed list of setting names with numeric type codes, and copies their stored values into
 * the shared static Bundle values. The static initializer fills the list when the class is first
 * used. init must then supply a SharedPreferences before load runs. load reads two booleans
 * directly, then parses one stored JSON string and copies each listed setting found in it into
 * values, using the getter that matches its type code. print writes those values to the log, and
 * all hands out the list itself.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    public static String TAG = StringDecoder.decode("");

    /**
     * Set only by init; load calls methods on it, so load throws NullPointerException if init has
     * not run.
     */
    private static SharedPreferences preferences;
    /**
     * Raw ArrayList of SettingDefinition entries, so readers cast each element back; load and
     * print walk it in insertion order.
     */
    public static ArrayList settings = new ArrayList();
    /**
     * Shared by load and print; created in populateSettings, so it already exists when init is
     * called.
     */
    public static Bundle values;

    static {
        // Runs once per class load, so the definitions are in place before any static method runs.
        populateSettings();
    }

    /**
     * Type codes, as load reads them: 0 string, 1 int, 2 float read as a double, 3 boolean, 4
     * long, 5 nested JSON object kept as its text. This also replaces values with a new empty
     * Bundle.
     */
    private static void populateSettings() {
        values = new Bundle();
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 2));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));

        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 4));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 0));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 4));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));

        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 0));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 0));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 3));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 5));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 5));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 0));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 0));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 0));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));

        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 1));
        Settings.settings.add(new SettingDefinition(Strings$ActivityRecognitionService.decode(""), 5));
    }

    /**
     * Only stores the reference and reads nothing; call load afterwards to fill values.
     */
    public static void init(SharedPreferences prefs) {
        preferences = prefs;
    }

    /**
     * Fetch stored preferences from SharedPreferences and load into Settings
     */
    public static void load() {
        // These two booleans come straight from their own preference keys and default to false
        // when absent.
        values.putBoolean(Strings$ActivityRecognitionService.decode(""), preferences.getBoolean(Strings$ActivityRecognitionService.decode(""), false));
        values.putBoolean(Strings$ActivityRecognitionService.decode(""), preferences.getBoolean(Strings$ActivityRecognitionService.decode(""), false));

        // Starts as an empty object, so if the stored string fails to parse, the loop finds no
        // keys and values keeps its earlier entries.
        JSONObject properties = new JSONObject();
        try {
            properties = new JSONObject(preferences.getString(Strings$ActivityRecognitionService.decode(""), Strings$ActivityRecognitionService.decode("")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, Strings$ActivityRecognitionService.decode(""));
        }
        // Settings missing from the JSON are skipped, leaving any earlier value for that name in
        // values untouched.
        for (int i = 0; i < Settings.settings.size(); i++) {
            SettingDefinition setting = (SettingDefinition) Settings.settings.get(i);
            if (!properties.has(setting.name)) { continue; }
            try {
                // org.json converts numbers as it reads them: a stored 7.9 under type 1 becomes 7.
                // A type code outside 0 to 5 matches no case and is ignored.
                switch (setting.type) {
                    case 3:
                        values.putBoolean(setting.name, properties.getBoolean(setting.name));
                        break;
                    case 5:
                        // The nested object is stored as its serialized text, so whoever reads it
                        // from values has to parse it again.
                        values.putString(setting.name, properties.getJSONObject(setting.name).toString());
                        break;
                    case 1:
                        values.putInt(setting.name, properties.getInt(setting.name));
                        break;
                    case 2:
                        values.putFloat(setting.name, (float) properties.getDouble(setting.name));
                        break;
                    case 4:
                        values.putLong(setting.name, properties.getLong(setting.name));
                        break;
                    case 0:
                        values.putString(setting.name, properties.getString(setting.name));
                        break;
                }
            } catch (JSONException e) {
                // A value of the wrong JSON type fails only its own setting; it is logged and the
                // loop goes on to the next one.
                e.printStackTrace();
                Log.w(TAG, Strings$ActivityRecognitionService.decode("") + setting.name + Strings$ActivityRecognitionService.decode(""));
            }
        }
    }

    /**
     * Logs the two booleans, then one line per setting except two names skipped without regard to
     * case. Settings that were never loaded show Bundle defaults: false, 0, 0.0 or null.
     */
    public static void print() {
        String tmp = "";
        Log.i(TAG, StringDecoder.decode("") + values.getBoolean(StringDecoder.decode(""), false));
        Log.i(TAG, StringDecoder.decode("") + values.getBoolean(StringDecoder.decode(""), false));

        for (int i=0;i<settings.size();i++) {
            SettingDefinition setting = (SettingDefinition) settings.get(i);
            if (setting.name.equalsIgnoreCase(StringDecoder.decode("")) || setting.name.equalsIgnoreCase(StringDecoder.decode(""))) { continue; }

            switch (setting.type) {
                case 3:
                    tmp = setting.name + StringDecoder.decode("") + values.getBoolean(setting.name);
                    break;
                case 5:
                    tmp = setting.name + StringDecoder.decode("") + values.getString(setting.name);
                    break;
                case 1:
                    tmp = setting.name + StringDecoder.decode("") + values.getInt(setting.name);
                    break;
                case 2:
                    tmp = setting.name + StringDecoder.decode("") + values.getFloat(setting.name);
                    break;
                case 4:
                    tmp = setting.name + StringDecoder.decode("") + values.getLong(setting.name);
                    break;
                case 0:
                    tmp = setting.name + StringDecoder.decode("") + values.getString(setting.name);
                    break;
            }
            Log.i(TAG, StringDecoder.decode("") + tmp);
        }
    }

    /**
     * Returns the live list rather than a copy, so any change made by a caller also changes what
     * load and print iterate.
     */
    public static ArrayList all() {
        return settings;
    }
}
