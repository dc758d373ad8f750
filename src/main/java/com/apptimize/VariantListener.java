/*
 * One callback, given an assignment object and a boxed variant id.
 */
package com.apptimize;

interface VariantListener {
    void onAssigned(Object assignment, Integer variantId);
}
