/*
 * Installs a component from a local manifest and archive through Storage. The archive is copied
 * with checksum checks into a temp directory and unzipped into components-dir/<name>.
 * components-dir is then added to the worker's plugin.path, and the file is printed. A
 * ConfluentHubClientException is printed with its exit code, and the temp directory is removed in
 * finally either way.
 */
package io.confluent.connect.hub.example;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.ConfluentHubStorage;
import io.confluent.connect.hub.io.Storage;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Installs a component from a local archive:
 * InstallExample &lt;manifest.json&gt; &lt;archive.zip&gt; &lt;components-dir&gt; &lt;worker.properties&gt;
 */
public class InstallExample {
    private static final String PLUGIN_PATH = "plugin.path";

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: InstallExample <manifest.json> <archive.zip> <components-dir> <worker.properties>");
            // Stop before any storage work, because every step below indexes args 0 to 3.
            System.exit(1);
        }
        Storage storage = new ConfluentHubStorage();
        // Stays null until createTmpDir succeeds, so finally only deletes a directory that was
        // really made.
        File tmpDir = null;
        // Exit is deferred to after finally, since System.exit inside try would end the JVM before
        // the temp directory is deleted.
        boolean failed = false;
        try {
            PluginManifest manifest = storage.loadManifest(args[0]);
            System.out.println("Installing " + manifest.getName() + " " + manifest.getVersion());

            tmpDir = storage.createTmpDir("install-example");
            File copy = new File(tmpDir, "archive.zip");
            try (InputStream is = new FileInputStream(args[1])) {
                // The copy is checked against the manifest's md5 and sha1 before anything is
                // unzipped; a mismatch throws SECURITY_ISSUES.
                storage.verifiedCopy(is, copy.getPath(), manifest.getArchive());
            }

            File target = new File(args[2], manifest.getName());
            if (storage.exists(target.getPath())) {
                // An earlier install under the same name is cleared so its files don't mix with
                // the new ones.
                storage.delete(target.getPath());
            }
            storage.unzip(copy, target);
            System.out.println("Installed into " + target + ":");
            storage.list(target.getPath(), p -> System.out.println("  " + p.getFileName()), false);

            // The parent of target is components-dir, as an absolute path. For example,
            // /opt/components/comp gives /opt/components.
            String pluginDir = storage.getParentDirectoryPath(target.getPath());
            List<String> pluginPath = storage.getPropertyValues(args[3], PLUGIN_PATH);
            // Adding only when absent keeps a repeated install from listing the same folder twice.
            if (!pluginPath.contains(pluginDir)) {
                pluginPath.add(pluginDir);
            }
            storage.updateConfig(args[3], PLUGIN_PATH, pluginPath);
            System.out.println(args[3] + ":");
            storage.readLines(args[3]).forEach(line -> System.out.println("  " + line));
        } catch (ConfluentHubClientException e) {
            System.err.println(e.getMessage() + " (" + e.getExitCode() + ")");
            failed = true;
        } finally {
            if (tmpDir != null) {
                storage.delete(tmpDir.getPath());
            }
        }
        if (failed) {
            System.exit(1);
        }
    }
}
