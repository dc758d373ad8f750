/*
 * Holds a status code and body text, both fixed when constructed.
 */
package com.apptimize;

/**
 * A server's answer to a request: its status and body.
 */
class ResponseData {
    final int status;
    final String body;

    ResponseData(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
