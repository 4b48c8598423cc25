/*
 * Checks how Decoder_jni behaves without its licensed native library. generate_license gives a
 * different negative code until each of the three permissions is granted. After that it gives -201
 * whether Wi-Fi is on or off, even though checkPermission reports the Wi-Fi state.
 */
package com.hd.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The decoder runs up to its licence check: the licensed library is not here, so it answers -201. */
@RunWith(RobolectricTestRunner.class)
public class Decoder_jniTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Decoder_jni decoder = Decoder_jni.getInstance();

    private int license() {
        // All arguments are fixed, so the result changes only with the application's permissions.
        return decoder.generate_license(app, "XXXX-XXXXXXXX-XXXX", "", 1, "{}", "dev");
    }

    @Test
    public void licenceCallsCheckPermissionsBeforeTheLicensedLibrary() {
        // With nothing granted the result is -20. Each grant below moves it to the next code, in
        // the order -22, then -21.
        assertEquals(-20, license());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals(-22, license());
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        assertEquals(-21, license());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // checkPermission sees Wi-Fi switched off, but the licence call still gets as far as -201.
        assertEquals(RETURN.EM_WIFI_IS_CLOSED, check.getInstance().checkPermission(app));
        assertEquals(-201, license());
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        assertEquals(RETURN.EM_SUCCESS, check.getInstance().checkPermission(app));
        assertEquals(-201, license());
    }

    @Test
    public void decoderCallsNeedASuccessfulOpen() {
        // Because open fails, the calls after it get -202 or null instead of reaching the decoder.
        assertEquals(-201, decoder.decoder_iOpen(app, "XXXX-XXXXXXXX-XXXX", ""));
        assertEquals(-202, decoder.decoder_iSetParameter(0, 1, 1));
        assertNull(decoder.decoder_iDecode(new byte[640 * 480], 640, 480));
        assertNull(decoder.decoder_iGetDecoderVer());
    }
}
