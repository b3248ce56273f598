package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored location: its row id, its uuid and its JSON, with the database that holds it.
 */
public class LocationRecord {
    private final LocationDatabase database;
    public Long id;
    public String uuid;
    public JSONObject json;
    public boolean sent = false;

    public LocationRecord(LocationDatabase database, int id, String json, String uuid) {
        this.database = database;
        this.id = (long) id;
        this.uuid = uuid;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean markUnsent() {
        return database.markUnsent(this);
    }

    public boolean delete() {
        return database.delete(this);
    }
}
