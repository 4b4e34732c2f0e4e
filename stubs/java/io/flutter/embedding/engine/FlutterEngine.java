// Stand-in for Flutter's FlutterEngine: its DartExecutor and its plugin registry.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterEngine {
    public interface PluginRegistry {
        void add(FlutterPlugin plugin);
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        final Context appContext = context.getApplicationContext();
        plugins = plugin -> plugin.onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(appContext, dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
