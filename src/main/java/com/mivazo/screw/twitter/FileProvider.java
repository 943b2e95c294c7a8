/*
 * Extends the androidx FileProvider so that every query result also has a MediaStore DATA column.
 * The query rows are copied into a MatrixCursor whose column list has DATA appended when it was
 * missing.
 */
package com.mivazo.screw.twitter;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

public class FileProvider extends androidx.core.content.FileProvider {
    /**
     * Returns the array unchanged if DATA is already present; otherwise it returns a copy one
     * longer, so [name, size] becomes [name, size, _data].
     */
    private String[] columnNamesWithData(String[] columns) {
        for (String column : columns) {
            if (MediaStore.MediaColumns.DATA.equals(column)) {
                return columns;
            }
        }
        String[] columnsWithData = Arrays.copyOf(columns, columns.length + 1);
        columnsWithData[columns.length] = MediaStore.MediaColumns.DATA;
        return columnsWithData;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String[] columnNames = cursor.getColumnNames();
        String[] columnNamesWithData = columnNamesWithData(columnNames);
        MatrixCursor matrixCursor = new MatrixCursor(columnNamesWithData, cursor.getCount());

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder builder = matrixCursor.newRow();
            // Only the original columns are copied, so an appended DATA column stays null in every
            // row.
            for (int index = 0; index < columnNames.length; index++) {
                builder.add(cursor.getString(index));
            }
        }
        cursor.close();
        return matrixCursor;
    }
}
