/*
 * Robolectric's runner with the game's javax.microedition.media package taken into the sandbox
 * (GameClassLoaderConfig). The start and every test that runs the activity use it.
 */
package com.solsatra.asphalt3;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.GameClassLoaderConfig;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class GameRunner extends RobolectricTestRunner {

    public GameRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new GameClassLoaderConfig(super.createClassLoaderConfig(method));
    }
}
