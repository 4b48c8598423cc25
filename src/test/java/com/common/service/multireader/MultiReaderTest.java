/*
 * Runs MultiReader against the card reader library for ID cards, type-A UIDs and Mifare data or
 * wallet blocks. Each test opens the reader first and closes it afterwards. The module version is
 * a static field in T2OReader, so close restores it to keep tests independent.
 */
package com.common.service.multireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenridex.tps550.api.idcard.IdentityMsg;
import com.zenridex.tps550.api.idcard.T2OReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MultiReaderTest {
    private final MultiReader reader = new MultiReader(RuntimeEnvironment.getApplication());

    @Before
    public void open() {
        assertTrue(reader.openReader(RuntimeEnvironment.getApplication()));
    }

    @After
    public void close() throws Exception {
        // Puts the version back to 2.6, since readsTheTypeACard... lowers it and the field
        // outlives the test.
        moduleVersion("2.6");
        reader.closeReader();
    }

    private static void moduleVersion(String version) throws Exception {
        Field field = T2OReader.class.getDeclaredField("version");
        field.setAccessible(true);
        field.set(null, version);
    }

    @Test
    public void readsAnIdCard() {
        assertTrue(reader.findIDCard());
        assertTrue(reader.selectIDCard());
        IdentityMsg msg = reader.checkIDCard(false);
        assertEquals("110101199001011234", msg.idNumber);
        // The photo bytes for the card decode to an image 102 pixels wide.
        assertEquals(102, reader.decodeIDImage(reader.getIDImage(msg)).getWidth());
        assertEquals("2.6", reader.getVersion());
    }

    @Test
    public void readsTheTypeACardAsTheModuleVersionAllows() throws Exception {
        // Module version 2.6 reports the card type "M1"; under 2.4 the UID still comes back but
        // the type is empty.
        assertArrayEquals(new String[]{"1A2B3C4D", "M1"}, reader.readUIDType(true));
        moduleVersion("2.4");
        assertArrayEquals(new String[]{"1A2B3C4D", ""}, reader.readUIDType(true));
    }

    @Test
    public void writesDataAndWalletBehindThePassword() {
        // Authentication succeeds only with key type 1 and the FF key; a different key or type 2
        // is refused.
        assertFalse(reader.passwordCheckType(0, "4", "000000000000"));
        assertFalse(reader.passwordCheckType(2, "4", "FFFFFFFFFFFF"));
        assertTrue(reader.passwordCheckType(1, "4", "FFFFFFFFFFFF"));
        assertTrue(reader.writeDataType("00112233445566778899AABBCCDDEEFF"));
        assertEquals("00112233445566778899AABBCCDDEEFF", reader.readDataType());
        assertTrue(reader.writeWalletCommand("100"));
        assertTrue(reader.addSubCommand(0, "25"));
        // Wallet starts at 100, and operation 0 adds 25, giving 125.
        assertEquals("125", reader.readWalletCommand());
        assertNotNull(reader.getIDSN());
    }
}
