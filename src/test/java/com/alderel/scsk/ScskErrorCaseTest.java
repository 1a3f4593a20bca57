package com.alderel.scsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScskErrorCaseTest {

    /**
     * Returns what scskErrorCode throws. fail throws when nothing is thrown, so the null is never
     * returned.
     */
    private static ScskResultException thrown(int code) {
        try {
            ScskErrorCase.scskErrorCode(code);
        } catch (ScskResultException e) {
            return e;
        }
        fail("no exception for " + code);
        return null;
    }

    @Test
    public void engineCodeMapsToItsNamedException() {
        ScskResultException e = thrown(-2113404925);
        assertEquals("SCSK_ERROR_PRIVATE_KEY_PASSWORD", e.getErrorMsg());
        assertEquals(-2113404925, e.getErrorCode());
    }

    @Test
    public void unlistedCodeIsUnknown() {
        // 0 is not listed, so it maps to the unknown error but keeps the code it was given.
        ScskResultException e = thrown(0);
        assertEquals("SCSK_UNKNOWN_ERROR", e.getErrorMsg());
        assertEquals(0, e.getErrorCode());
    }
}
