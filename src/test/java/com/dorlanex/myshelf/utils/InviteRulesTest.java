package com.dorlanex.myshelf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void emailValidatorRejectsEmptyAndMalformedAddresses() {
        assertTrue(EmailValidator.isValidEmail("ann@example.com"));
        assertFalse(EmailValidator.isValidEmail(""));
        assertFalse(EmailValidator.isValidEmail(null));
        assertFalse(EmailValidator.isValidEmail("ann@"));
    }
}
