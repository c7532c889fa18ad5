/*
 * Content provider that serves the FTS app table through URIs built from AppDataContract, with a
 * UriMatcher routing the whole-table path and the path ending in an id. Each operation opens the
 * database through AppDataDatabaseHelper, which creates or upgrades it on first open, and changes
 * notify the content resolver so cursors registered on the URI reload. Besides the standard
 * operations, call() takes method names to report whether an upgrade ran, report the schema
 * version, close or replace the helper, and return FTS match offsets for a search string. In
 * bulkInsert, update and delete, a failure to open the database is logged and returned as -1.
 */
package com.obnelia.categorizer.Provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class AppDataProvider extends ContentProvider
{
    private static final String TAG = "AppDataProvider";

    // Those are codes for uri matcher
    private static final int DATA = 100;
    private static final int DATAS = 101;

    /**
     * Built once in the static block below and shared by every instance.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Replaced by reCreateHelper; every database access goes through whichever helper is current.
     */
    private AppDataDatabaseHelper mOpenHelper;

    // Bundle keys
    public static final String DB_UPGRADED = "db_upgraded";
    public static final String DB_VERSION = "db_version";

    /**
     * datas_table alone maps to DATAS, and datas_table/ followed by digits maps to DATA. Anything
     * else, such as a non-numeric last segment, matches NO_MATCH (-1) and falls to the default
     * branches.
     */
    private static UriMatcher buildUriMatcher()
    {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = AppDataContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, AppDataContract.PATH_APP_DATA, DATAS);

        matcher.addURI(authority, AppDataContract.PATH_APP_DATA + "/#", DATA);

        return matcher;
    }

    static
    {
        sUriMatcher = buildUriMatcher();
    }

    @Override
    public boolean onCreate()
    {
        // Only builds the helper; the database file is not opened until the first get…Database
        // call, which is where the helper's onCreate or onUpgrade run.
        mOpenHelper = new AppDataDatabaseHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        final int match = sUriMatcher.match(uri);

        // A directory for the whole table, an item for a single row
        switch (match)
        {
            case DATAS:
                return AppDataContract.AppEntry.CONTENT_ITEMS_TYPE;
            case DATA:
                return AppDataContract.AppEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only the single-item URI is accepted and the whole-table URI throws. The id in the incoming
     * URI is not used: the row gets the id SQLite assigns, and the returned URI is built from that
     * new id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {

        // Called for one item, the content values hold a full row

        final SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();

        Uri returnUri = null;

        switch (sUriMatcher.match(uri)) {
            case DATA: // We are trying to enter an item in the datas table
            {
                final long _id = db.insert(AppDataContract.AppEntry.TABLE_NAME, null, values);

                // db.insert returns -1 on failure, so any result at or below zero is thrown as an
                // SQLException.
                if (_id > 0) {
                    returnUri = AppDataContract.AppEntry.buildAppDataUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies on the URI that was passed in, not on the returned one.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }

    /**
     * Inserts all values in one transaction on the whole-table URI and counts only rows that got a
     * positive id, so 10 values with 2 failed inserts return 8. Other URIs go to the base
     * implementation, which calls insert once per value.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        final SQLiteDatabase db;

        try {
            db = this.mOpenHelper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            Log.d(TAG, "getWritableDatabase: " + e.getLocalizedMessage());

            return -1;
        }

        int returnCount = 0;

        switch (sUriMatcher.match(uri))
        {
            case DATAS:

                db.beginTransaction();

                try {
                    // A failing insert returns -1 and is simply not counted; it does not stop the
                    // loop or the transaction.
                    for (ContentValues value : values) {
                        final long _id = db.insert(AppDataContract.AppEntry.TABLE_NAME, null, value);

                        if (_id > 0) {
                            ++returnCount;
                        }
                    }

                    // Add the call to set the transaction to be successful
                    db.setTransactionSuccessful();

                } finally {
                    // Ends the transaction even if an insert throws; if setTransactionSuccessful
                    // has not run, the whole batch is rolled back.
                    db.endTransaction();
                }

                // One notification per batch instead of one per row.
                getContext().getContentResolver().notifyChange(uri, null);

                return returnCount;

            default:
                return super.bulkInsert(uri, values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db;

        Cursor retCursor = null;

        switch (sUriMatcher.match(uri)) {
            // The caller's projection, selection and arguments pass straight through, so an FTS
            // search is made by putting a MATCH clause in selection.
            case DATAS: {

                try {
                    db = this.mOpenHelper.getReadableDatabase();

                    if (selection != null && selection.contains("MATCH"))
                    {
                        retCursor = db.query(
                                AppDataContract.AppEntry.TABLE_NAME,
                                projection,
                                selection,
                                selectionArgs,
                                null,
                                null,
                                sortOrder
                        );
                    }
                    else
                        {
                            retCursor = db.query(
                                    AppDataContract.AppEntry.TABLE_NAME,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    null,
                                    null,
                                    sortOrder);
                        }
                }
                catch (SQLiteException e)
                {
                    // The error is only logged and retCursor stays null, so the caller receives
                    // null instead of an exception.
                    Log.d(TAG, "getReadableDatabase error: " + e.getLocalizedMessage());
                }
                break;
            }

            case DATA: {
                // The id at the end of the content uri becomes the selection _id = 'the_id'

                String itemId = "_id = '" + ContentUris.parseId(uri) + "'"; // return the last element of the path

                // For a single row, the caller's projection, selection and arguments are not used.
                // Only _id is returned, filtered by the id parsed from the URI, so
                // …/datas_table/42 selects _id WHERE _id = '42'.
                String[] columnWeWant =
                        {
                                AppDataContract.AppEntry._ID
                        };


                try {
                    db = this.mOpenHelper.getReadableDatabase();

                    if (selection != null && selection.contains("MATCH"))
                    {
                        retCursor = db.query(
                                AppDataContract.AppEntry.TABLE_NAME,  // String table
                                columnWeWant, // String[] column
                                itemId, // String selection
                                null,   // String[] selectionArgs
                                null,   // String groupBy
                                null,   // String having
                                sortOrder  // String orderBy
                        );
                    }
                    else
                        {
                            retCursor = db.query(
                                    AppDataContract.AppEntry.TABLE_NAME,  // String table
                                    columnWeWant, // String[] column
                                    itemId, // String selection
                                    null,   // String[] selectionArgs
                                    null,   // String groupBy
                                    null,   // String having
                                    sortOrder  // String orderBy
                            );
                        }
                }
                catch (SQLiteException e)
                {
                    Log.d(TAG, "getReadableDatabase error: " + e.getLocalizedMessage());
                }

                break;
            }

            default:{
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        if (retCursor != null)
        {
            // Registering the URI lets the notifyChange calls in insert, update and delete tell
            // this cursor's observers to requery.
            retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return retCursor;
    }

    /**
     * Only the whole-table URI is accepted; selection picks the rows, and a null selection updates
     * every row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final SQLiteDatabase db;

        try {
            db = this.mOpenHelper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            Log.d(TAG, "getWritableDatabase: " + e.getLocalizedMessage());

            return -1;
        }

        int rowsUpdated;

        switch (sUriMatcher.match(uri)) {
            case DATAS:
                rowsUpdated = db.update(AppDataContract.AppEntry.TABLE_NAME, values,
                        selection, selectionArgs);

                // Notify only when rows were updated
                if (rowsUpdated != 0)
                {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return rowsUpdated;
    }

    /**
     * Only the whole-table URI is accepted; a null selection deletes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final SQLiteDatabase db;

        try {
            db = this.mOpenHelper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            Log.d(TAG, "getWritableDatabase: " + e.getLocalizedMessage());

            return -1;
        }

        int rowsDeleted;

        switch (sUriMatcher.match(uri)) {
            case DATAS:
                rowsDeleted = db.delete(AppDataContract.AppEntry.TABLE_NAME,
                        selection, selectionArgs);

                // Notifies when rows were removed, and also whenever selection is null, meaning
                // the whole table was cleared, even if it was already empty.
                if (selection == null || rowsDeleted != 0)
                {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return rowsDeleted;
    }

    /**
     * Reads the current helper's flag, which is false again after reCreateHelper until the new
     * helper runs an upgrade.
     */
    public boolean getDbHasBeenUpgraded()
    {
        return mOpenHelper.getDbHasBeenUpgraded();
    }

    /**
     * Reports the schema version compiled into the helper, not the version stored in the file.
     */
    public int getDBVersion()
    {
        return AppDataDatabaseHelper.DATABASE_VERSION;
    }

    public void closeDB()
    {
        // The same helper reopens the database on its next get…Database call.
        mOpenHelper.close();
    }

    /**
     * Closes the old helper and installs a new one, so the next open re-reads the file, runs
     * onCreate or onUpgrade if needed, and starts the upgrade flag at false.
     */
    public void reCreateHelper()
    {
        if (mOpenHelper != null)
        {
            mOpenHelper.close();
        }

        mOpenHelper = new AppDataDatabaseHelper(getContext());
    }

    /**
     * Runs a raw FTS query with the search bound as a parameter and collects offsets() for each
     * matching row, in cursor order, into a list stored under ContentProviderCache.SEARCH_OFFSETS.
     * offsets() gives, for each row, space-separated groups of four integers: column, term, byte
     * offset and byte size. No match gives an empty list.
     */
    public Bundle getMatchOffsets(String search)
    {
        // Return the FTS offsets of every row matching the search

        ArrayList<String> matchList = new ArrayList<>();
        SQLiteDatabase readableDatabase = mOpenHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(

                "SELECT " + "offsets(" + AppDataContract.AppEntry.TABLE_NAME + ")" +
                        " FROM " + AppDataContract.AppEntry.TABLE_NAME +
                        " WHERE " + AppDataContract.AppEntry.TABLE_NAME + " MATCH ?", new String[]{search});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                matchList.add(cursor.getString(0));

            } while (cursor.moveToNext());
        }

        // The cursor is closed whether or not any row was read.
        if (cursor != null)
            cursor.close();

        Bundle returnBundle = new Bundle();

        returnBundle.putStringArrayList(ContentProviderCache.SEARCH_OFFSETS, matchList);

        return returnBundle;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Dispatches on the method string; arg is used only by getMatchOffsets, and unknown names
        // return null.
        if (method.equals("getDbHasBeenUpgraded")) {
            Bundle returnBundle = new Bundle();

            // Opening the readable database triggers onUpgrade if needed
            try {
                mOpenHelper.getReadableDatabase();

                returnBundle.putBoolean(DB_UPGRADED, getDbHasBeenUpgraded());
            }
            catch (SQLiteException e)
            {
                // A failed open is reported as false instead of being thrown to the caller.
                returnBundle.putBoolean(DB_UPGRADED, false);

                Log.d(TAG, "getReadableDatabase error: " + e.getLocalizedMessage());
            }

            return returnBundle;

        } else if (method.equals("getDBVersion")) {
            final Bundle returnVersionBundle = new Bundle();

            returnVersionBundle.putInt(DB_VERSION, getDBVersion());

            return returnVersionBundle;

        }
        else if (method.equals("closeDB"))
        {
            // closeDB and reCreateHelper return an empty Bundle, since they report nothing back.
            final Bundle returnBundle = new Bundle();

            closeDB();

            return returnBundle;

        }
        else if (method.equals("reCreateHelper"))
        {
            final Bundle returnBundle = new Bundle();

            reCreateHelper();

            return returnBundle;

        }
        else if (method.equals("getMatchOffsets"))
        {
            return getMatchOffsets(arg);
        }

        else
        {
            return null;
        }
    }
}
