/*
 * Each constant bundles the identifiers and version strings of one runtime, passed by position to
 * the constructor, which also derives two lookup maps from them. The extension map pairs the keys
 * sap and workday with a display name and the qualifier this runtime expects. The replace-pattern
 * map pairs regular expressions with replacement attribute text that carries this runtime's own
 * values. Both maps are built once for each constant and returned by reference from their
 * accessors.
 */
package org.mule.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mule runtimes a template can be migrated to or reviewed against, with the versions each one expects.
 */
public enum MuleRuntime {

    /**
     * The arguments in constructor order are runtime ID, schema version, config version, parent
     * POM version, first-version convention, then the SAP and Workday qualifiers.
     */
    MULE_3_7_3("org.mule.tooling.server.3.7.3.ee", "3.7.3", "EE-3.7.3", "1.3.4", "1.0.0", "2.2.8", "6.0.0"),
    MULE_3_8_1("org.mule.tooling.server.3.8.1.ee", "3.8.1", "EE-3.8.1", "1.3.5", "2.0.0", "3.0.15", "8.0.0");

    private final String runtimeId;
    private final String muleSchemaVersion;
    private final String muleConfigVersion;
    private final String parentPomVersion;
    private final String firstVersionConvention;
    private final Map<String, Map<String, String>> muleExtensions = new HashMap<String, Map<String, String>>();
    /**
     * Keeps the patterns in insertion order for whoever iterates over them.
     */
    private final Map<String, String> replacePatterns = new LinkedHashMap<String, String>();

    MuleRuntime(String runtimeId, String muleSchemaVersion, String muleConfigVersion, String parentPomVersion,
            String firstVersionConvention, String sapQualifier, String workdayQualifier) {
        this.runtimeId = runtimeId;
        this.muleSchemaVersion = muleSchemaVersion;
        this.muleConfigVersion = muleConfigVersion;
        this.parentPomVersion = parentPomVersion;
        this.firstVersionConvention = firstVersionConvention;

        // Systems are matched by the first three letters of their key in the template's artifactId
        this.muleExtensions.put("sap", muleExtension("SAP", sapQualifier));
        this.muleExtensions.put("workday", muleExtension("Workday", workdayQualifier));

        // Each key matches a whole quoted attribute; for MULE_3_8_1,
        // runtimeId="org.mule.tooling.server.3.7.3.ee" becomes
        // runtimeId="org.mule.tooling.server.3.8.1.ee".
        this.replacePatterns.put("runtimeId=\"[^\"]*\"", "runtimeId=\"" + runtimeId + "\"");
        this.replacePatterns.put("schemaVersion=\"[^\"]*\"", "schemaVersion=\"" + muleSchemaVersion + "\"");
        // Only version values that begin with EE- match, so schemaVersion="3.8.1" is left to the
        // previous pattern.
        this.replacePatterns.put("version=\"EE-[^\"]*\"", "version=\"" + muleConfigVersion + "\"");
    }

    /**
     * Builds the two-entry map of name and qualifier for one extension, for example SAP with
     * qualifier 3.0.15 for MULE_3_8_1.
     */
    private static Map<String, String> muleExtension(String name, String qualifier) {
        Map<String, String> muleExtension = new HashMap<String, String>();
        muleExtension.put("name", name);
        muleExtension.put("qualifier", qualifier);
        return muleExtension;
    }

    public String runtimeId() {
        return runtimeId;
    }

    public String muleSchemaVersion() {
        return muleSchemaVersion;
    }

    public String muleConfigVersion() {
        return muleConfigVersion;
    }

    public String parentPomVersion() {
        return parentPomVersion;
    }

    public String firstVersionConvention() {
        return firstVersionConvention;
    }

    /**
     * A caller's change to this map alters the constant for every user in the JVM.
     */
    public Map<String, Map<String, String>> muleExtensions() {
        return muleExtensions;
    }

    public Map<String, String> replacePatterns() {
        return replacePatterns;
    }
}
