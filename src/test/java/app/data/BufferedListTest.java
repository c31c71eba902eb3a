/*
 * Checks BufferedList's buffering: adds made after beginBuffering are invisible to size and
 * contains until flush appends them in order. Adds made after flush show at once.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferedListTest {
    @Test
    public void bufferedAddsAppearOnlyAfterFlush() {
        BufferedList<String> list = new BufferedList<>();
        list.add("a");
        list.beginBuffering();
        list.add("b");
        assertEquals(1, list.size());
        assertFalse(list.contains("b"));
        list.flush();
        assertEquals(2, list.size());
        assertEquals("b", list.get(1));
        list.add("c");
        assertTrue(list.contains("c"));
    }
}
