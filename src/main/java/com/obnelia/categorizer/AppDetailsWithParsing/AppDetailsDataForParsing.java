/*
 * Stores either one store category string or an array of them, chosen by which constructor or
 * setter the caller uses, and defines string constants naming the keys of an app details JSON
 * object. No method here reads or parses JSON itself; the constants only give callers one shared
 * spelling for each key.
 */
package com.obnelia.categorizer.AppDetailsWithParsing;

// Holds the store category data used when parsing app details.
public class AppDetailsDataForParsing {


    /**
     * Filled only by the two-string constructor or its setter, so it stays null on an object built
     * by the array constructor.
     */
    private String mStoreCategory;
    /**
     * Filled only by the array constructor or its setter, so it stays null on an object built by
     * the two-string constructor.
     */
    private String[] mStoreCategories;

    // no-args constructor
    public AppDetailsDataForParsing(){


    } // end of no-args constructor

    // setter constructor
    public AppDetailsDataForParsing(String category, String storeCategory) {

        // Only storeCategory is kept, so callers reading getStoreCategories on this object get
        // null.
        this.mStoreCategory = storeCategory;


    } // end of setter constructor

    // setter constructor
    public AppDetailsDataForParsing(String category, String[] storeCategories) {

        // The array reference is stored as given, so later changes the caller makes to that array
        // show up here.
        this.mStoreCategories = storeCategories;


    } // end of setter constructor

    public String getStoreCategory() {
        return mStoreCategory;
    }

    public void setStoreCategory(String mStoreCategory) {
        this.mStoreCategory = mStoreCategory;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object.
     */
    public String[] getStoreCategories() {
        return mStoreCategories;
    }

    public void setStoreCategories(String[] mStoreCategories) {
        this.mStoreCategories = mStoreCategories;
    }



    // -----Keys for parsing the app details JSON------

    public static final String icon_JSON = "icon";
    public static final String name_JSON = "name";
    public static final String description_JSON = "description";
    public static final String changelog_JSON ="changelog";
    public static final String shortDescription_JSON = "shortDescription";
    public static final String screenshots_JSON= "screenshots";
    public static final String category_JSON = "category";
    public static final String author_JSON = "author";
    public static final String storeCategory_JSON = "storeCategory";
    public static final String datePublishedIso_JSON = "datePublishedIso";
    public static final String datePublished_JSON = "datePublished";
    public static final String operatingSystems_JSON = "operatingSystems";
    public static final String supportUrl_JSON = "supportUrl";
    public static final String supportEmail_JSON = "supportEmail";
    public static final String physicalAddress_JSON = "physicalAddress";
    public static final String topDeveloper_JSON = "topDeveloper";
    public static final String editorsChoice_JSON = "editorsChoice";
    public static final String inAppBilling_JSON = "inAppBilling";
    public static final String adsSupported_JSON = "adsSupported";
    public static final String display_JSON = "display";
    public static final String contentRating_JSON = "contentRating";
    public static final String versionNumber_JSON = "versionNumber";
    public static final String versionName_JSON = "versionName";
    public static final String fileSize_JSON = "fileSize";
    public static final String price_JSON = "price";
    public static final String numDownloads_JSON = "numDownloads";


    public static final String value_JSON = "value";
    public static final String count_JSON = "count";

    /**
     * Keys five down to one are spelled as words, not digits, so lookups must use these exact
     * strings.
     */
    public static final String five_JSON = "five";
    public static final String four_JSON = "four";
    public static final String three_JSON = "three";
    public static final String two_JSON = "two";
    public static final String one_JSON = "one";


    /**
     * Unlike the other constants, this is a sentence rather than a key name.
     */
    public static final String notfound_JSON = "Sorry, I cannot find that!";



} // end of class
