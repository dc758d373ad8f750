/*
 * The four states that a LiveChannel's connection can be in.
 */
package com.apptimize;

/**
 * States of the live channel (LiveChannel): not yet connected, open, paused while another process holds
 * the channel, and lost (waiting for a check to reconnect).
 */
enum ChannelState {
    PENDING, ACTIVE, PAUSED, EXPIRED
}
