/*
 * Reads and writes installed-app records through the content resolver at
 * AppDataContract.AppEntry.CONTENT_URI, turning each row into an AppObject and each AppObject back
 * into ContentValues with the same column set. All row reads go through getAppObject, which
 * expects the cursor already positioned by its caller. searchApps runs a full-text MATCH query and
 * then asks the provider, through call(), for match offsets that it turns into highlight ranges on
 * each result. The list-returning reads report no rows, a null cursor or an exception as null
 * rather than throwing. The data methods are synchronized on this instance, while clear, size and
 * the provider command methods are not.
 */
package com.obnelia.categorizer.Provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;

import com.obnelia.categorizer.AppDataObjects.AppObject;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderCache {

    /**
     * Bundle key under which searchApps reads the list of offset strings returned by
     * getMatchOffsets.
     */
    public static String SEARCH_OFFSETS = "Search offsets";
    /**
     * Every query, insert, update, delete and call goes through this context's content resolver.
     */
    private Context mContext;

    public ContentProviderCache(Context context) {
        mContext = context;
    }

    /**
     * Queries every row with no projection, selection or sort, so rows come back in the provider's
     * order. Returns null, not an empty list, when the table is empty, the cursor is null or
     * anything throws.
     */
    synchronized public List<AppObject> getAllValues() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    AppDataContract.AppEntry.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<AppObject> appObjects = new ArrayList<>();
                    do {
                        appObjects.add(getAppObject(cursor));
                    } while (cursor.moveToNext());
                    // The cursor is closed here before returning; the finally block closes it
                    // again and swallows any error from that second close.
                    cursor.close();
                    return appObjects;
                } else
                    cursor.close();
            }
        } catch (Exception e) {
            // The cursor may still be null if the query itself threw; the NullPointerException
            // from closing it is swallowed here.
            try {
                cursor.close();
            } catch (Exception e1) {
            }
            return null;
        } finally {
            // Runs on every exit path, including the early returns; it also swallows the
            // NullPointerException when the query returned no cursor.
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Maps the cursor's current row to a new AppObject without moving the cursor, so callers must
     * position it first.
     */
    private AppObject getAppObject(Cursor cursor) {
        AppObject appObject = new AppObject();
        appObject.setPackageName(cursor.getString(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_PACKAGE)));
        appObject.setLabel(cursor.getString(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_LABEL)));
        appObject.setActivityName(cursor.getString(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME)));
        appObject.setInstallationTime(cursor.getLong(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_INSTALLATION_TIME)));
        appObject.setLastTimeUpdated(cursor.getLong(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME)));
        appObject.setAutoCategorizeDone(cursor.getInt(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_AUTO_CATEGORIZE_DONE)));
        appObject.setAppIconResource(cursor.getInt(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE)));
        appObject.setNotes(cursor.getString(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_APP_NOTES)));

        // The four category columns are read in order 1 to 4, and null ones are skipped. A row
        // with only category 1 and category 3 set gives two addCategory calls, in that order.
        Integer columnIndex = cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_CATEGORY_1);
        if (cursor.getString(columnIndex) != null)
            appObject.addCategory(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_CATEGORY_2);
        if (cursor.getString(columnIndex) != null)
            appObject.addCategory(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_CATEGORY_3);
        if (cursor.getString(columnIndex) != null)
            appObject.addCategory(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_CATEGORY_4);
        if (cursor.getString(columnIndex) != null)
            appObject.addCategory(cursor.getString(columnIndex));

        // Only the stored value 1 maps to true; 0, or any other integer, gives false. This matches
        // the 1/0 encoding that putValues and updateValueIfExistInDB write.
        appObject.setIsIgnoredInUsageStats(cursor.getInt(cursor.getColumnIndex(AppDataContract.AppEntry.COLUMN_IS_IGNORED_IN_USAGE_STATS)) == 1);

        return appObject;
    }

    /**
     * Builds one ContentValues per app and sends them all in a single bulkInsert, returning the
     * count the provider reports. A null or empty list returns 0 without contacting the provider.
     */
    synchronized public int putValues(List<AppObject> appObjects) {
        if (appObjects != null && !appObjects.isEmpty()) {

            ContentValues[] values = new ContentValues[appObjects.size()];

            for (int i = 0; i < appObjects.size(); i++) {

                values[i] = new ContentValues();

                values[i].put(AppDataContract.AppEntry.COLUMN_APP_PACKAGE, appObjects.get(i).getPackageName());
                // The label and activity name are converted with toString before storing, so each
                // is saved as its string form.
                values[i].put(AppDataContract.AppEntry.COLUMN_APP_LABEL, appObjects.get(i).getLabel().toString());
                values[i].put(AppDataContract.AppEntry.COLUMN_APP_INSTALLATION_TIME, appObjects.get(i).getInstallationTime());
                values[i].put(AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME, appObjects.get(i).getLastTimeUpdated());
                values[i].put(AppDataContract.AppEntry.COLUMN_AUTO_CATEGORIZE_DONE, appObjects.get(i).getAutoCategorizeDone());
                values[i].put(AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE, appObjects.get(i).getAppIconResource());
                values[i].put(AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME, appObjects.get(i).getActivityName().toString());
                values[i].put(AppDataContract.AppEntry.COLUMN_APP_NOTES, appObjects.get(i).getNotes());
                // Category slots 0 to 3 map onto columns 1 to 4, the same order getAppObject reads
                // them back in.
                values[i].put(AppDataContract.AppEntry.COLUMN_CATEGORY_1, appObjects.get(i).getCategoryNb(0));
                values[i].put(AppDataContract.AppEntry.COLUMN_CATEGORY_2, appObjects.get(i).getCategoryNb(1));
                values[i].put(AppDataContract.AppEntry.COLUMN_CATEGORY_3, appObjects.get(i).getCategoryNb(2));
                values[i].put(AppDataContract.AppEntry.COLUMN_CATEGORY_4, appObjects.get(i).getCategoryNb(3));
                values[i].put(AppDataContract.AppEntry.COLUMN_IS_IGNORED_IN_USAGE_STATS, appObjects.get(i).getIsIgnoredInUsageStats() ? 1 : 0);

            }
            return mContext.getContentResolver().bulkInsert(AppDataContract.AppEntry.CONTENT_URI, values);
        }
        return 0;
    }

    /**
     * Starts at 1 and keeps the minimum of each per-app result, so it returns 1 only if every
     * update returned 1. For results 1, -1, 1 the answer is -1. An empty list returns 1.
     */
    synchronized public int updateValue(List<AppObject> appObjects) {
        int numberOfUpdatedRows = 1;
        for (AppObject appObject : appObjects)
            numberOfUpdatedRows = Math.min(numberOfUpdatedRows, updateValueIfExistInDB(appObject));
        return numberOfUpdatedRows;
    }

    /**
     * Identifies a row by its package and activity name together. The query only checks that a
     * cursor comes back: the update is then issued with every column, and 1 is returned whatever
     * row count update reports. It returns -1 when the cursor is null or an exception is thrown.
     */
    private int updateValueIfExistInDB(AppObject appObject) {

        // The literal column names here must match the provider's schema, because they are not
        // taken from AppDataContract.
        String selection = "app_package = ? AND app_activity_name = ?";
        String[] selectionArgs = {appObject.getPackageName(), (String) appObject.getActivityName()};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    AppDataContract.AppEntry.CONTENT_URI,   // The content URI of the app table
                    null,                   // The columns to return for each row
                    selection,              // Selection criteria
                    selectionArgs,          // Selection arguments
                    null);                  // The sort order for the returned rows

            if (cursor != null) {
                ContentValues values = new ContentValues();

                values.put(AppDataContract.AppEntry.COLUMN_APP_PACKAGE, appObject.getPackageName());
                values.put(AppDataContract.AppEntry.COLUMN_APP_LABEL, appObject.getLabel().toString());
                values.put(AppDataContract.AppEntry.COLUMN_APP_INSTALLATION_TIME, appObject.getInstallationTime());
                values.put(AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME, appObject.getLastTimeUpdated());
                values.put(AppDataContract.AppEntry.COLUMN_AUTO_CATEGORIZE_DONE, appObject.getAutoCategorizeDone());
                values.put(AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE, appObject.getAppIconResource());
                values.put(AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME, appObject.getActivityName().toString());
                values.put(AppDataContract.AppEntry.COLUMN_APP_NOTES, appObject.getNotes());
                values.put(AppDataContract.AppEntry.COLUMN_CATEGORY_1, appObject.getCategoryNb(0));
                values.put(AppDataContract.AppEntry.COLUMN_CATEGORY_2, appObject.getCategoryNb(1));
                values.put(AppDataContract.AppEntry.COLUMN_CATEGORY_3, appObject.getCategoryNb(2));
                values.put(AppDataContract.AppEntry.COLUMN_CATEGORY_4, appObject.getCategoryNb(3));
                values.put(AppDataContract.AppEntry.COLUMN_IS_IGNORED_IN_USAGE_STATS, appObject.getIsIgnoredInUsageStats() ? 1 : 0);

                mContext.getContentResolver().update(
                        AppDataContract.AppEntry.CONTENT_URI,
                        values,
                        selection,
                        selectionArgs
                );
                return 1;
            }
        } catch (Exception e) {
            try {
                cursor.close();
            } catch (Exception e1) {

            }
            return -1;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
        return -1;
    }

    /**
     * Binds the same name to all four placeholders, so an app matches when the category sits in
     * any of its four slots. Like getAllValues, it returns null when nothing matches.
     */
    synchronized public List<AppObject> getAppsInCategory(String categoryName) {

        String selection = "category_1 = ? OR category_2 = ? OR category_3 = ? OR category_4 = ?";


        String[] selectionArgs = {categoryName, categoryName, categoryName, categoryName};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    AppDataContract.AppEntry.CONTENT_URI,   // The content URI of the app table
                    null,                   // The columns to return for each row
                    selection,
                    selectionArgs,
                    null);                  // The sort order for the returned rows

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<AppObject> appObjects = new ArrayList<>();
                    do {
                        appObjects.add(getAppObject(cursor));
                    } while (cursor.moveToNext());
                    cursor.close();
                    return appObjects;
                } else
                    cursor.close();
            }
        } catch (Exception e) {
            try {
                cursor.close();
            } catch (Exception e1) {

            }
            return null;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Returns null when neither field is selected, when nothing matches, or on any error.
     */
    synchronized public List<AppObject> searchApps(String searchText, boolean searchInLabel, boolean searchInNotes) {

        if (!searchInLabel && !searchInNotes)
            return null;

        String matchString;
        // Builds a full-text query where the trailing * makes each term a prefix match. For
        // searchText "cal" with both flags set, it gives "<label column>:cal* OR <notes
        // column>:cal*".
        if (searchInLabel && searchInNotes) {
            matchString = String.format("%s:%s* OR %s:%s*", AppDataContract.AppEntry.COLUMN_APP_LABEL, searchText,
                    AppDataContract.AppEntry.COLUMN_APP_NOTES, searchText);
        } else if (searchInLabel) {
            matchString = String.format("%s:%s*", AppDataContract.AppEntry.COLUMN_APP_LABEL, searchText);
        } else {
            matchString = String.format("%s:%s*", AppDataContract.AppEntry.COLUMN_APP_NOTES, searchText);
        }

        // The MATCH runs against the full-text table named here, with the whole query bound as one
        // argument.
        String selection = "datas_table MATCH ?";
        String[] selectionArgs = {matchString};

        Cursor cursor = null;
        List<AppObject> appObjects = new ArrayList<>();
        try {
            cursor = mContext.getContentResolver().query(
                    AppDataContract.AppEntry.CONTENT_URI,   // The content URI of the app table
                    null,                   // The columns to return for each row
                    selection,
                    selectionArgs,
                    null);                  // The sort order for the returned rows
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The same match string is sent to the provider, which returns one offsets
                    // string per result row, in the same order as the cursor.
                    Bundle bundle = getMatchOffsets(matchString);
                    ArrayList<String> offsets = bundle.getStringArrayList(SEARCH_OFFSETS);

                    // Offsets are paired with rows only by position, so if the counts differ no
                    // results are built and the method returns null.
                    if (offsets.size() == cursor.getCount()) {
                        for (int i = 0; i < offsets.size(); i++) {

                            AppObject appObject = getAppObject(cursor);

                            // Each entry is space-separated integers in groups of four, following
                            // SQLite's FTS offsets() layout: column, term, byte offset, byte
                            // length. Only the column, offset and length are read. For example, "2
                            // 0 0 3 8 0 10 3" adds a label range (0, 3) and a notes range (10, 3).
                            // A trailing partial group is dropped by the integer division.
                            String[] coordinates = offsets.get(i).split(" ");

                            for (int j = 0; j < coordinates.length / 4; j++) {

                                if (Integer.parseInt(coordinates[4 * j]) == 2) {//column 2 (app label)
                                    appObject.addInFoundInLabelByteFromBeginningAndLength(new Pair<>(Integer.parseInt(coordinates[4 * j + 2]), Integer.parseInt(coordinates[4 * j + 3])));
                                } else if (Integer.parseInt(coordinates[4 * j]) == 8) {//column 8 (app notes)
                                    appObject.addInFoundInNotesByteFromBeginningAndLength(new Pair<>(Integer.parseInt(coordinates[4 * j + 2]), Integer.parseInt(coordinates[4 * j + 3])));
                                }
                            }

                            appObjects.add(appObject);
                            // Advances the cursor so the next loop pass reads the row that matches
                            // offsets entry i + 1.
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
            }
            // An empty result is reported as null, matching the other search methods.
            if (appObjects.isEmpty())
                return null;
            else
                return appObjects;
        } catch (Exception e) {
            // A malformed offsets string makes parseInt throw, and that also ends here, returning
            // null.
            try {
                cursor.close();
            } catch (Exception e1) {

            }
            return null;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Deletes every row, since no selection is given, and returns the provider's delete count. It
     * has no catch block, so provider exceptions reach the caller.
     */
    public int clear() {
        return mContext.getContentResolver().delete(AppDataContract.AppEntry.CONTENT_URI, null, null);
    }

    /**
     * Counts rows by querying the whole table. It returns 0 for a null cursor or any exception,
     * and the finally block closes the cursor after getCount is read.
     */
    public int size() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    AppDataContract.AppEntry.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null)
                return cursor.getCount();
            else
                return 0;
        } catch (Exception e) {
            try {
                cursor.close();
            } catch (Exception e1) {
            }
            return 0;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Asks the provider through call() and reads the "db_upgraded" flag, which defaults to false
     * when that key is absent.
     */
    public boolean DBHasBeenUpgraded() {
        Bundle bundle = mContext.getContentResolver().call(
                AppDataContract.AppEntry.CONTENT_URI, "getDbHasBeenUpgraded",
                null,
                null);

        return bundle.getBoolean("db_upgraded", false);
    }

    /**
     * Reads "db_version" from the provider's reply, which defaults to 1 when that key is absent.
     */
    public int getDBVersions() {
        Bundle bundle = mContext.getContentResolver().call(
                AppDataContract.AppEntry.CONTENT_URI, "getDBVersion",
                null,
                null);

        return bundle.getInt("db_version", 1);
    }

    /**
     * Sends the "closeDB" command with no argument or extras and ignores the reply.
     */
    public void closeDB() {
        mContext.getContentResolver().call(
                AppDataContract.AppEntry.CONTENT_URI, "closeDB",
                null,
                null);
    }

    /**
     * Sends the "reCreateHelper" command the same way, also ignoring the reply.
     */
    public void reCreateHelper() {
        mContext.getContentResolver().call(
                AppDataContract.AppEntry.CONTENT_URI, "reCreateHelper",
                null,
                null);
    }

    /**
     * Passes the FTS match string as the call argument, and searchApps reads the offsets list
     * under SEARCH_OFFSETS from the returned Bundle.
     */
    private Bundle getMatchOffsets(String matchString) {
        return mContext.getContentResolver().call(
                AppDataContract.AppEntry.CONTENT_URI, "getMatchOffsets",
                matchString,
                null);

    }
}
