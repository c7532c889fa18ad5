/*
 * Holds category selection state and a FIFO queue of category names shared between threads. Every
 * accessor is synchronized on the instance, so each single get or set is atomic, but a get
 * followed by a set is not. The int fields start at -1 and the flags at false until a caller sets
 * them.
 */
package com.obnelia.categorizer.Utils;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class SynchronizedData {
    private boolean mbShowViewsAfterStartUp = false;
    private int mNewSelectedNameCategoryIndex = -1;
    private int mOldSelectedNameCategoryIndex = -1;
    private int mNbOfVoidElementsAtTheEnd = -1;
    private int mHeightFromTopToSelect = -1;

    /**
     * The raw Queue is backed by a LinkedList: add appends at the tail and remove takes the oldest
     * element.
     */
    private Queue mCategoryToFetchData = new LinkedList<String>();
    /**
     * This flag is stored apart from the queue, so callers set and read it themselves around their
     * fetch work.
     */
    private boolean mbAsyncTaskForFetchCategoryDataIsWorking = false;

    public synchronized int getOldSelectedNameCategoryIndex() {
        return mOldSelectedNameCategoryIndex;
    }

    public synchronized void setOldSelectedNameCategoryIndex(int value) {
        mOldSelectedNameCategoryIndex = value;
    }

    public synchronized int getNewSelectedNameCategoryIndex() {
        return mNewSelectedNameCategoryIndex;
    }

    public synchronized  void setNewSelectedNameCategoryIndex(int value) {
        mNewSelectedNameCategoryIndex = value;
    }

    public synchronized boolean getShowViewsAfterStartUp() { return mbShowViewsAfterStartUp; }

    public synchronized void setShowViewsAfterStartUp(boolean value) { mbShowViewsAfterStartUp = value; }

    public synchronized int getHeightFromTopToSelect() { return mHeightFromTopToSelect; }

    public synchronized void setHeightFromTopToSelect(int value) { mHeightFromTopToSelect = value; }

    public synchronized int getNbOfVoidElementsAtTheEnd() { return mNbOfVoidElementsAtTheEnd; }

    public synchronized void setNbOfVoidElementsAtTheEnd(int value) {
        mNbOfVoidElementsAtTheEnd = value;
    }

    public synchronized boolean isAsyncTaskForFetchCategoryDataIsWorking() {
        return mbAsyncTaskForFetchCategoryDataIsWorking; }

    public synchronized void setAsyncTaskForFetchCategoryDataIsWorking(boolean value) {
        mbAsyncTaskForFetchCategoryDataIsWorking = value;
    }

    /**
     * An empty queue prints a stack trace and returns null, so callers must handle null.
     */
    public synchronized String getFromQueueCategoryToFetchData() {
        String wantedCategory;
        try {
            wantedCategory = (String)mCategoryToFetchData.remove();
        }catch (NoSuchElementException e) {
            e.printStackTrace();
            wantedCategory = null;
        }
        return wantedCategory;
    }

    /**
     * If add throws IllegalStateException, the queue is emptied and the add is tried once more. A
     * second failure is only logged.
     */
    public synchronized void addToQueueCategoryToFetchData(String category) {
        try {
            mCategoryToFetchData.add(category);
        }catch (IllegalStateException e) {
            e.printStackTrace();
            try {
                while (true) {mCategoryToFetchData.remove();}
            } catch (NoSuchElementException e2) {
                e2.printStackTrace();
                try {
                    mCategoryToFetchData.add(category);
                } catch (IllegalStateException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
    /**
     * This removes elements until remove throws on the empty queue, so every call, even on an
     * already empty queue, prints that trace.
     */
    public synchronized void clearQueueCategoryToFetchData() {
        try {
            while (true) {mCategoryToFetchData.remove();}
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }
}
