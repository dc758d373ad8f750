package com.apptimize;

/**
 * Options of a component comparison; the default compares every property.
 */
public class ComparisonOptions {
}
