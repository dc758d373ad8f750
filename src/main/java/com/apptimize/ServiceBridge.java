package com.apptimize;

abstract class ServiceBridge
{
    ServiceBridge() {
    }

    abstract int getPid();

    abstract void bindService();

    abstract void reportEvent(String participantId, String experimentName, long elapsed, Object[] args);

    abstract void reportStat(String participantId, String experimentName, long elapsed, Object[] args);

    abstract void setListener(LifecycleListener listener);

    abstract void sendHandshake();

    abstract void sendDisconnect();

    abstract void shutdown();
}
