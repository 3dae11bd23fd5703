/*
 * Checks that the three copies of format agree on each sample count: thousands become "k",
 * millions "m", with one decimal kept below ten units and dropped from ten up.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void allThreeFormatCountsCompactly() {
        long[] values = {0, 999, 1000, 1234, 15300, 999999, 1000000, 2500000, -1500, Long.MIN_VALUE};
        // 999999 gives "999k", so digits are cut rather than rounded; Long.MIN_VALUE, whose
        // negation overflows a long, is pinned to "-9.2E".
        String[] shown = {"0", "999", "1k", "1.2k", "15k", "999k", "1m", "2.5m", "-1.5k", "-9.2E"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(shown[i], HomeFeedAdapter.format(values[i]));
            assertEquals(shown[i], FullScreenImageAdapter.format(values[i]));
            assertEquals(shown[i], FullscreenImageActivity.format(values[i]));
        }
    }
}
