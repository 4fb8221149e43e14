/*
 * Notes integration milestones for the showcase. Each public method names one step, and the shared
 * synchronized set lets the log line appear once per step for the life of the process, whatever
 * thread calls.
 */
package ru.pelraro.mrgservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the integration steps the game has reached and logs each the first time.
 */
public class MRGSIntegrationCheck
{
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    private final Set<String> steps = Collections.synchronizedSet(new HashSet<String>());

    public static MRGSIntegrationCheck getInstance()
    {
        return instance;
    }

    public void showcaseEnabled()
    {
        step("showcase enabled");
    }

    public void showcaseLoadContentCalled()
    {
        step("showcase loadContent called");
    }

    public void showcaseShowContentCalled()
    {
        step("showcase showContent called");
    }

    private void step(String step)
    {
        // add returns false for a step already recorded, so repeat calls log nothing.
        if (steps.add(step))
        {
            MRGSLog.vp("MRGSIntegrationCheck " + step);
        }
    }
}
