package dev.obriro.entity;

import launcher.Launcher;
import org.junit.platform.engine.EngineDiscoveryRequest;
import org.junit.platform.engine.ExecutionRequest;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.TestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.engine.support.descriptor.EngineDescriptor;

/**
 * Runs the host loader's first step for a test run: test engines are made before any test class is looked
 * at, and looking at a test class may load Mob (a field or a method naming a unit), so the loader's mixins
 * (MobGoalsAccessor on Mob) are applied here, as the real loader applies them before the game's classes load.
 * It holds no tests of its own.
 */
public final class HostLoaderEngine implements TestEngine {

    public HostLoaderEngine() {
        Launcher.applyMixins();
    }

    @Override
    public String getId() {
        return "core-colony-host-loader";
    }

    @Override
    public TestDescriptor discover(EngineDiscoveryRequest request, UniqueId uniqueId) {
        return new EngineDescriptor(uniqueId, "Host loader (the mod's mixins)");
    }

    @Override
    public void execute(ExecutionRequest request) {
        request.getEngineExecutionListener().executionStarted(request.getRootTestDescriptor());
        request.getEngineExecutionListener().executionFinished(request.getRootTestDescriptor(), TestExecutionResult.successful());
    }
}
