/*
 * SectionIndexer built from a list of strings instead of a Cursor, using the first character of
 * each string as its section. setItemsToIndex builds three things: a map from each letter to its
 * first position, the sorted array of letters, and the section of every position. The two lookups
 * use these; before indexing, or after clearing, they return 0 and getSections returns null.
 * Sections are assigned by walking the list once and advancing at most one section per item, so
 * the list must already be sorted the same way as String ordering.
 */
package ag.shape.groupvox.visual.components;

import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CursorLessAlphabetIndexer implements SectionIndexer{

    /**
     * Maps each first letter to the lowest position where it occurs.
     */
    private Map<String, Integer> mAlphaIndexer;
    private String[] mSections;
    /**
     * Section index for each item position, with the same length as the indexed list.
     */
    private int[] mSectionsIndexer;

    public CursorLessAlphabetIndexer() {
        clearItemsToIndex();
    }

    public void clearItemsToIndex() {
        mAlphaIndexer = null;
        mSectionsIndexer = null;
        mSections = null;
    }

    public void setItemsToIndex(List<String> items) {
        if (items == null || items.size() == 0) {
            clearItemsToIndex();
        } else {
            final int itemsCount = items.size();
            mAlphaIndexer = new HashMap<String, Integer>(itemsCount);
            // Iterate backwards so each letter maps to its first position
            for (int i = itemsCount - 1; i >= 0; i--) {
                final String element = items.get(i);
                // Null or empty items get no section of their own.
                if (element != null && element.length() >= 1) {
                    final String letter = extractFirstLetter(element);
                    mAlphaIndexer.put(letter, i);
                }
            }
            final Set<String> keys = mAlphaIndexer.keySet();
            final Iterator<String> it = keys.iterator();
            mSections = new String[keys.size()];
            for (int j = 0; it.hasNext(); j++) {
                String key = it.next();
                mSections[j] = key;
            }
            // Sorted with natural String order, which is case-sensitive, so "a" and "A" are
            // different sections.
            Arrays.sort(mSections);
            mSectionsIndexer = new int[itemsCount];
            int sectionIndx = 0;
            mSectionsIndexer[0] = sectionIndx;
            // Trace for ["Al","Bo","Bx","Cy"] with sections [A,B,C]: position 1 is B, which
            // differs from A, so it moves to 1; position 2 is B, which matches, so it stays 1;
            // position 3 is C, so it moves to 2. The result is [0,1,1,2].
            for (int i = 1; i < itemsCount; i++) {
                final String curLetter = extractFirstLetter(items.get(i));
                // Keeps the index inside the section array before it is read.
                if (sectionIndx >= mSections.length) {
                    sectionIndx = mSections.length - 1;
                }
                final String sectionLetter = mSections[sectionIndx];
                if (!StringUtils.equals(curLetter, sectionLetter)
                        && sectionIndx < mSections.length - 1) {
                    sectionIndx++;
                }
                mSectionsIndexer[i] = sectionIndx;
            }
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        int result = 0;
        if (mSections != null && mSectionsIndexer != null) {
            // Out-of-range positions are clamped: with 4 items, position 10 reads index 3 and -2
            // reads index 0.
            if (position < 0) {
                position = 0;
            }
            if (position > mSectionsIndexer.length - 1) {
                position = mSectionsIndexer.length - 1;
            }
            result = mSectionsIndexer[position];
        }
        return result;
    }

    @Override
    public int getPositionForSection(int section) {
        int result = 0;
        if (mSections != null && mAlphaIndexer != null){
            if (section < 0) {
                section = 0;
            }
            // Clamped the same way, so any section number maps to a real letter.
            if (section > mSections.length - 1) {
                section = mSections.length - 1;
            }

            final String letter = mSections[section];
            // Every entry in mSections came from this map's keys, so the lookup finds a value.
            result = mAlphaIndexer.get(letter);
        }
        return result;
    }

    @Override
    public Object[] getSections() {
        // Null until items have been indexed.
        return mSections;
    }

    private String extractFirstLetter(String element) {
        // Returns the empty string for null or empty input; it is used for items with no letter.
        return (element != null && element.length() >= 1)? element.substring(0, 1) : "";
    }
}
