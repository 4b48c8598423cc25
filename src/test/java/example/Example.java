/*
 * Both exchanges run inside one try-with-resources, so the two pseudo-terminals close even if a
 * step throws. The price bar is opened, written and closed before its bytes are collected. The TTL
 * exchange then sends PING, reads those four bytes on the peripheral side and answers OK.
 */
package example;

import com.android.libusb.GpioLib;
import com.common.sdk.ledscreen.LedScreenUtil;
import com.common.service.common.RSTTLReader;
import com.common.service.util.SDKUtil;
import com.common.testing.Device;
import com.common.testing.Pty;
import com.zenridex.tps550.api.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * An app's use of the SDK: it shows an amount on the LED price bar and talks to a TTL serial
 * peripheral; pseudo-terminals play both peripherals and print what they received.
 * Run: mvn -q test -Dtest=example.Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        System.out.println("SDK " + new SDKUtil(RuntimeEnvironment.getApplication()).getServiceVersion()
                + ", GPIO library " + GpioLib.getSDKVersion());
        try (Pty priceBar = new Pty(); Pty ttl = new Pty()) {
            LedScreenUtil.openLedScreen(priceBar.slave);
            LedScreenUtil.switchCharacter(LedScreenUtil.character_total_price);
            LedScreenUtil.showInputMoney("42.50");
            LedScreenUtil.closeLedScreen();
            System.out.println("price bar received: " + StringUtil.toHexString(priceBar.readAll(300)));

            ShadowSystemProperties.override("ro.serial.port.rsttl", ttl.slave);
            RSTTLReader reader = new RSTTLReader();
            StringBuilder answer = new StringBuilder();
            reader.setRSReaderListener(data -> answer.append(new String(data)));
            reader.rsOpen(20000020, 115200);
            reader.rsSend("PING".getBytes());
            System.out.println("TTL peripheral received: " + new String(ttl.read(4, 1000)));
            ttl.write('O', 'K');
            // The result of the wait is not checked: if OK never arrives, the run still prints
            // what it has and ends.
            Device.await(() -> answer.length() == 2);
            System.out.println("app received: " + answer);
            reader.rsDestroy();
        }
    }
}
