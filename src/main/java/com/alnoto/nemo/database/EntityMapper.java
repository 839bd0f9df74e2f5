/*
 * Generic two-way contract that turns an entity into ContentValues for writing and rebuilds one
 * from a Cursor row.
 */
package com.alnoto.nemo.database;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class EntityMapper<T> {
    public abstract ContentValues toContentValues(T obj);
    public abstract T fromCursor(Cursor cursor);
}
