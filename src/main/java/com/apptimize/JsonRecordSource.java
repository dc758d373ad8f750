package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonRecordSource {

    void open();

    void close();

    String getString(String key);

    List<JSONObject> getRecords();

    int size();

    JSONObject toJson();

}
