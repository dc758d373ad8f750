package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Stores the current value in the given reference.
final class ReturnValueFetcher implements Runnable {
    final AtomicReference returnValue;

    ReturnValueFetcher(AtomicReference returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        returnValue.set(Apptimize.stateSyncer.getCurrentSnapshot());
    }
}
