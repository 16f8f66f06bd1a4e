/*
 * Turns an id-tagged Cursor into a list; Callback receives one result.
 */
package com.obritor.obritor.sqlite;

import android.database.Cursor;

import java.util.List;

public interface IDBResult<T> {
    List<T> resultFromCursor(int id, Cursor cursor);

    interface Callback<T>{
        void onResultCallback(T data);
    }
}
