/*
 * Declares what a client needs to talk to a bound service: binding, reporting events and stats
 * with a participant id, method name, checksum and arguments, handshake, disconnect, shutdown, a
 * lifecycle listener and the process id.
 */
package com.apptimize;

abstract class ServiceBridge
{
    ServiceBridge() {
    }

    abstract int getPid();

    abstract void bindService();

    abstract void reportEvent(String participantId, String methodName, long checksum, Object[] args);

    abstract void reportStat(String participantId, String methodName, long checksum, Object[] args);

    abstract void setListener(LifecycleListener listener);

    abstract void sendHandshake();

    abstract void sendDisconnect();

    abstract void shutdown();
}
