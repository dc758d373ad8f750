/*
 * Task that reads one resolvable property from a view and stores the result in the owning
 * ViewBinder's hookValues, keyed by that property. Read failures of either checked kind are logged
 * under the binder's log tag with the property's description, and nothing is stored.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class ViewPropertyCollectTask implements Runnable {
    private static final String[] STRINGS = { decode(""), decode("") };

    final ViewBinder viewBinder;
    final ResolverKey property;
    final View view;

    ViewPropertyCollectTask(ViewBinder viewBinder, ResolverKey property, View view) {
        this.viewBinder = viewBinder;
        this.property = property;
        this.view = view;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            // The read finishes before put, so a failed read leaves any earlier value for this
            // property in hookValues.
            viewBinder.hookValues.put(property, property.read(view));
        } catch (JSONException e) {
            // Each failure type has its own message prefix, followed by the property's
            // description.
            Log2.warningAltTag(ViewBinder.logTag, STRINGS[1] + property.describe(), e);
        } catch (ResolveException e) {
            Log2.warningAltTag(ViewBinder.logTag, STRINGS[0] + property.describe(), e);
        }
    }
}
