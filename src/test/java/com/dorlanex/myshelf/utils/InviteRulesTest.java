/*
 * Checks that InviteExtractor.extractInviteCode takes the code from the host's first label or, for
 * a link with no scheme, from the path, and gives null for a bare scheme.
 */
package com.dorlanex.myshelf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteRulesTest {

    @Test
    public void inviteCodeComesFromTheSubdomainOrThePath() {
        assertEquals("shop42", InviteExtractor.extractInviteCode("http://shop42.myshelf.example/"));
        assertEquals("shop42", InviteExtractor.extractInviteCode("myshelf.example/shop42"));
        assertNull(InviteExtractor.extractInviteCode("http://"));
    }
}
