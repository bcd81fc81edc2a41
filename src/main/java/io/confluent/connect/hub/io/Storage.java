/*
 * File-system steps an installer chains together: load a manifest, copy an archive while checking
 * its checksums, unzip it, then read and rewrite a properties key. Paths are strings except for
 * unzip and createTmpDir, which work with File. list hands each entry to a consumer and can keep
 * directories only.
 */
package io.confluent.connect.hub.io;

import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * The file-system operations needed to install a component.
 */
public interface Storage {
    void verifiedCopy(InputStream is, String outputFilePath, PluginArchive archive);

    void unzip(File sourceFile, File outputDir);

    void delete(String path);

    void list(String path, Consumer<Path> consumer, boolean dirsOnly);

    File createTmpDir(String prefix);

    PluginManifest loadManifest(String path);

    List<String> readLines(String path);

    List<String> getPropertyValues(String path, String key);

    void updateConfig(String path, String key, List<String> values);

    String getParentDirectoryPath(String absPath);

    boolean exists(String path);

    void createDirectories(String path);
}
