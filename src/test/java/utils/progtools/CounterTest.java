/*
 * Checks that Counter sums values added under the same key, and that sortByValue and sortByKey
 * return the keys in the requested direction.
 */
package utils.progtools;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CounterTest {

    @Test
    public void addsAndSortsByKeyOrValue() {
        Counter c = new Counter();
        c.add("b", 5);
        c.add("a", 1);
        c.add("c", 2);
        // Key a ends at 1 + 3.5 = 4.5, between c (2) and b (5), so ordering by value differs from
        // ordering by key.
        c.add("a", 3.5);
        assertEquals(4.5, c.get("a").doubleValue(), 0);
        assertEquals(Arrays.asList("b", "a", "c"), c.sortByValue(false).getSortedKeys());
        assertEquals(Arrays.asList("c", "a", "b"), c.sortByValue(true).getSortedKeys());
        assertEquals(Arrays.asList("a", "b", "c"), c.sortByKey(true).getSortedKeys());
        assertEquals(Arrays.asList("c", "b", "a"), c.sortByKey(false).getSortedKeys());
    }
}
