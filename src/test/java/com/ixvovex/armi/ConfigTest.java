/*
 * Checks IConfig beyond single getters: defaults taken from system properties when the config is
 * created, and a store/load round trip over every setter, found by reflection. getter pairs each
 * setX with getX or isX, so a new int or boolean setting is covered without changing the test.
 */
package com.ixvovex.armi;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings.
 */
public class ConfigTest {

    @Test
    void defaultsComeFromSystemProperties() {
        // Set before createStandardConfig and cleared in finally, so later tests in the same JVM
        // see the defaults again.
        System.setProperty("com.ixvovex.armi.invocationTimeout", "1234");
        System.setProperty("com.ixvovex.armi.BinaryAllowed", "false");
        try {
            IConfig config = ARMI.createStandardConfig();
            assertEquals(1234, config.getInvocationTimeout());
            assertFalse(config.isBinaryAllowed());
            // No property is set for it, so the test expects its default, true.
            assertTrue(config.isJSONAllowed());
        } finally {
            System.clearProperty("com.ixvovex.armi.invocationTimeout");
            System.clearProperty("com.ixvovex.armi.BinaryAllowed");
        }
    }

    @Test
    void storeAndLoadCarryEveryValue() throws Exception {
        IConfig config = ARMI.createStandardConfig();
        int n = 1;
        for (Method setter : IConfig.class.getMethods()) {
            if (setter.getName().startsWith("set")) {
                Class<?> type = setter.getParameterTypes()[0];
                // Ints get 1, 2, 3 in getMethods order and booleans are flipped from their current
                // value, so every setting differs from a fresh config and a lost value shows. A
                // setter whose parameter is not int is cast to Boolean, so only int and boolean
                // settings are allowed.
                setter.invoke(config, type == int.class ? (Object) (n++) : (Object) !(Boolean) getter(setter).invoke(config));
            }
        }
        IConfig loaded = ARMI.createStandardConfig();
        loaded.load(config.store());
        for (Method setter : IConfig.class.getMethods()) {
            if (setter.getName().startsWith("set")) {
                assertEquals(getter(setter).invoke(config), getter(setter).invoke(loaded), setter.getName());
            }
        }

        String before = loaded.store();
        // A truncated document must leave loaded exactly as before, so not even the
        // InvocationTimeout that precedes the break may be applied.
        loaded.load("{\"InvocationTimeout\": 1, ");
        assertEquals(before, loaded.store());
    }

    private static Method getter(Method setter) throws NoSuchMethodException {
        String name = setter.getName().substring(3);
        try {
            return IConfig.class.getMethod("get" + name);
        } catch (NoSuchMethodException ex) {
            // Boolean settings use isX instead of getX.
            return IConfig.class.getMethod("is" + name);
        }
    }
}
