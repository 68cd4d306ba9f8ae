/*
 * Checks that nextDotIndex ignores dots in predicates, backquoted names and quoted keys.
 */
package org.talend.maplang.hpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HPathUtilsTest {

    @Test
    void dotsInPredicatesQuotesAndEscapedNamesDoNotSplitThePath() {
        assertEquals(7, HPathUtils.nextDotIndex("a[$i.j].b"));
        assertEquals(5, HPathUtils.nextDotIndex("`x.y`.z"));
        // The result is -1 because every dot here sits inside the quoted key.
        assertEquals(-1, HPathUtils.nextDotIndex("a['k.\\'.z']"));
    }
}
