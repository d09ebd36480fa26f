/*
 * Tests ScanStatistics.parse on a full JSON record and on empty, non-JSON and mistyped input,
 * checking the derived rates, the formatted text and the items.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScanStatisticsTest {

    @Test
    void parsesCountsAndComputesRates() {
        ScanStatistics stats = ScanStatistics.parse("{\"total_worlds\":8,\"pending_scans\":1,\"scanning\":1,"
                + "\"clean\":4,\"infected\":2,\"failed\":0,\"quarantined\":2,\"last_updated\":\"2026-12-01\"}");

        assertNotNull(stats);
        // The expected rates fit the counts over 8 worlds: 6 neither pending nor scanning give
        // 75.0, 4 clean give 50.0, and 2 give 25.0.
        assertEquals(75.0, stats.getCompletionRate());
        assertEquals(50.0, stats.getSafetyRate());
        assertEquals(25.0, stats.getThreatRate());
        String text = stats.getFormatted();
        assertTrue(text.contains("Total Worlds: 8"));
        // Building the number with String.format keeps this expectation right whatever decimal
        // separator the default locale uses.
        assertTrue(text.contains("Clean: 4 (" + String.format("%.1f", 50.0) + "%)"));
        assertTrue(text.contains("Last Updated: 2026-12-01"));
        assertEquals(7, stats.getItems().length);
        assertEquals("Quarantined", stats.getItems()[6].label);
    }

    @Test
    void emptyOrBrokenInputAndZeroTotals() {
        assertNull(ScanStatistics.parse(""));
        assertNull(ScanStatistics.parse("not json"));
        // A count of the wrong type still yields an object, with that count read as 0; with no
        // worlds, completion is 100 and threat is 0.
        ScanStatistics none = ScanStatistics.parse("{\"clean\":\"many\"}");
        assertEquals(0, none.getClean());
        assertEquals(100.0, none.getCompletionRate());
        assertEquals(0.0, none.getThreatRate());
        assertTrue(none.getFormatted().contains("Clean: 0 (0%)"));
    }
}
