/*
 * Reads a named property of one View by finding a key through a ValueResolver. When the override
 * map holds that key, its value is used; otherwise the key reads the value from the view. If no
 * key is found, the result is Boolean false. A JSONException or ResolveException during the read
 * is logged at info level with the property name and view, and the result is then null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class ViewPropertyResolver implements ValueProvider {

    private static final String[] strings;

    private static final String TAG;

    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
        // The tag is the ValueProvider interface's simple name, not this class's.
        TAG = ValueProvider.class.getSimpleName();
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private View view;
    private ValueResolver resolver;
    private Map<ResolverKey<?, ?, ?>, Object> overrides;

    public ViewPropertyResolver(ValueResolver resolver, View view, Map<ResolverKey<?,?,?>,Object> overrides) {
        this.resolver = resolver;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object get(String propertyName) {
        ResolverKey resolverKey = this.resolver.find(this.view, propertyName);
        if (resolverKey == null) {
            // An unresolvable property answers false rather than null, so callers cannot tell it
            // apart from a property whose value really is false.
            return false;
        }
        Object propertyValue = null;

        try {
            // Presence is tested with containsKey rather than by the result of get, so an override
            // mapped to null still takes precedence over the view's value.
            if (overrides.containsKey(resolverKey)) {
                propertyValue = overrides.get(resolverKey);
            } else {
                propertyValue = resolverKey.read(this.view);
            }
        } catch (JSONException e) {
            Log2.infoAltTag(TAG, String.format(strings[1], propertyName, view), e);
        } catch (ResolveException e) {
            Log2.infoAltTag(TAG, String.format(strings[0], propertyName, view), e);
        }

        return propertyValue;
    }
}
