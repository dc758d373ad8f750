/*
 * The handler is supplied after construction, through setHandler.
 */
package com.apptimize;

/**
 * A hook that hands its results to the manager through the handler it is given.
 */
public interface HookResponse {
    void setHandler(HookHandler handler);
}
