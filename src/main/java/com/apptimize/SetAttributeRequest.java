package com.apptimize;

// Sets a user attribute
final class SetAttributeRequest implements Runnable {
    final String attributeName;
    final Object obj;

    SetAttributeRequest(String attributeName, Object obj) {
        this.attributeName = attributeName;
        this.obj = obj;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new AttributeLogTask(this));
    }
}
