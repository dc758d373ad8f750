/*
 * Callback told when named values under a key change or the key is removed.
 */
package com.apptimize;

import java.util.Set;

interface ChangeListener
{
    void onValuesChanged(String key, Set<String> changedNames);

    void onValueRemoved(String key);
}
