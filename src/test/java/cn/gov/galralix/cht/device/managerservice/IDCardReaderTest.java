/*
 * Checks that IDCardReader reports a port-open failure and returns no card data until openDevice
 * succeeds, then finds a card and reads its base message into a Bundle, and reports the failure
 * again after closeDevice. Error-code lookup is checked for a known code and for one without an
 * entry.
 */
package cn.gov.galralix.cht.device.managerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    @Test
    public void readsTheIdCardOnceTheDeviceIsOpen() {
        IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication());
        assertEquals(IDCardReader.ErrorCode.PORT_OPEN_FAILED.getCode(), reader.getSAMStatus());
        assertNull(reader.readBaseMsg());

        assertEquals(0, reader.openDevice());
        assertEquals(IDCardReader.ErrorCode.SUCCESS.getCode(), reader.getSAMStatus());
        assertEquals(IDCardReader.ErrorCode.FIND_ID_CARD_SUCCESS.getCode(), reader.findCard());
        Bundle card = reader.readBaseMsg();
        assertEquals("Zhang San", card.getString("name"));
        assertEquals("110101199001011234", card.getString("idNo"));
        assertEquals(0, reader.closeDevice());
        assertEquals(IDCardReader.ErrorCode.PORT_OPEN_FAILED.getCode(), reader.findCard());
    }

    @Test
    public void describesErrorCodes() {
        // 0x33 has its own description while 0x77 has none, so findDescByCode falls back to the
        // description of UNRECOGNIZED_ERROR.
        assertEquals("信息验证失败", IDCardReader.ErrorCode.findDescByCode(0x33));
        assertEquals(IDCardReader.ErrorCode.UNRECOGNIZED_ERROR.getDescription(),
                IDCardReader.ErrorCode.findDescByCode(0x77));
    }
}
