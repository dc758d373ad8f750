/*
 * Converts values of T to and from a JSONObject holding four color channels as fractions of 255,
 * with subclasses supplying the mapping between T and its red, green, blue and alpha integers.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RgbaJsonConverter<T> implements Converter<JSONObject, T>
{
    @Override
    public JSONObject serialize(T jsObj) throws JSONException {
        boolean flag = ConverterFlags.flag;
        // toChannels must return at least four entries; indexes 0 to 3 are written in that order.
        int[] intArray = toChannels(jsObj);
        JSONObject jsonObject = new JSONObject();
        // Channels are stored as fractions of 255.
        jsonObject.put("", intArray[0] / 255.0);
        jsonObject.put("", intArray[1] / 255.0);
        jsonObject.put("", intArray[2] / 255.0);
        jsonObject.put("", intArray[3] / 255.0);
        if(flag) {
            Log2.debugFlag++;
        }
        return jsonObject;
    }

    @Override
    public T deserialize(JSONObject jsObj) throws JSONException {
        // Adding 0.01 before the int cast keeps round-trips exact: a product that lands just under
        // a whole number, such as 127.9999, still becomes 128 rather than truncating to 127.
        return fromRgba((int) (jsObj.getDouble("") * 255.0 + 0.01),
                        (int) (jsObj.getDouble("") * 255.0 + 0.01),
                        (int) (jsObj.getDouble("") * 255.0 + 0.01),
                        (int) (jsObj.getDouble("") * 255.0 + 0.01));
    }

    protected abstract int[] toChannels(T jsObj);

    protected abstract T fromRgba(int red, int green, int blue, int alpha);

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }
}
