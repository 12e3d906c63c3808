/*
 * Keeps copied pages in one static list shared by all callers. Duplicates are allowed, and
 * deletePage removes only the first equal entry; get throws for an out-of-range index.
 */
package com.zenvetec.jetscanlite;

import java.util.ArrayList;

public class Clipboard {
    private static ArrayList<Page> pages = new ArrayList<Page>();

    static boolean canPaste() {
        return (pages.size() > 0);
    }

  public static void clear() {
        pages.clear();
    }

  public static void copyPage(Page page) {
        pages.add(page);
    }

  public static void deletePage(Page page) {
      if (pages.size() > 0) {
          pages.remove(page);
      }
    }

  public static Page get(int idx) {
        return pages.get(idx);
    }

    public static int size() {
        return pages.size();
    }
}
