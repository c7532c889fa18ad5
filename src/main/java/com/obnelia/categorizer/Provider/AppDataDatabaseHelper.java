/*
 * Creates and migrates the SQLite database behind the app-data provider. Its table is an FTS4
 * virtual table, so the provider can run MATCH queries and offsets() against it. onUpgrade steps
 * through the older versions by falling through its switch and then sets a synchronized flag that
 * the provider reads back to tell callers the schema changed. The flag belongs to each helper
 * instance and starts false, so a new helper reports false until its own onUpgrade runs.
 */
package com.obnelia.categorizer.Provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnelia.categorizer.Utils.Utils;

public class AppDataDatabaseHelper extends SQLiteOpenHelper
{
    // Below are relative to datas database
    public static final int DATABASE_VERSION = 5;
    /**
     * Default written into the icon column when upgrading from version 1.
     */
    public static final int ICON_RESOURCE_DEFAULT_VALUE = -1;
    public static final String DATABASE_NAME = "app_data.db";
    /**
     * Read and written only through the synchronized accessors below, and set to true only at the
     * end of onUpgrade.
     */
    private boolean mbDbHasBeenUpgraded;

    public AppDataDatabaseHelper( Context context )
    {
        // The file path is the plain concatenation of the directory string and the file name, with
        // no separator added here.
        super( context, Utils.getDatabasePath( context ) + DATABASE_NAME, null, DATABASE_VERSION );
        setDbHasBeenUpgraded( false );
    }

    // This is called when the database does not exist yet
    @Override
    public void onCreate( SQLiteDatabase sqLiteDatabase )
    {
        // The virtual table is what lets the provider use MATCH and offsets(); the tokenize option
        // selects SQLite's unicode61 tokenizer for splitting text into searchable terms.
        final String SQL_CREATE_DATAS_TABLE = "CREATE VIRTUAL TABLE " + AppDataContract.AppEntry.TABLE_NAME + " USING fts4 (" +

                // The table columns and their data format
                // The _ID column is an INTEGER PRIMARY KEY, equivalent to rowid in SQLite
                AppDataContract.AppEntry._ID + " INTEGER PRIMARY KEY, " +
                AppDataContract.AppEntry.COLUMN_APP_PACKAGE + " TEXT NOT NULL, " +
                AppDataContract.AppEntry.COLUMN_APP_LABEL + " TEXT NOT NULL, " +
                AppDataContract.AppEntry.COLUMN_APP_INSTALLATION_TIME + " TEXT NOT NULL, " +
                AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME  + " TEXT NOT NULL, " +
                AppDataContract.AppEntry.COLUMN_AUTO_CATEGORIZE_DONE + " INTEGER NOT NULL, " +
                AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE + " INTEGER, " +
                AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME + " TEXT, " +
                AppDataContract.AppEntry.COLUMN_APP_NOTES + " TEXT, " +
                AppDataContract.AppEntry.COLUMN_CATEGORY_1 + " TEXT, " +
                AppDataContract.AppEntry.COLUMN_CATEGORY_2 + " TEXT, " +
                AppDataContract.AppEntry.COLUMN_CATEGORY_3 + " TEXT, " +
                AppDataContract.AppEntry.COLUMN_CATEGORY_4 + " TEXT, " +
                AppDataContract.AppEntry.COLUMN_IS_IGNORED_IN_USAGE_STATS + " INTEGER DEFAULT 0, " +
                ", tokenize=unicode61  " +

                ");";

        // Runs both on a fresh install and from onUpgrade after the old table is dropped, so this
        // schema is also the target of every migration.
        sqLiteDatabase.execSQL(SQL_CREATE_DATAS_TABLE);

    }

    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call this on the next open, with the stored
     * version as oldVersion. The cases have no break, so an old version runs every later step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        // Marks the database as upgraded, so the provider's getDbHasBeenUpgraded reports true

        switch (oldVersion)
        {
            // Example: from version 1 this adds three columns, then the notes column, then
            // rebuilds the table and sets the flag, while oldVersion 2 skips these three ALTERs
            // and starts at the notes column.
            case 1:
                sqLiteDatabase.execSQL("ALTER TABLE " + AppDataContract.AppEntry.TABLE_NAME + " ADD COLUMN " +
                        AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE + " INTEGER DEFAULT " + ICON_RESOURCE_DEFAULT_VALUE);
                sqLiteDatabase.execSQL("ALTER TABLE " + AppDataContract.AppEntry.TABLE_NAME + " ADD COLUMN " +
                        AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME + " INTEGER DEFAULT 0");
                sqLiteDatabase.execSQL("ALTER TABLE " + AppDataContract.AppEntry.TABLE_NAME + " ADD COLUMN " +
                        AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME + " TEXT DEFAULT Unnamed");

            case 2:

                // Concatenating null yields the text DEFAULT null, so the column defaults to SQL
                // NULL.
                sqLiteDatabase.execSQL("ALTER TABLE " + AppDataContract.AppEntry.TABLE_NAME + " ADD COLUMN " +
                        AppDataContract.AppEntry.COLUMN_APP_NOTES + " TEXT DEFAULT " + null);

            case 3:
            // From version 3 or 4 the upgrade goes straight to the rebuild.
            case 4:

                final String TABLE_BUFFER_COPY = "buffer_copy";

                // setTransactionSuccessful before endTransaction commits the copy, drop, create
                // and reinsert together.
                sqLiteDatabase.beginTransaction();

                // Copying into a plain table keeps the rows while the virtual table is dropped and
                // rebuilt by onCreate.
                String sqlCopy = "CREATE TABLE " + TABLE_BUFFER_COPY + " AS SELECT * FROM " + AppDataContract.AppEntry.TABLE_NAME;

                sqLiteDatabase.execSQL(sqlCopy);

                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AppDataContract.AppEntry.TABLE_NAME);

                onCreate(sqLiteDatabase); // create App table

                // Twelve columns are carried over; _id and ignore_in_usage_stats are not in the
                // list, so their old values are not copied.
                String sqlInsert= "INSERT INTO " + AppDataContract.AppEntry.TABLE_NAME
                                +
                " (" + AppDataContract.AppEntry.COLUMN_APP_PACKAGE
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_LABEL
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_INSTALLATION_TIME
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME
                                + ", " + AppDataContract.AppEntry.COLUMN_AUTO_CATEGORIZE_DONE
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_NOTES
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_1
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_2
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_3
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_4
                                + " ) "
                +
                " SELECT " + AppDataContract.AppEntry.COLUMN_APP_PACKAGE
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_LABEL
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_INSTALLATION_TIME
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_LAST_UPDATE_TIME
                                + ", " + AppDataContract.AppEntry.COLUMN_AUTO_CATEGORIZE_DONE
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_ICON_RESOURCE
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_ACTIVITY_NAME
                                + ", " + AppDataContract.AppEntry.COLUMN_APP_NOTES
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_1
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_2
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_3
                                + ", " + AppDataContract.AppEntry.COLUMN_CATEGORY_4
                                + " "
                + " FROM " + TABLE_BUFFER_COPY;

                sqLiteDatabase.execSQL(sqlInsert);

                final String SQL_DELETE_BACKUP_TABLE = "DROP TABLE IF EXISTS " + TABLE_BUFFER_COPY;

                // Removes the temporary copy once its rows are back in the rebuilt table.
                sqLiteDatabase.execSQL(SQL_DELETE_BACKUP_TABLE);

                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();

            // Reached by fall-through from every case above, and directly for any other
            // oldVersion.
            default:

                setDbHasBeenUpgraded(true);

            break;
        }

    }

    /**
     * No connection settings are applied here, so the SQLiteOpenHelper defaults stand.
     */
    @Override
    public void onConfigure(SQLiteDatabase sqLiteDatabase)
    {

    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase)
    {

    }


    /**
     * Synchronized because onUpgrade runs on whichever thread first opens the database, while the
     * provider can read the flag from another thread.
     */
    synchronized void setDbHasBeenUpgraded(boolean value)
    {
        mbDbHasBeenUpgraded = value;
    }

    synchronized boolean getDbHasBeenUpgraded()
    {
        return mbDbHasBeenUpgraded;
    }
}
