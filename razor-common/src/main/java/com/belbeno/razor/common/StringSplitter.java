/*
 * Contract for splitting text into tokens, either lazily or into a list.
 */
package com.belbeno.razor.common;

import java.util.List;

public interface StringSplitter
{
    Iterable<String> split(CharSequence sequence);

    List<String> splitAll(CharSequence sequence);
}
