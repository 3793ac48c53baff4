/*
 * Host configuration for Robolectric: the game's own javax.microedition.media classes (Player and
 * its types) are taken into the sandbox like the rest of the game, as on a device. Robolectric
 * never takes javax.* classes, so outside the sandbox Player would meet android-all's MediaPlayer
 * and Log without their shadows, and a second Utils without its context. Every other answer comes
 * from the configuration Robolectric built.
 */
package org.robolectric.internal.bytecode;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.MethodInsnNode;

public class GameClassLoaderConfig extends InstrumentationConfiguration {

    static final String GAME_PACKAGE = "javax.microedition.media.";

    private final InstrumentationConfiguration config;

    public GameClassLoaderConfig(InstrumentationConfiguration config) {
        super(Collections.emptyMap(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet(),
                Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), "");
        this.config = config;
    }

    @Override
    public boolean shouldAcquire(String name) {
        return name.startsWith(GAME_PACKAGE) || config.shouldAcquire(name);
    }

    @Override
    public boolean shouldInstrument(ClassDetails details) {
        return config.shouldInstrument(details);
    }

    @Override
    public boolean shouldAcquireResource(String name) {
        return config.shouldAcquireResource(name);
    }

    @Override
    public Set<MethodRef> methodsToIntercept() {
        return config == null ? super.methodsToIntercept() : config.methodsToIntercept();
    }

    @Override
    public Map<String, String> classNameTranslations() {
        // the constructor above asks before config is set
        return config == null ? super.classNameTranslations() : config.classNameTranslations();
    }

    @Override
    boolean shouldIntercept(MethodInsnNode node) {
        return config.shouldIntercept(node);
    }

    @Override
    public String remapParamType(String type) {
        return config.remapParamType(type);
    }

    @Override
    public String remapParams(String params) {
        return config.remapParams(params);
    }

    @Override
    public String mappedTypeName(String name) {
        return config.mappedTypeName(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GameClassLoaderConfig && config.equals(((GameClassLoaderConfig) other).config);
    }

    @Override
    public int hashCode() {
        return config == null ? 0 : config.hashCode() + 1;
    }
}
