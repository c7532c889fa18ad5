package com.obnelia.categorizer.AppDataObjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// The class in which we put the relevant data we need about installed apps, so it can be passed into Fragments
// and Activities that will be used in the app.
public class AppObject implements Parcelable {

    /**
     * Required for equality: equals() compares package name and activity name only.
     */
    private String mPackageName;
    /**
     * addCategory() and setCategories() never let this list grow past MAX_CAPACITY or keep
     * duplicates, but getCategories() hands out this same list, so callers editing it bypass both
     * rules.
     */
    private ArrayList<String> mAppCategories; // an object can have a maximum of MAX_CAPACITY categories at once.
    private CharSequence mLabel;
    private long mLastTimeUsed;
    private long mLastTimeUpdated;
    private long mTotalTimeInForeground;
    private long mInstallationTime;
    private int mAutoCategorizeDone; // 0 while the autocategorization hasn't been done.
    private int mAppIconResource;
    private CharSequence mActivityName;
    private String mNotes;
    // True if the app is ignored in usage stats.
    private boolean mIsIgnoredInUsageStats;
    /**
     * Pairs of (start, length) for query matches. They are not written to the Parcel, so an object
     * rebuilt from a Parcel starts with both lists empty.
     */
    private ArrayList<Pair<Integer,Integer>> mFoundInLabelByteFromBeginningAndLength; // holds info for the search result.
    private ArrayList<Pair<Integer,Integer>> mFoundInNotesByteFromBeginningAndLength; // holds info for the search result.

    /**
     * Upper bound shared by addCategory(), setCategories() and getCategoryNb().
     */
    public static final int MAX_CAPACITY = 4;
    public static final String INTERNAL_UNNAMED_DEFAULT_CATEGORY = "Unnamed";

    // no-args constructor
    public AppObject(){

        // The initial capacity of the ArrayLists will be MAX_CAPACITY.
        this.mAppCategories = new ArrayList<String>(MAX_CAPACITY);
        this.mAutoCategorizeDone = 0; // not done when we first created the object.
        this.mAppIconResource= 0;
        // Package name and label stay null here until their setters are called.
        this.mActivityName = INTERNAL_UNNAMED_DEFAULT_CATEGORY;
        this.mNotes = null;
        this.mIsIgnoredInUsageStats = false;
        this.mFoundInLabelByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();
        this.mFoundInNotesByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();

    }// end of no-args constructor


    // setter constructor
    public AppObject(String packageName,CharSequence label, long installationTime, long lastTimeUpdated, int appIconResource, CharSequence activityName) {

        // Notes stay null and the ignored flag stays false; last-used and foreground times start
        // at 0.
        this.mPackageName= packageName;
        // The initial capacity of the ArrayLists will be MAX_CAPACITY.
        this.mAppCategories = new ArrayList<String>(MAX_CAPACITY);
        this.mLabel = label;
        this.mInstallationTime = installationTime;
        this.mLastTimeUpdated = lastTimeUpdated;
        // The autocategorization procedure hasn't been done for this object yet
        this.mAutoCategorizeDone = 0;
        this.mAppIconResource = appIconResource;
        this.mActivityName = activityName;
        this.mFoundInLabelByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();
        this.mFoundInNotesByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();


    } // end of setter constructor


    // copy constructor
    public AppObject(AppObject anyAppObject){

        this.mPackageName= anyAppObject.getPackageName();
        // The initial capacity of the ArrayList will be MAX_CAPACITY.
        this.mAppCategories = new ArrayList<String>(MAX_CAPACITY);
        // The list is new, so editing the copy's categories leaves the source's list untouched.
        this.mAppCategories.addAll(anyAppObject.getCategories());

        this.mLabel = anyAppObject.getLabel();

        this.mLastTimeUsed = anyAppObject.getLastTimeUsed();

        this.mLastTimeUpdated= anyAppObject.getLastTimeUpdated();

        this.mTotalTimeInForeground = anyAppObject.getTotalTimeInForeground();
        this.mInstallationTime = anyAppObject.getInstallationTime();
        this.mAutoCategorizeDone = anyAppObject.getAutoCategorizeDone();
        this.mAppIconResource = anyAppObject.getAppIconResource();
        this.mActivityName = anyAppObject.getActivityName();
        this.mNotes = anyAppObject.getNotes();
        this.mIsIgnoredInUsageStats = anyAppObject.getIsIgnoredInUsageStats();
        this.mFoundInLabelByteFromBeginningAndLength= new ArrayList<Pair<Integer, Integer>>();
        // The lists are new, but the Pair elements are shared with the source, not cloned.
        this.mFoundInLabelByteFromBeginningAndLength.addAll(anyAppObject.getFoundInLabelByteFromBeginningAndLength());
        this.mFoundInNotesByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();
        this.mFoundInNotesByteFromBeginningAndLength.addAll(anyAppObject.getFoundInNotesByteFromBeginningAndLength());


    } // end of copy constructor


    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public CharSequence getLabel() {
        return mLabel;
    }

    public void setLabel(CharSequence mLabel) {
        this.mLabel = mLabel;
    }

    public CharSequence getActivityName() {
        return mActivityName;
    }

    public void setActivityName(CharSequence mActivityName) {
        this.mActivityName = mActivityName;
    }

    public long getLastTimeUsed() {
        return mLastTimeUsed;
    }

    public void setLastTimeUsed(long mLastTimeUsed) {
        this.mLastTimeUsed = mLastTimeUsed;
    }

    public long getLastTimeUpdated() {
        return mLastTimeUpdated;
    }

    public void setLastTimeUpdated(long mLastTimeUpdated) {
        this.mLastTimeUpdated = mLastTimeUpdated;
    }

    public int getAppIconResource() {
        return mAppIconResource;
    }

    public void setAppIconResource(int mAppIconResource) {
        this.mAppIconResource = mAppIconResource;
    }

    public long getTotalTimeInForeground() {
        return mTotalTimeInForeground;
    }

    public void setTotalTimeInForeground(long totalTimeInForeground) {
        this.mTotalTimeInForeground = totalTimeInForeground;
    }

    public long getInstallationTime() {
        return mInstallationTime;
    }

    public void setInstallationTime(long installationTime) {
        this.mInstallationTime = installationTime;
    }

    // returns the autocategorize info of the object
    public int getAutoCategorizeDone() {
        return mAutoCategorizeDone;
    }

    // Sets the autocategorize value of this object.
    public void setAutoCategorizeDone(int autoCategorizeDone) {
        this.mAutoCategorizeDone = autoCategorizeDone;
    }

    // returns the notes for this object
    public String getNotes() {
        return mNotes;
    }

    /*
    Sets the notes of this object.
    @param notes The notes to be set to the object.
    */
    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    // Returns true for apps ignored in usage stats.
    public boolean getIsIgnoredInUsageStats() {
        return mIsIgnoredInUsageStats;
    }

    // Set to true for apps ignored in usage stats.
    public void setIsIgnoredInUsageStats(boolean isIgnoredInUsageStats) {
        this.mIsIgnoredInUsageStats = isIgnoredInUsageStats;
    }

    /*
    Method that adds a new category to the category array list of this AppObject object.
    @param category String holding the new category name that will be added to category list of this AppObject.
    @return returns true if the category was added successfully, false otherwise.
    */
    public boolean addCategory(String category){

        // Capacity is checked before duplicates are removed. Adding a category that is already
        // present to a full list returns false. Below capacity it returns true but leaves the size
        // unchanged, e.g. ["A","B"] + "A" gives ["A","A"... no: ["A","B","A"], trimmed back to
        // ["A","B"].
        if(this.mAppCategories.size()<MAX_CAPACITY){

            this.mAppCategories.add(category);
            deleteCategoryDuplicate();
            return true;
        }
        else
            return false;

    } // end of addCategory method


    public ArrayList<String> getCategories(){

        // Returns the live list, not a copy.
        return this.mAppCategories;

    } // end of getCategories

    // Accepts a list of strings and sets the category filed of the object
    public void setCategories(List<String> newCategories) {

        // A list longer than MAX_CAPACITY is ignored and the current categories are kept, with no
        // signal to the caller. A null list throws on size().
        if(newCategories.size() >= 0 && newCategories.size() <= MAX_CAPACITY) {

            this.mAppCategories.clear();
            this.mAppCategories.addAll(newCategories);
        }

        // delete any duplication of categories.
        deleteCategoryDuplicate();

    } // end of setCategories


    /*
    Method to get a category of this object at position n of the AppCategories list.
    @param The position of the category we want to get.
    @return the category string we want , otherwise null
    */
    public String getCategoryNb(int wantedCategoryPosition){

        // Out-of-range or negative positions give null instead of throwing.
        if(wantedCategoryPosition >= 0 && wantedCategoryPosition<= MAX_CAPACITY && this.mAppCategories.size() > wantedCategoryPosition){
            return this.mAppCategories.get(wantedCategoryPosition);

        }
        else
            return null;

    } // end of getCategoryNb


    /*
    Method to check if there isn't any category added to this object.
    @return true if there are no categories in this object , otherwise false (so at least one category has been added)
    */
    public boolean isCategoryEmpty(){

        if(this.mAppCategories.isEmpty()){
            return true;
        }
        else
            return false;

    } // end of isCategoryEmpty

    /*
    Returns true if AppObject contain the given String category
    @param the string we want to search contained in AppObject.
    @return true if AppObject contain the given String category otherwise false.
    */
    public boolean containCategory(String category){

        boolean exists = false;

        for(int i = 0; i < this.mAppCategories.size(); i++){

            // The loop does not stop at the first match; the result is the same either way.
            if(this.mAppCategories.get(i).equals(category))
                exists = true;
        }


        return exists;

    }

    /*
    Delete any string category identical to the given
    @param the string we want to delete from the category array list.
    */
    public void removeCategory(String category) {

        // List.remove(Object) drops only the first match, so duplicates are cleared first to make
        // sure no copy of the category is left behind.
        deleteCategoryDuplicate();
        this.mAppCategories.remove(category);

    }

    // returns the mFoundInLabelByteFromBeginningAndLength member list
    public ArrayList<Pair<Integer, Integer>> getFoundInLabelByteFromBeginningAndLength(){

        // Returns the live list; changes made through it affect this object.
        return this.mFoundInLabelByteFromBeginningAndLength;

    }

    /*
    Add a new position of where the query search was found in the label.
    @param An element of the pair list (mFoundInLabelByteFromBeginningAndLength) that will be added to the pair list.
    */
    public void addInFoundInLabelByteFromBeginningAndLength(Pair<Integer,Integer> positionPair){

        this.mFoundInLabelByteFromBeginningAndLength.add(positionPair);

    }


    /*
    Replace the positions of where the query search was found in the label.
    @param The list that will replace the pair list.
    */
    public void setInFoundInLabelByteFromBeginningAndLength(ArrayList<Pair<Integer,Integer>> newList){

        this.mFoundInLabelByteFromBeginningAndLength.clear();
        this.mFoundInLabelByteFromBeginningAndLength.addAll(newList);
    }



    // returns the mFoundInNotesByteFromBeginningAndLength member list
    public ArrayList<Pair<Integer, Integer>> getFoundInNotesByteFromBeginningAndLength(){

        return this.mFoundInNotesByteFromBeginningAndLength;

    }

    /*
    Add a new position of where the query search was found in the notes.
    @param An element of the pair list (mFoundInNotesByteFromBeginningAndLength) that will be added to the pair list.
    */
    public void addInFoundInNotesByteFromBeginningAndLength(Pair<Integer,Integer> positionPair){

        this.mFoundInNotesByteFromBeginningAndLength.add(positionPair);

    }


    /*
    Replace the positions of where the query search was found in the notes.
    @param The list that will replace the pair list.
    */
    public void setInFoundInNotesByteFromBeginningAndLength(ArrayList<Pair<Integer,Integer>> newList){

        this.mFoundInNotesByteFromBeginningAndLength.clear();
        this.mFoundInNotesByteFromBeginningAndLength.addAll(newList);
    }


    /*
    Custom implementation of the equals method with the comparison based just on packageName and Activity name.
    @param The obj input
    @return boolean values true for equality and otherwise false.
    */
    @Override
    public boolean equals(Object obj) {

        if(obj == null)
            return false;

        AppObject newAppObj = (AppObject)obj;

        // Categories, label, times, notes and search positions play no part in equality.
        if(this.getPackageName().equals(newAppObj.getPackageName()) && this.getActivityName().equals(newAppObj.getActivityName()) )
        {
            return true;
        }
        else
            return false;

    } // end of equals

    // Built from the same two fields as equals, so equal objects share a hash bucket.
    @Override
    public int hashCode() {
        return Objects.hash(this.getPackageName(), this.getActivityName());
    }

    // Method that delete identical categories in the Arraylist
    private void deleteCategoryDuplicate() {

        // Keeps the first occurrence of each category and removes later copies, e.g.
        // ["A","B","A","A"] queues indices 2 and 3 and leaves ["A","B"].
        if(!this.mAppCategories.isEmpty())
        {
            List<Integer> indicesToRemove = new ArrayList<Integer>();
            int i = 0;

            while (i < this.mAppCategories.size() -1) {

                for (int j = i + 1; j < this.mAppCategories.size(); j++) {

                    // Index 3 in that example matches both i=0 and i=2. The contains check queues
                    // it only once, so no extra element gets removed.
                    if (this.mAppCategories.get(i).equals(this.mAppCategories.get(j)) && !indicesToRemove.contains(j)) {
                        indicesToRemove.add(j);
                    }
                }
                i++;
            }

            // remove from the highest index down so earlier removals don't shift the remaining ones
            Collections.sort(indicesToRemove, Collections.reverseOrder());
            // The (int) cast selects remove(int index). Passing the Integer would call
            // remove(Object) and look for an equal element instead.
            for (int j = 0; j < indicesToRemove.size(); j++)
                this.mAppCategories.remove((int) indicesToRemove.get(j));

        }


    } // end of deleteCategoryDuplicate



    // methods for Parcelable

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    // Method that write the objects's variables to the Parcel object instance
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in AppObject(Parcel) field for field.
        // Reordering or adding a field on only one side shifts every later value.
        dest.writeString(this.mPackageName);
        dest.writeList(this.mAppCategories);
        // Label and activity name travel as plain text, so any styling is dropped; null stays null.
        dest.writeString(Objects.toString(this.mLabel, null));
        dest.writeLong(this.mInstallationTime);
        dest.writeLong(this.mLastTimeUpdated);
        dest.writeInt(this.mAutoCategorizeDone);
        dest.writeInt(this.mAppIconResource);
        dest.writeString(Objects.toString(this.mActivityName, null));
        dest.writeLong(this.mLastTimeUsed);
        dest.writeLong(this.mTotalTimeInForeground);
        dest.writeString(this.mNotes);
        // The boolean travels as 1 or 0.
        dest.writeInt(this.mIsIgnoredInUsageStats?1:0);
    }

    /*
    Parcelable.Creator instance is needed as part of the Parcelable interface implementation.
    */
    public static final Parcelable.Creator<AppObject> CREATOR = new Parcelable.Creator<AppObject>() {

        @Override
        public AppObject createFromParcel(Parcel source) {
            return new AppObject(source);

        }

        @Override
        public AppObject[] newArray(int size) {
            // A negative size gives an empty array instead of a NegativeArraySizeException.
            return new AppObject[Math.max(size, 0)];
        }
    }; // end of Parcelable Creator


    // Constructor that takes a Parcel and gives a AppObject populated with it
    public AppObject(Parcel source) {

        // The lists are created before reading because readList() fills an existing list rather
        // than returning one.
        this.mAppCategories = new ArrayList<String>(MAX_CAPACITY);
        this.mFoundInLabelByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();
        this.mFoundInNotesByteFromBeginningAndLength = new ArrayList<Pair<Integer, Integer>>();
        this.mPackageName = source.readString();
        source.readList(this.mAppCategories, List.class.getClassLoader());
        this.mLabel = source.readString();
        this.mInstallationTime = source.readLong();
        this.mLastTimeUpdated = source.readLong();
        this.mAutoCategorizeDone = source.readInt();
        this.mAppIconResource = source.readInt();
        this.mActivityName = source.readString();
        this.mLastTimeUsed = source.readLong();
        this.mTotalTimeInForeground = source.readLong();
        this.mNotes = source.readString();
        // Any value other than 1 is read as false.
        this.mIsIgnoredInUsageStats = (source.readInt()==1);



    } // end of Parcelable implementation methods


}
