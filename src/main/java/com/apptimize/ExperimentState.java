package com.apptimize;

/**
 * States of the live channel (ExperimentState2): not yet connected, open, paused while another process holds
 * the channel, and lost (waiting for a check to reconnect).
 */
enum ExperimentState {
    PENDING, ACTIVE, PAUSED, EXPIRED
}
