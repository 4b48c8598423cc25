/*
 * Checks that the static MagneticCard.check waits up to the given milliseconds for a swipe. It
 * throws before open, returns null on timeout and returns the three track strings from the
 * library's swipe.
 */
package com.common.service.magnetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zenridex.tps550.api.ZenridexException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagneticCardTest {
    @Test
    public void readsTheThreeTracksOfASwipedCard() throws Exception {
        MagneticCard card = new MagneticCard();
        // check before open throws ZenridexException.
        assertThrows(ZenridexException.class, () -> MagneticCard.check(10));
        card.open(RuntimeEnvironment.getApplication());
        assertNull(MagneticCard.check(100));
        // The swipe runs on its own thread so that check, waiting up to 3000 ms, can pick it up;
        // the empty third track comes back as "" rather than null.
        new Thread(() -> com.zenridex.tps550.api.magnetic.MagneticCard.swipe(
                "%B6225880000000000^CARD/TEST^2812?", ";6225880000000000=2812?", "")).start();
        assertArrayEquals(new String[]{"%B6225880000000000^CARD/TEST^2812?", ";6225880000000000=2812?", ""},
                MagneticCard.check(3000));
        card.close();
    }
}
