/*
 * Callback that receives an SQLiteDatabase to run work against.
 */
package com.obritor.obritor.sqlite;

import android.database.sqlite.SQLiteDatabase;

public interface DBRunnable {
    void onDBRunning( SQLiteDatabase db );
}
