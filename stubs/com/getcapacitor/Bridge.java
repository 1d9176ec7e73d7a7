// Stand-in for Capacitor (not a library Maven can use): makes and loads the registered plugins and
// lets the page call their methods by name.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> classes) {
        for (Class<? extends Plugin> c : classes) {
            Plugin plugin;
            try {
                plugin = c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot make plugin " + c.getName(), e);
            }
            plugin.context = context;
            plugin.load();
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /**
     * Gives the Plugin itself; Capacitor's getPlugin gives a PluginHandle wrapping it.
     */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Calls the page-visible method {@code method} of plugin {@code name} with {@code data}. */
    public PluginCall call(String name, String method, JSObject data) {
        Plugin plugin = plugins.get(name);
        if (plugin == null) throw new IllegalArgumentException("no plugin " + name);
        PluginCall call = new PluginCall(data);
        try {
            Method m = plugin.getClass().getMethod(method, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
            m.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no method " + name + "." + method, e);
        }
        return call;
    }
}
