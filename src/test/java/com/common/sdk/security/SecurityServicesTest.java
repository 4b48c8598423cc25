/*
 * Checks that Security, Antidisassembly and TransferTest fetch their device service by name from
 * the application context and pass its answers through. Each test installs a mock under the
 * service name first and then swaps in a wrong object to cover the error paths. Because the lookup
 * happens per call, re-registering mid-test changes what the same Security instance sees.
 */
package com.common.sdk.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Application;

import com.common.api.antidisassembly.Antidisassembly;
import com.common.sdk.data.TransferTest;
import com.common.sdk.max3255.Max32555ServiceManager;
import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** Tamper status, beeper and transfer self-test, through the device's services found by name. */
@RunWith(RobolectricTestRunner.class)
public class SecurityServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs the object on the shadowed base context, so a getSystemService call with this name
     * returns it until it is registered again.
     */
    private void register(String name, Object service) {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(name, service);
    }

    @Test
    public void tamperStatusAndBeeperComeFromTheSecurityService() throws Exception {
        SecurityServiceManager service = mock(SecurityServiceManager.class);
        when(service.getAttackStatus()).thenReturn(new byte[]{0x01, 0x04});
        when(service.getAttackRTCTime()).thenReturn(new byte[]{0x26, 0x12, 0x12});
        when(service.setBeepEnable(1)).thenReturn(7);
        when(service.setBpkBeepEnable(0)).thenReturn(3);
        register("security", service);

        Security security = new Security(app);
        assertArrayEquals(new byte[]{0x01, 0x04}, security.getAttackStatus());
        assertArrayEquals(new byte[]{0x26, 0x12, 0x12}, security.getAttackRTCTime());
        assertEquals(7, security.setBeepEnable(1));
        assertEquals(3, security.setBpkBeepEnable(0));
        // Antidisassembly reads the same security service and must give identical bytes.
        assertArrayEquals(new byte[]{0x01, 0x04}, new Antidisassembly(app).getAttackStatus());
        assertArrayEquals(new byte[]{0x26, 0x12, 0x12}, new Antidisassembly(app).getAttackRTCTime());

        // A runtime failure inside the service reaches the caller as ZenridexException, and 128
        // insists on that exact class rather than a subclass.
        when(service.getAttackStatus()).thenThrow(new IllegalStateException("service died"));
        ZenridexException e = assertThrows(ZenridexException.class, security::getAttackStatus);
        assertEquals(ZenridexException.class, e.getClass());
        assertThrows(ZenridexException.class, new Antidisassembly(app)::getAttackStatus);

        // When the name resolves to an object of the wrong type, both wrappers throw
        // InternalErrorException instead.
        register("security", "not the service");
        assertThrows(InternalErrorException.class, () -> security.setBeepEnable(1));
        assertThrows(InternalErrorException.class, new Antidisassembly(app)::getAttackRTCTime);
    }

    @Test
    public void transferTestHandsTheServiceTheSizeInBytes() throws Exception {
        Max32555ServiceManager service = mock(Max32555ServiceManager.class);
        when(service.transmitTest(anyInt())).thenReturn(0);
        register("Max3255", service);
        assertEquals(0, new TransferTest(app).transmitTest(2));
        // The size is passed in megabytes and multiplied out: 2 × 1024 × 1024 = 2097152 bytes
        // reach the service.
        verify(service).transmitTest(2097152);

        // A plain Object under "Max3255" triggers the same InternalErrorException path as the
        // security case.
        register("Max3255", new Object());
        assertThrows(InternalErrorException.class, () -> new TransferTest(app).transmitTest(1));
    }
}
