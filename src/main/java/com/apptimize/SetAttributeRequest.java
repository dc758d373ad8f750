/*
 * Keeps an attribute's name and value. When run, it hands a log task built from itself to the
 * serialized dispatcher.
 */
package com.apptimize;

// Sets a user attribute
final class SetAttributeRequest implements Runnable {
    final String attributeName;
    final Object value;

    SetAttributeRequest(String attributeName, Object value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new AttributeLogTask(this));
    }
}
