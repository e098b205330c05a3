/*
 * Queries the shared image store and can reduce the rows to one per value of a chosen column.
 */
package com.obrara.mhm.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.obrara.mhm.log.SmartLog;

import java.util.HashSet;

public class ContentResolverUtil {
    private static final String TAG = ContentResolverUtil.class.getSimpleName();

    /**
     * Queries the device's images. With a groupBy column, only the first row of each value of that
     * column is kept. Returns null when the query fails.
     */
    public static Cursor getImageCursor(Context context, String[] projection, String selection, String groupBy, String sortOrder) {
        Cursor cursor;
        try {
            // Selection arguments are always null, so any values must be written into the
            // selection itself.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
        } catch (Exception e) {
            SmartLog.e(TAG, "getImageCursor", e);
            return null;
        }

        // Without grouping, the store's cursor is returned as it is, and the caller must close it.
        if (cursor == null || groupBy == null) {
            return cursor;
        }

        try {
            // Copies the first row for each new group value into an in-memory cursor, with every
            // column read as a string; for group values 5, 5, 7 it keeps rows one and three.
            MatrixCursor grouped = new MatrixCursor(cursor.getColumnNames());
            HashSet<String> seen = new HashSet<String>();
            int groupIndex = cursor.getColumnIndex(groupBy);
            while (cursor.moveToNext()) {
                if (seen.add(cursor.getString(groupIndex))) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = cursor.getString(i);
                    }
                    grouped.addRow(row);
                }
            }
            return grouped;
        } finally {
            // The source cursor is always closed here; the caller gets only the copy.
            cursor.close();
        }
    }
}
