/*
 * Orders a list of project hashes in a folder by title, page count, size, creation time or last
 * modification, using comparators that look each value up through Document for the given activity
 * and folder. Each sortBy method first asks isSortBy whether the list already runs in its
 * comparator's order. If it does, the list is sorted by the reversed comparator, otherwise by the
 * forward one, so repeated calls toggle between the two orders. The list is sorted in place and
 * then passed to Folder.saveSortOrder. The comparators are inner classes, so they are created from
 * a SortUtils instance.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortUtils {

    /**
     * Holds the activity and folder that every subclass passes to its Document lookups. It
     * implements raw Comparator, so compare receives Objects that must be String hashes, otherwise
     * the cast throws ClassCastException.
     */
    private abstract class MyComparator implements Comparator {
        protected Activity activity;
        protected String folder;

        public MyComparator(Activity activity, String folder) {
            this.activity = activity;
            this.folder = folder;
        }
    }

    public class NameComparator extends MyComparator {

        public NameComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The cast selects the String overload, which subclasses override, so the lookup that
            // runs is the one of the runtime class.
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            String name1 = Document.getProjectTitle(activity, folder,
                    hash1);
            String   name2 = Document.getProjectTitle(activity, folder,
                    hash2);
            // Ascending by title, ignoring case; e.g. "apple" sorts before "Banana". Each
            // comparison fetches both titles again through Document.
            return name1.compareToIgnoreCase(name2);
        }
    }
    public class NumPagesComparator extends MyComparator {

        public NumPagesComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            int nbpage1 = Document.getNumPages(activity, folder,
                    hash1);
            int nbpage2 = Document.getNumPages(activity, folder,
                    hash2);

            // Ascending page count, returned as -1, 0 or 1; e.g. 3 pages against 5 gives -1.
            return (nbpage1 > nbpage2 ? 1 : (nbpage1 < nbpage2 ? -1 : 0));
        }

    }

    // most recently modified first
    public class ModifComparator extends MyComparator {

        public ModifComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            Date modif1 = Document.getLastModification(activity, folder, hash1);
            Date modif2 = Document.getLastModification(activity, folder, hash2);

            // A larger time compares as smaller, so later modifications come first; e.g. times
            // 2000 and 1000 give -1.
            return (modif1.getTime() < modif2.getTime() ? 1
                    : (modif1.getTime() > modif2.getTime() ? -1 : 0));
        }
    }

    public class ReversModifComparator extends ModifComparator {

        public ReversModifComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            // Negates the parent result, flipping the order to oldest modification first.
            return -super.compare(hash1, hash2);
        }
    }

    public class ReversNameComparator extends NameComparator {

        public ReversNameComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            // Negates the title comparison, giving descending case-insensitive title order.
            return -super.compare(hash1, hash2);
        }
    }

    // most recently created first
    public class CreateComparator extends MyComparator {

        public CreateComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        /**
         * Same direction as ModifComparator: a later creation time sorts first; e.g. 2000 against
         * 1000 gives -1.
         */
        public int compare(String hash1, String hash2) {
            long create1 = Document.getCreationTime(activity, folder, hash1);
            long create2 = Document.getCreationTime(activity, folder, hash2);

            // taking care of numerical overflow
            return (create1 < create2) ? 1 : (create1 > create2) ? -1 : 0;
        }

    }

    public class ReversCreateComparator extends CreateComparator {
        public ReversCreateComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            return -super.compare(hash1, hash2);
        }

    }

    public class SizeComparator extends MyComparator {

        public SizeComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            long size1 = Document.getSize(activity, folder, hash1);
            long size2 = Document.getSize(activity, folder, hash2);
            // Ascending size, compared rather than subtracted so the long difference never has to
            // fit an int.
            return (size1 > size2 ? 1 : (size1 < size2 ? -1 : 0));
        }

    }

    public class ReversSizeComparator extends SizeComparator {

        public ReversSizeComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            return -super.compare(hash1, hash2);
        }

    }

    public class ReversNumPagesComparator extends NumPagesComparator {

        public ReversNumPagesComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((String) o1, (String) o2);
        }

        public int compare(String hash1, String hash2) {
            // Negates the page comparison, giving most pages first.
            return -super.compare(hash1, hash2);
        }

    }

    // Returns 0 if neighbours compare both ways, otherwise the sign of
    // their comparisons (1 if all of them are equal).
    private int isSortBy(ArrayList<String> list, MyComparator comparator) {
        int size = list.size();
        // Empty or single-element lists count as ordered like all-tied lists, so the sortBy
        // methods apply the forward comparator to them.
        if (size < 2)
            return 1;

        // 100 is a sentinel meaning no non-zero comparison has been seen yet. Ties are skipped, so
        // equal neighbours neither set nor break the direction.
        int prev = 100;
        for (int i = 0; i < size - 1; i++) {
            // signum folds any magnitude, such as the character difference from
            // compareToIgnoreCase, into -1, 0 or 1.
            int curr = Integer.signum(comparator.compare(list.get(i), list.get(i + 1)));
            if (curr != 0) {
                // A change of direction between non-tied neighbours means the list is unordered;
                // e.g. titles b, a, c give 1 then -1 and return 0.
                if ((curr == 1) && (prev == -1))
                    return 0;
                else if ((curr == -1) && (prev == 1))
                    return 0;
                prev = curr;
            }
        }

        // After only ties or a single direction, -1 means each pair is in comparator order and 1
        // means each pair is in reverse order.
        return (prev == 100) ? 1 : prev;
    }

    /**
     * Exposes the direction check for modification order to other callers, with the sign meanings
     * of isSortBy.
     */
    int isSortByModif(Activity activity, String folder, ArrayList<String> hashs) {
        return isSortBy(hashs, new ModifComparator(activity, folder));
    }

    void sortByModif(Activity activity, String folder,
                     ArrayList<String> hashs) {
        ModifComparator comparatorM = new ModifComparator(activity, folder);
        int result = isSortBy(hashs, comparatorM);
        // Result 0 (mixed) or 1 (reversed or all tied) leads to a forward sort. Result -1, where
        // the list is already in comparator order, leads to the reversed sort.
        if ((result == 0) || (result == 1))
            Collections.sort(hashs, comparatorM);
        else {
            ReversModifComparator comparatorRM = new ReversModifComparator
                    (activity, folder);
            Collections.sort(hashs, comparatorRM);
        }
        // Runs after either branch, so the new order is stored for the folder.
        Folder.saveSortOrder(activity, folder, hashs);
    }

    void sortByName(Activity activity, String folder,
                    ArrayList<String> hashs) {
        NameComparator comparatorN = new NameComparator
                (activity, folder);
        int result = isSortBy(hashs, comparatorN);
        // Same toggle with titles: a, b, c gives -1 and becomes c, b, a; a second call sees 1 and
        // restores a, b, c.
        if ((result == 0) || (result == 1))
            Collections.sort(hashs, comparatorN);
        else {
            ReversNameComparator comparatorRN = new ReversNameComparator
                    (activity, folder);
            Collections.sort(hashs, comparatorRN);
        }
        Folder.saveSortOrder(activity, folder, hashs);
    }

    void sortByNumPages(Activity activity, String folder,
                        ArrayList<String> hashs) {
        NumPagesComparator comparator = new NumPagesComparator
                (activity, folder);
        // Same toggle with ascending page count as the forward order.
        int result = isSortBy(hashs, comparator);
        if ((result == 0) || (result == 1))
            Collections.sort(hashs, comparator);
        else {
            ReversNumPagesComparator comparatorR = new
                    ReversNumPagesComparator
                    (activity, folder);
            Collections.sort(hashs, comparatorR);
        }
        Folder.saveSortOrder(activity, folder, hashs);
    }

    void sortByCreate(Activity activity, String folder,
                      ArrayList<String> hashs) {
        CreateComparator comparator = new CreateComparator(activity,
                folder);
        // Same toggle with newest creation first as the forward order.
        int result = isSortBy(hashs, comparator);
        if ((result == 0) || (result == 1))
            Collections.sort(hashs, comparator);
        else
            Collections.sort(hashs, new ReversCreateComparator(activity,
                    folder));
        Folder.saveSortOrder(activity, folder, hashs);
    }

    void sortBySize(Activity activity, String folder,
                    ArrayList<String> hashs) {
        SizeComparator comparator = new SizeComparator(activity, folder);

        // Same toggle with smallest size first as the forward order.
        int result = isSortBy(hashs, comparator);
        if ((result == 0) || (result == 1))
            Collections.sort(hashs, comparator);
        else
            Collections.sort(hashs, new ReversSizeComparator(activity,
                    folder));
        Folder.saveSortOrder(activity, folder, hashs);
    }
}
