package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RgbaJsonConverter<T> implements ValueConverter<JSONObject, T>
{
    @Override
    public JSONObject serialize(T jsObj) throws JSONException {
        boolean flag = ConverterFlags.flag;
        int[] intArray = toChannels(jsObj);
        JSONObject jsonObject = new JSONObject();
        // Channels are stored as fractions of 255.
        jsonObject.put("", intArray[0] / 255.0);
        jsonObject.put("", intArray[1] / 255.0);
        jsonObject.put("", intArray[2] / 255.0);
        jsonObject.put("", intArray[3] / 255.0);
        if(flag) {
            SdkLogger.debugFlag++;
        }
        return jsonObject;
    }

    @Override
    public T fromJson(JSONObject jsObj) throws JSONException {
        return fromRgb((int) (jsObj.getDouble("") * 255.0 + 0.01),
                        (int) (jsObj.getDouble("") * 255.0 + 0.01),
                        (int) (jsObj.getDouble("") * 255.0 + 0.01));
    }

    protected abstract int[] toChannels(T jsObj);

    protected abstract T fromRgb(int red, int green, int blue);

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }
}
