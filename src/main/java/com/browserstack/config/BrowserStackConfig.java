/*
 * Loads the session settings from a YAML file on the first getInstance call and answers typed
 * questions about them. The path is the browserstack.config system property, else browserstack.yml
 * in the working directory, so the property must be set before that first call. A missing file
 * gives empty settings, where every getter returns null or false; other read or parse errors are
 * rethrown unchecked through @SneakyThrows.
 */
package com.browserstack.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import lombok.SneakyThrows;

import org.yaml.snakeyaml.Yaml;

public class BrowserStackConfig {
    private static BrowserStackConfig instance;
    private final Map<String, Object> settings;

    private BrowserStackConfig(Map<String, Object> settings) {
        // An empty YAML document loads as null, and the empty map lets the getters work on it.
        this.settings = settings != null ? settings : Collections.<String, Object>emptyMap();
    }

    @SneakyThrows
    public static synchronized BrowserStackConfig getInstance() {
        if (instance == null) {
            try (InputStream in = new FileInputStream(System.getProperty("browserstack.config", "browserstack.yml"))) {
                instance = new BrowserStackConfig(new Yaml().load(in));
            } catch (FileNotFoundException e) {
                instance = new BrowserStackConfig(null);
            }
        }
        return instance;
    }

    public String getUserName() {
        return (String) settings.get("userName");
    }

    public String getAccessKey() {
        return (String) settings.get("accessKey");
    }

    public Map getTestObservabilityOptions() {
        return (Map) settings.get("testObservabilityOptions");
    }

    public boolean isTestOpsSession() {
        // Boolean.TRUE.equals counts an absent key, or a quoted "true" that loads as a String, as
        // false.
        return Boolean.TRUE.equals(settings.get("testObservability"));
    }

    public boolean isTestOpsSerenitySession() {
        return isTestOpsSession() && "serenity".equals(settings.get("framework"));
    }
}
