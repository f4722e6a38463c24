/*
 * Wraps the emulator's device in a proxy that counts vibrate calls of 300 milliseconds, then plays
 * until two points are scored and expects exactly two.
 */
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
        // Every call still reaches the real device; only vibrate with a first argument of 300 is
        // counted, so other vibrations leave the total alone.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate") && ((Integer) args[0]).intValue() == 300) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        final TableTennisGame match = Game.newMatch(new int[] {Game.DOWN, Game.DOWN, Game.FIRE});
        assertTrue(Game.canvas().vibrateEnabled && Game.canvas().soundEnabled);
        Game.playUntil("two points end", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt(match, "playerScore") + Game.getInt(match, "aiScore") >= 2;
            }
        });
        // The extra settle gives the second point's vibration time to happen before the count is
        // read.
        Game.settle();
        assertEquals(2, vibrations);
    }
}
