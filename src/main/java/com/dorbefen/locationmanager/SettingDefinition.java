package com.dorbefen.locationmanager;

/**
 * A setting that Settings loads: its name and the type of its value.
 */
public class SettingDefinition {
    public String name;
    public int type;

    public SettingDefinition(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
