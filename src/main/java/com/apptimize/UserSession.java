/*
 * Posted work that schedules a UserIdTask on the serialized dispatcher. The helper methods give
 * that task a core check, clearing and setting of the pending id, and a way to pass the id to the
 * core.
 */
package com.apptimize;

// Sets the customer's user id: on the running library, else kept until setup
final class UserSession implements Runnable {
    final String userId;

    UserSession(String userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new UserIdTask(this, userId));
    }

    boolean isEnabled() {
        return Apptimize.core != null;
    }

    void prepare() {
        Apptimize.pendingUserId = null;
    }

    void setUserId(String id) {
        // Needs a running core: call this only after isEnabled returns true, or it throws
        // NullPointerException.
        Apptimize.core.setUserId(id);
    }

    void setProperty(String key, String value) {
        Apptimize.pendingUserId = value;
    }
}
