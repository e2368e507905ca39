/*
 * Process-wide list of listeners that receive each configuration passed to
 * notifyConfigurationChanged, called in the order they were added. The instance is made lazily by
 * getInstance, or directly by createInstance.
 */
package com.dravelor.livestreaming.videoeditor.receiver;

import android.content.res.Configuration;

import java.util.ArrayList;

public class ConfigChangeNotifier {
    private static ConfigChangeNotifier instance;

    private final ArrayList<ConfigChangeListener> listeners = new ArrayList<>();

    private ConfigChangeNotifier() {}

    public static void createInstance() {
        // Calling this again replaces the instance and drops every registered listener.
        instance = new ConfigChangeNotifier();
    }

    public static ConfigChangeNotifier getInstance() {
        if (null == instance) {
            createInstance();
        }
        return instance;
    }

    public void addListener(ConfigChangeListener listener) {
        // Duplicates are rejected by equals, so adding a listener twice still yields one call per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigChangeListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    public void notifyConfigurationChanged(Configuration config) {
        if (listeners.size() > 0) {
            for (ConfigChangeListener l : listeners) {
                l.onConfigurationChanged(config);
            }
        }
    }

    public interface ConfigChangeListener {
        void onConfigurationChanged(Configuration config);
    }
}
