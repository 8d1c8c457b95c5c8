/*
 * Wraps a cursor and hides rows marked as deleted, without changing the underlying data.
 * positionsToIgnore holds the hidden rows' underlying positions in ascending order. Every
 * navigation call maps a visible position to an underlying one by stepping past those entries, and
 * getPosition and getCount map back.
 */
package org.elretia.kololibrary;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CursorWithDelete extends CursorWrapper {
    /**
     * Kept sorted and free of duplicates, because deleteItem inserts at the binary-search
     * insertion point; the binary searches in this class depend on that order.
     */
    private List<Integer> positionsToIgnore = new ArrayList<>();

    public CursorWithDelete(Cursor cursor) {
        super(cursor);
    }

    @Override
    public boolean moveToPosition(int position) {
        return super.moveToPosition(adjustPosition(position));
    }

    /**
     * The visible position: the wrapped position less the ignored positions before it. The other
     * navigation methods go through it and moveToPosition.
     */
    @Override
    public int getPosition() {
        int position = super.getPosition();
        int index = Collections.binarySearch(positionsToIgnore, position);
        // The insertion point counts the hidden rows before this underlying position. With [1, 3]
        // hidden, underlying 4 gives -3, so the point is 2 and the visible position is 2.
        return position - (index < 0 ? -index - 1 : index);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public boolean isFirst() {
        return getCount() != 0 && getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        return getCount() != 0 && getPosition() == getCount() - 1;
    }

    /**
     * Tracing [1, 3] hidden: visible 0 maps to 0, 1 maps to 2, and 2 starts at index 1, passes 3
     * and ends at 4. Each step adds one hidden row while the candidate reaches the next hidden
     * position.
     */
    public int adjustPosition(int position) {
        // Find the index to insert the current position at
        int index = Collections.binarySearch(positionsToIgnore, position);

        if (index < 0) {
            index = -index - 1;
        } else {
            index++;
        }

        int newPosition = position;
        int nextIgnoredPosition;
        // Skip over every ignored position at or before the resulting position
        do {
            newPosition = position + index;
            if (positionsToIgnore.size() == index) {
                nextIgnoredPosition = -1;
            } else {
                nextIgnoredPosition = positionsToIgnore.get(index);
            }
            index++;
        } while(nextIgnoredPosition >= 0 && newPosition >= nextIgnoredPosition);

        return newPosition;
    }

    @Override
    public int getCount() {
        // Hidden rows are subtracted, so they cannot be reached from moveToLast or position
        // checks.
        return super.getCount() - positionsToIgnore.size();
    }

    public void deleteItem(int position) {
        int itemPosition = adjustPosition(position);
        // Find the index to insert the new position at
        int index = Collections.binarySearch(positionsToIgnore, itemPosition);

        // itemPosition is never already hidden, so the search result is negative and -index - 1 is
        // the slot that keeps the list sorted.
        positionsToIgnore.add((-index - 1), itemPosition);
    }

    public void unDeleteItems(){
        // Clearing the list makes every underlying row visible again.
        positionsToIgnore.clear();
    }
}
