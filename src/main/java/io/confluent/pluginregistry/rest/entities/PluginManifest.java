/*
 * A Jackson-bound view of a component manifest. fromJson reads a stream into name, version and the
 * nested PluginArchive checksums, and unknown keys are ignored at both levels.
 */
package io.confluent.pluginregistry.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/** A component's manifest.json: the keys read here; every other key is ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginManifest {
    /**
     * One mapper is shared by every parse; a Jackson ObjectMapper that is not reconfigured after
     * creation can be used from many threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String name;
    private String version;
    private PluginArchive archive;

    /**
     * Keys missing from the JSON leave their fields null, so getArchive returns null without an
     * archive object. Malformed JSON throws IOException.
     */
    public static PluginManifest fromJson(InputStream is) throws IOException {
        return MAPPER.readValue(is, PluginManifest.class);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public PluginArchive getArchive() {
        return archive;
    }

    public void setArchive(PluginArchive archive) {
        this.archive = archive;
    }
}
