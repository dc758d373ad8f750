/*
 * Names the two states a value can be in: active or inactive.
 */
package com.apptimize;

enum StateType {
    ACTIVE, INACTIVE
}
