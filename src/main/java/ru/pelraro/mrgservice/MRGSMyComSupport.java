/*
 * Holds the support module's settings as strings filled in by setParam. Typed getters turn missing
 * or unknown values into defaults. The shared instance comes from MRGSSupportModule.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.support.internal.common.SupportVersion;

/**
 * The support module's settings, read from the SDK params under getSdkName().
 */
public class MRGSMyComSupport
{
    public enum WidgetTheme
    {
        SYSTEM,
        LIGHT,
        DARK
    }

    private static final String PROJECT_ID = "project_id";
    private static final String SUPPORT_VERSION = "support_version";
    private static final String SUPPORT_BRANCH = "support_branch";
    private static final String WIDGET_THEME = "widget_theme";

    /**
     * A later setParam with the same key overwrites the earlier value.
     */
    private final Map<String, String> params = new HashMap<>();

    public static MRGSMyComSupport getMyComSupport()
    {
        return MRGSSupportModule.getMyComSupport();
    }

    public String getSdkName()
    {
        return "MRGSMyComSupport";
    }

    public void setParam(String key, String value)
    {
        params.put(key, value);
    }

    public String getProjectId()
    {
        return params.get(PROJECT_ID);
    }

    public SupportVersion getSupportVersion()
    {
        String version = params.get(SUPPORT_VERSION);
        // Matching is exact and case-sensitive: "v1", null or any other text all give AUTO.
        if ("V1".equals(version))
        {
            return SupportVersion.V1;
        }
        if ("V2".equals(version))
        {
            return SupportVersion.V2;
        }
        return SupportVersion.AUTO;
    }

    public String getSupportBranch()
    {
        String branch = params.get(SUPPORT_BRANCH);
        // A missing branch gives the empty string, never null.
        return branch != null ? branch : "";
    }

    public WidgetTheme getWidgetTheme()
    {
        String theme = params.get(WIDGET_THEME);
        // Same exact match as the version: "light" in lower case falls back to SYSTEM.
        if ("LIGHT".equals(theme))
        {
            return WidgetTheme.LIGHT;
        }
        if ("DARK".equals(theme))
        {
            return WidgetTheme.DARK;
        }
        return WidgetTheme.SYSTEM;
    }
}
