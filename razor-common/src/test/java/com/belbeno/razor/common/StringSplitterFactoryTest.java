package com.belbeno.razor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.razor.common.data.InvalidFormatException;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringSplitterFactoryTest {

    private static List<String> split(StringSplitter splitter, String text) {
        return ImmutableList.copyOf(splitter.split(text));
    }

    @Test
    void splittersOfEachKind() {
        assertEquals(List.of("a", "", "b"), split(StringSplitterFactory.getSplitter('|'), "a||b"));
        assertEquals(List.of("a", "b"), split(StringSplitterFactory.getGreedySplitter(' '), "a   b"));
        assertEquals(List.of("a", "b", "c"), split(StringSplitterFactory.getSplitterOnAny(",;"), "a,b;c"));
        assertEquals(List.of("a b", "c"), split(StringSplitterFactory.getQuotedSplitter('"'), "\"a b\"  \"c\""));
        assertEquals(List.of("a", "b,c", "d"), split(StringSplitterFactory.getCsvSplitter(), "a,\"b,c\",d"));
        assertEquals(List.of(), split(StringSplitterFactory.getCsvSplitter(), ""));
        assertEquals(List.of("10", "20"), split(StringSplitterFactory.getSplitterOnTokenPattern("(\\d+)"), "x10y20z"));
    }

    @Test
    void badlyQuotedInputIsAnInvalidFormat() {
        StringSplitter splitter = StringSplitterFactory.getQuotedSplitter('"');
        assertThrows(InvalidFormatException.class, () -> split(splitter, "\"a\" x \"b\""));
        assertThrows(InvalidFormatException.class, () -> split(splitter, "\"open"));
    }
}
