/*
 * Pins the behaviour of ConfluentHubStorage against real files under a JUnit temp directory. It
 * covers checksum-verified copies, unzipping that drops the archive's top folder, manifest
 * parsing, properties rewrites and directory helpers. Failure cases go through assertFails, which
 * checks both the exception type and its ExitCode, so a changed category fails a test just as a
 * missing throw does.
 */
package io.confluent.connect.hub.io;

import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfluentHubStorageTest {
    /**
     * The digests below belong to exactly these bytes; changing DATA means recomputing both
     * constants.
     */
    private static final byte[] DATA = "hello\n".getBytes(StandardCharsets.UTF_8);
    // md5sum and sha1sum of "hello\n"
    private static final String MD5 = "b1946ac92492d2347c6235b4d2611184";
    private static final String SHA1 = "f572d396fae9206628714fb2ce00f72e94f2258f";

    /**
     * JUnit 5 builds a new test instance for each method, so each test gets its own storage.
     */
    private final Storage storage = new ConfluentHubStorage();

    /**
     * Each test gets a new directory that is deleted afterwards, so zip() can reuse one file name.
     */
    @TempDir
    Path tmp;

    /**
     * The exception is returned so a caller can also check its message, as the readLines test
     * does.
     */
    private static ConfluentHubClientException assertFails(ExitCode code, Executable call) {
        ConfluentHubClientException e = assertThrows(ConfluentHubClientException.class, call);
        assertEquals(code, e.getExitCode());
        return e;
    }

    private static PluginArchive archive(String md5, String sha1) {
        PluginArchive archive = new PluginArchive();
        archive.setMd5(md5);
        archive.setSha1(sha1);
        return archive;
    }

    /**
     * Names ending in "/" become empty directory entries. Every other entry holds its own name as
     * content, which lets the unzip test tell where each entry landed.
     */
    private File zip(String... names) throws IOException {
        File file = tmp.resolve("archive.zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zos.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zos.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    @Test
    void verifiedCopyChecksMd5AndSha1() throws IOException {
        Path out = tmp.resolve("out.zip");
        storage.verifiedCopy(new ByteArrayInputStream(DATA), out.toString(), archive(MD5, SHA1));
        assertArrayEquals(DATA, Files.readAllBytes(out));

        // Null checksums skip verification: the copy still succeeds.
        storage.verifiedCopy(new ByteArrayInputStream(DATA), out.toString(), archive(null, null));
        assertArrayEquals(DATA, Files.readAllBytes(out));

        // Each call puts a wrong digest in exactly one field, md5 here and sha1 next, so each
        // check must fail on its own.
        assertFails(ExitCode.SECURITY_ISSUES, () -> storage.verifiedCopy(
                new ByteArrayInputStream(DATA), out.toString(), archive(SHA1, SHA1)));
        assertFails(ExitCode.SECURITY_ISSUES, () -> storage.verifiedCopy(
                new ByteArrayInputStream(DATA), out.toString(), archive(MD5, MD5)));
    }

    @Test
    void unzipDropsTheTopFolder() throws IOException {
        // target does not exist beforehand, so unzip must create it.
        File target = tmp.resolve("components/comp").toFile();
        // The top folder comp-1.0/ is dropped: comp-1.0/lib/a.jar lands at target/lib/a.jar, while
        // README, which has no top folder, stays at target/README.
        storage.unzip(zip("comp-1.0/", "comp-1.0/manifest.json", "comp-1.0/lib/a.jar", "README"), target);
        // The content is the entry's full name as zip() wrote it, which proves this file came from
        // comp-1.0/manifest.json.
        assertEquals("comp-1.0/manifest.json",
                new String(Files.readAllBytes(target.toPath().resolve("manifest.json")), StandardCharsets.UTF_8));
        assertTrue(new File(target, "lib/a.jar").isFile());
        assertTrue(new File(target, "README").isFile());
    }

    @Test
    void unzipRefusesEntriesOutsideTheTargetAndEmptyArchives() throws IOException {
        File target = tmp.resolve("target").toFile();
        // With the top folder dropped, the entry becomes ../evil.txt, which under tmp/target
        // points at tmp/evil.txt, the file checked next.
        assertFails(ExitCode.ENTRY_OUTSIDE_TARGET_DIR, () -> storage.unzip(zip("comp-1.0/../evil.txt"), target));
        assertFalse(Files.exists(tmp.resolve("evil.txt")));

        // An archive holding only its top folder has nothing to install and is refused as invalid
        // arguments.
        assertFails(ExitCode.INVALID_OPTS_OR_ARGS, () -> storage.unzip(zip("comp-1.0/"), target));
    }

    @Test
    void loadManifestIgnoresUnknownKeys() throws IOException {
        Path file = tmp.resolve("manifest.json");
        // owner and archive.size have no fields in the entity classes; they must be skipped, not
        // rejected.
        Files.write(file, ("{\"name\": \"comp\", \"version\": \"1.0\", \"owner\": {\"username\": \"me\"},"
                + " \"archive\": {\"md5\": \"" + MD5 + "\", \"sha1\": \"" + SHA1 + "\", \"size\": 6}}")
                .getBytes(StandardCharsets.UTF_8));
        PluginManifest manifest = storage.loadManifest(file.toString());
        assertEquals("comp", manifest.getName());
        assertEquals("1.0", manifest.getVersion());
        assertEquals(MD5, manifest.getArchive().getMd5());
        assertEquals(SHA1, manifest.getArchive().getSha1());
    }

    @Test
    void updateConfigWritesTheListAndKeepsOtherKeys() throws IOException {
        String created = tmp.resolve("new.properties").toString();
        // The file does not exist yet, so updateConfig creates it. The order /b, /a comes back
        // unchanged, so values are not sorted.
        storage.updateConfig(created, "plugin.path", Arrays.asList("/b", "/a"));
        assertEquals(Arrays.asList("/b", "/a"), storage.getPropertyValues(created, "plugin.path"));

        Path worker = tmp.resolve("worker.properties");
        Files.write(worker, "group.id=g\nplugin.path=/opt/one\n".getBytes(StandardCharsets.UTF_8));
        List<String> values = storage.getPropertyValues(worker.toString(), "plugin.path");
        // The returned list must accept adds, since callers append to it before writing it back.
        values.add("/opt/two");
        storage.updateConfig(worker.toString(), "plugin.path", values);
        assertEquals(Arrays.asList("/opt/one", "/opt/two"), storage.getPropertyValues(worker.toString(), "plugin.path"));
        // Rewriting plugin.path leaves group.id as it was.
        assertEquals(Collections.singletonList("g"), storage.getPropertyValues(worker.toString(), "group.id"));
        // A missing key gives an empty list, not null or an exception.
        assertTrue(storage.getPropertyValues(worker.toString(), "missing").isEmpty());
    }

    @Test
    void readLinesReadsAFileAndNamesAMissingOne() throws IOException {
        Path file = tmp.resolve("lines.txt");
        Files.write(file, "a\nb\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("a", "b"), storage.readLines(file.toString()));

        String missing = tmp.resolve("missing.txt").toString();
        // A missing file fails with FS_RW, and the message names the path.
        assertTrue(assertFails(ExitCode.FS_RW, () -> storage.readLines(missing)).getMessage().contains(missing));
    }

    @Test
    void foldersAreCreatedListedAndDeleted() throws IOException {
        Path components = tmp.resolve("components");
        Path comp = components.resolve("comp");
        // One call creates components, comp and lib.
        storage.createDirectories(comp.resolve("lib").toString());
        Files.write(comp.resolve("manifest.json"), DATA);
        String expected = components.toFile().getAbsolutePath();
        assertEquals(expected, storage.getParentDirectoryPath(comp.toString()));
        // The folder comp and the file inside it both yield the absolute components path; a path
        // that does not exist fails with FS_RW.
        assertEquals(expected, storage.getParentDirectoryPath(comp.resolve("manifest.json").toString()));
        assertFails(ExitCode.FS_RW, () -> storage.getParentDirectoryPath(tmp.resolve("none").toString()));

        List<Path> dirs = new ArrayList<>();
        // comp holds lib and manifest.json: dirsOnly true keeps only lib, and false passes both.
        storage.list(comp.toString(), dirs::add, true);
        assertEquals(Collections.singletonList(comp.resolve("lib")), dirs);
        List<Path> all = new ArrayList<>();
        storage.list(comp.toString(), all::add, false);
        assertEquals(2, all.size());

        // components still holds comp, lib and a file, so delete must remove a non-empty tree.
        storage.delete(components.toString());
        assertFalse(storage.exists(components.toString()));
    }
}
