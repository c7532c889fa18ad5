/*
 * Constants shared by the provider, its database helper and callers. They give the authority and
 * base content URI, the path that the provider's URI matcher maps, the MIME types for the whole
 * table and for one row, and the column names of the app table.
 */
package com.obnelia.categorizer.Provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppDataContract
{
    public static final String CONTENT_AUTHORITY = "com.obnelia.categorizer.datas";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * This is the same text as TABLE_NAME, but one is the URI path and the other is the SQL table
     * name, so changing one does not change the other.
     */
    public static final String PATH_APP_DATA = "datas_table";

    public static final class AppEntry implements BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_APP_DATA).build();

        /**
         * The dir type is what the provider's getType returns for the whole-table URI, and the
         * item type is what it returns for a URI ending in a numeric id.
         */
        public static final String CONTENT_ITEMS_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_APP_DATA;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_APP_DATA;

        // The table name
        public static final String TABLE_NAME = "datas_table";
        public static final String SEARCH_TABLE_NAME = "search_datas_table";
        public static final String COLUMN_APP_PACKAGE = "app_package";
        public static final String COLUMN_APP_LABEL = "app_label";
        public static final String COLUMN_APP_INSTALLATION_TIME = "app_installation_time";
        public static final String COLUMN_APP_LAST_UPDATE_TIME = "app_last_update_time";
        public static final String COLUMN_AUTO_CATEGORIZE_DONE = "auto_categorize_done";
        public static final String COLUMN_APP_ICON_RESOURCE = "app_icon_resource";
        public static final String COLUMN_APP_ACTIVITY_NAME = "app_activity_name";
        public static final String COLUMN_APP_NOTES = "app_notes";
        public static final String COLUMN_IS_IGNORED_IN_USAGE_STATS = "ignore_in_usage_stats";
        public static final String COLUMN_CATEGORY_1 = "category_1";
        public static final String COLUMN_CATEGORY_2 = "category_2";
        public static final String COLUMN_CATEGORY_3 = "category_3";
        public static final String COLUMN_CATEGORY_4 = "category_4";

        public static Uri buildAppDataUri(Long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
