/*
 * Static factory that returns a new DefaultProduct as a RequestFactory on every call.
 */
package com.apptimize;

public class DefaultFactory {
    public static RequestFactory create() {
        return new DefaultProduct();
    }
}
