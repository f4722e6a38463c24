import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VibrationTest {

    private static int vibrations;

    @Test
    public void thePhoneVibratesAtTheEndOfEachPointWhenVibrationIsOn() throws Exception {
        Game.start();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate") && ((Integer) args[0]).intValue() == 300) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        final TableTennisGame match = Game.newMatch();
        assertTrue(Game.canvas().vibrateEnabled && Game.canvas().soundEnabled);
        long end = System.currentTimeMillis() + 60000;
        while (Game.getInt(match, "playerScore") + Game.getInt(match, "aiScore") < 2) {
            assertTrue("two points end", System.currentTimeMillis() < end);
            int playState = Game.playState();
            if (playState == 1 || playState == 2) {
                Game.settle();
            } else {
                Game.key(Game.FIRE);
            }
        }
        assertEquals(2, vibrations);
    }
}
