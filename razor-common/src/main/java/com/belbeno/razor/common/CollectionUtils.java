package com.belbeno.razor.common;

import java.util.Iterator;
import java.util.SortedSet;

public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * Removes elements in place so only the first maxLength in the set's order remain; a negative
     * maxLength removes every element.
     */
    public static void truncate(SortedSet<?> sortedSet, int maxLength)
    {
        if (sortedSet.size() <= maxLength) {
            return;
        }

        // Walk the set in order and remove every element after the first maxLength ones.
        Iterator<?> iterator = sortedSet.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            count += 1;
            iterator.next();
            if (count > maxLength) {
                iterator.remove();
            }
        }
    }
}
