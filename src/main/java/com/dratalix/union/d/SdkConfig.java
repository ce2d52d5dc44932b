package com.dratalix.union.d;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The SDK's settings, read once from sdk_config.properties on the class path.
 */
public class SdkConfig {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = SdkConfig.class.getClassLoader().getResourceAsStream("sdk_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("sdk_config.properties not readable", e);
        }
    }

    public static String getValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * A new list each call, since HostManager removes the hosts that fail from it.
     */
    public static List<String> getConfigUrls() {
        return new ArrayList<>(Arrays.asList(getValue("SQ_CONFIG_URLS").split(",")));
    }
}
