/*
 * collectSingleUrl names each url's file from the prefix and an underscore, and adds "(1)" before
 * any extension when that name is taken. It keeps url and name in the bidirectional map, so a
 * known url gets its first name back and adds nothing, leaving four entries.
 */
package kd.bos.export.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.junit.jupiter.api.Test;

class ConvertUtilTest {
    @Test
    void namesEachFileOnceWithOrWithoutExtension() {
        DualHashBidiMap<String, String> names = new DualHashBidiMap<>();
        assertEquals(List.of("B_file", "B_file(1)", "B_x.png", "B_x(1).png", "B_file"), List.of(
                ConvertUtil.collectSingleUrl(names, "a/file", "B"), ConvertUtil.collectSingleUrl(names, "b/file", "B"),
                ConvertUtil.collectSingleUrl(names, "a/x.png", "B"), ConvertUtil.collectSingleUrl(names, "b/x.png", "B"),
                ConvertUtil.collectSingleUrl(names, "a/file", "B")));
        assertEquals(4, names.size());
    }
}
