package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonRecordSource {

    void open();

    void close();

    void finish();

    String getString(String key);

    List<JSONObject> getRecords();

    int size();

    JSONObject toJson();

}
