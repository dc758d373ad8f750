/*
 * An immutable pair of a variable and options, both set in the constructor and read as fields.
 */
package com.apptimize;

// A request for a dynamic variable's value, with the caller's options
final class VariableRequest {
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    VariableRequest(ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }
}
