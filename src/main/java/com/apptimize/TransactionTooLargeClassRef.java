/*
 * Holds a static reference to Android's TransactionTooLargeException Class object.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class TransactionTooLargeClassRef {
    public static Class<TransactionTooLargeException> transactionTooLargeClass = TransactionTooLargeException.class;
}
