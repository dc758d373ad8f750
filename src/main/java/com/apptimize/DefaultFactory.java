package com.apptimize;

public class DefaultFactory {
    public static Product create() {
        return new DefaultProduct();
    }
}
