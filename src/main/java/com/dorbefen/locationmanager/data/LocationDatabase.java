/*
 * Storage contract for location records: insert takes JSON, getAll and takeUnsent hand records
 * back, and the rest mark, reset, delete or count them.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationDatabase {
    List<LocationRecord> getAll();

    List<LocationRecord> takeUnsent();

    boolean markUnsent(LocationRecord record);

    boolean resetAll();

    boolean insert(JSONObject params);

    void deleteById(int id);

    boolean delete(LocationRecord record);

    void deleteBatch(List<LocationRecord> records);

    boolean clear();

    int count();
}
