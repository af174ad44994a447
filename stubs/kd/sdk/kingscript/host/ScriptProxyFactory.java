// Stand-in for the platform: creates script plugins; the stand-in runs no script engine, so a script plugin cannot be created.
package kd.sdk.kingscript.host;

import java.util.function.BooleanSupplier;

public class ScriptProxyFactory {
    public static Object createPluginProxy(String scriptName, BooleanSupplier autoDebug) {
        throw new UnsupportedOperationException("The platform stand-in runs no script engine: script plugin " + scriptName);
    }
}
