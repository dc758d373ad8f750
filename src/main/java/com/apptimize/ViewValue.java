package com.apptimize;

/**
 * A property value that stands for a resource of the view (a drawable, a state list), named by its key.
 */
interface ViewValue {
}
