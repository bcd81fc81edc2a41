/*
 * Implements Storage on the local filesystem. It streams downloaded archives to disk while
 * checking their MD5 and SHA-1 digests, and it unpacks zip archives into a directory, refusing any
 * entry that resolves outside it. It also deletes trees, lists directories, creates temporary
 * directories, loads manifests, and reads or rewrites properties-style config files whose list
 * values are comma-separated. The class holds no instance state, so calls can come in any order;
 * the private unzip relies on createDirectories, and getParentDirectoryPath relies on exists.
 * Handled I/O and configuration errors are rethrown as ConfluentHubClientException with an
 * ExitCode that callers can map to a process exit status.
 */
package io.confluent.connect.hub.io;

import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.utils.IOUtils;
import io.confluent.connect.hub.utils.NamingUtils;
import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ConfluentHubStorage implements Storage {
    private static final String MD_5_ALG = "MD5";
    private static final String SHA_1_ALG = "SHA-1";
    /**
     * Public list delimiter for both property methods below. With it, "plugin.path=/a,/b" reads
     * back as the two values /a and /b, and a list passed to updateConfig is stored under the key
     * as separate values.
     */
    public static final char PLUGIN_PATH_DELIMITER = ',';
    private static final String UNABLE_TO_DELETE_FILE_DIR_MSG = "Unable to delete file/directory";
    private static final String UNABLE_TO_CREATE_TMP_DIR_MSG = "Unable to create temporary directory";
    private static final String UNABLE_TO_LOAD_MANIFEST_FROM_FILE_MSG = "Unable to load component's manifest from a file";
    private static final String UNABLE_TO_CREATE_DIRECTORY_MSG = "Unable to create directory";
    private static final String UNABLE_TO_SCAN_MSG = "Unable to scan installation path";
    private static final String MD5_VERIFICATION_FAILED_MSG = "md5 checksum verification failed";
    private static final String SHA1_VERIFICATION_FAILED_MSG = "sha1 checksum verification failed";
    private static final String UNABLE_TO_COPY_DATA_MSG = "Unable to copy and verify data";
    private static final String UNABLE_TO_FIND_ALG_MSG = "Unable to find a cryptographic algorithm";
    private static final String INVALID_ARCHIVE_MSG = "The specified file is either empty or not an archive";
    private static final String UNABLE_TO_PROCESS_ARCHIVE_ENTRY_MSG = "Unable to extract entry: ";
    private static final String FILE_NOT_FOUND_MSG = "File '%s' was not found";
    private static final String UNABLE_TO_READ_FILE_MSG = "Unable to read file '%s'";
    private static final String UNABLE_TO_UPDATE_WORKER_CONFIG_MSG = "Unable to update Worker's configuration file %s";
    private static final String BAD_ENTRY_MSG = "Bad entry: ";

    @Override
    public void verifiedCopy(InputStream is, String outputFilePath, PluginArchive archive) {
        IOUtils.trace("Copying data from input stream to file {}", outputFilePath);
        // The digest streams are chained so that a single read pass updates both digests: bytes
        // flow from is through md5Is, then sha1Dis, then into os.
        try (DigestInputStream md5Is = new DigestInputStream(is, MessageDigest.getInstance(MD_5_ALG));
             DigestInputStream sha1Dis = new DigestInputStream(md5Is, MessageDigest.getInstance(SHA_1_ALG));
             FileOutputStream os = new FileOutputStream(outputFilePath)
        ) {
            // copyLarge drains the input to its end and returns a long, so archives larger than 2
            // GB are counted correctly.
            long bytesCopied = org.apache.commons.io.IOUtils.copyLarge(sha1Dis, os);
            IOUtils.trace("{} bytes saved to disk", bytesCopied);
            // Digests are read only after the copy has finished, so each one covers the whole
            // content; digest() also resets the underlying MessageDigest.
            byte[] md5Digest = md5Is.getMessageDigest().digest();
            byte[] sha1Digest = sha1Dis.getMessageDigest().digest();
            // A missing checksum only logs a warning, but a mismatch fails with SECURITY_ISSUES.
            // The comparison is exact string equality against byteArray2Hex output, so the letter
            // case of the expected value matters.
            if(archive.getMd5() == null) {
                IOUtils.warn("Component doesn't have md5 checksum");
            } else if(!archive.getMd5().equals(NamingUtils.byteArray2Hex(md5Digest))) {
                throw new ConfluentHubClientException(MD5_VERIFICATION_FAILED_MSG, ExitCode.SECURITY_ISSUES);
            }
            if(archive.getSha1() == null) {
                IOUtils.warn("Component doesn't have sha1 checksum");
            } else if(!archive.getSha1().equals(NamingUtils.byteArray2Hex(sha1Digest))) {
                throw new ConfluentHubClientException(SHA1_VERIFICATION_FAILED_MSG, ExitCode.SECURITY_ISSUES);
            }
        } catch (IOException e) {
            // The ConfluentHubClientException thrown above for a mismatch is not an IOException,
            // so it passes these handlers untouched and keeps its own exit code.
            throw new ConfluentHubClientException(UNABLE_TO_COPY_DATA_MSG, e, ExitCode.FS_RW);
        } catch (NoSuchAlgorithmException e) {
            throw new ConfluentHubClientException(UNABLE_TO_FIND_ALG_MSG, e, ExitCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public void unzip(File sourceFile, File outputDir) {
        IOUtils.trace("Unzipping file {} to {}", sourceFile.getPath(), outputDir.getPath());
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                throw new ConfluentHubClientException("Failed to create output directory: " + outputDir, ExitCode.FS_RW);
            }
        }
        // The try-with-resources closes the zip stream even when the private unzip throws.
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(sourceFile.getPath()))) {
            unzip(input, outputDir);
        } catch (ConfluentHubClientException e) {
            // Rethrown unchanged so specific exit codes such as ENTRY_OUTSIDE_TARGET_DIR or
            // INVALID_OPTS_OR_ARGS are not replaced by the UNKNOWN_ERROR wrapper below.
            throw e;
        }
        catch (Exception e) {
            throw new ConfluentHubClientException("Failed to unzip '" + sourceFile + "' into '" + outputDir + "'", e, ExitCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Walks the entries once and writes each file entry under outputDir. Directory entries are
     * skipped because each file's parent directories are created on demand.
     */
    private void unzip(ZipInputStream input, File outputDir) throws IOException {
        long bytesCopied = 0L;
        ZipEntry entry;
        Path destinationDirCanonicalPath = outputDir.getCanonicalFile().toPath();
        while ((entry = input.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            // Drops the first path component, so "conn-1.0/lib/a.jar" becomes "lib/a.jar". A name
            // with no slash gives indexOf -1, so it starts at index 0 and is kept whole.
            String entryName = entry.getName().substring(entry.getName().indexOf('/') + 1);
            File destinationFile = new File(outputDir, entryName);
            // Canonical paths resolve "..", so "conn/../../etc/x" lands outside the target and is
            // rejected. Path.startsWith compares whole name elements, so "/opt/dir2/f" does not
            // count as being inside "/opt/dir".
            Path destinationFileCanonicalPath = destinationFile.getCanonicalFile().toPath();
            //Make sure that the entry stays inside the target installation directory
            if (!destinationFileCanonicalPath.startsWith(destinationDirCanonicalPath)) {
                throw new ConfluentHubClientException(BAD_ENTRY_MSG + entry.getName(), ExitCode.ENTRY_OUTSIDE_TARGET_DIR);
            }
            File parent = destinationFile.getParentFile();
            createDirectories(parent.getPath());
            try (FileOutputStream output = new FileOutputStream(destinationFile)) {
                // Reading the ZipInputStream stops at the end of the current entry, so each output
                // file receives exactly one entry's bytes. The total is summed across all entries.
                bytesCopied += org.apache.commons.io.IOUtils.copyLarge(input, output);
            } catch (Exception e) {
                throw new ConfluentHubClientException(UNABLE_TO_PROCESS_ARCHIVE_ENTRY_MSG + entry.getName(), e, ExitCode.UNKNOWN_ERROR);
            }
        }
        input.closeEntry();
        // A zero total covers a stream with no entries, one with only directories, or one with
        // only empty files. All of these are reported as bad input rather than an I/O fault.
        if (bytesCopied == 0L) {
            throw new ConfluentHubClientException(INVALID_ARCHIVE_MSG, ExitCode.INVALID_OPTS_OR_ARGS);
        }
    }

    @Override
    public void delete(String path) {
        IOUtils.trace("Deleting {}", path);
        try {
            Path pathToDelete = Paths.get(path);
            try (Stream<Path> paths = Files.walk(pathToDelete)) {
                // Reverse natural order puts deeper paths first ("/a/b/c", then "/a/b", then
                // "/a"), so directories are emptied before their own deletion is tried. The
                // boolean results of File.delete are not checked.
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        } catch (IOException e) {
            throw new ConfluentHubClientException(UNABLE_TO_DELETE_FILE_DIR_MSG, e, ExitCode.FS_RW);
        }
    }

    @Override
    public void list(String path, Consumer<Path> consumer, boolean dirsOnly) {
        IOUtils.trace("Scanning path {}", path);
        // Files.list returns only the direct children, not the whole subtree. The consumer sees
        // them in the stream's order, and the try closes the directory stream.
        try (Stream<Path> paths = Files.list(Paths.get(path))) {
            if(dirsOnly) {
                paths.filter(p -> Files.isDirectory(p))
                        .forEach(consumer);
            } else {
                paths.forEach(consumer);
            }
        } catch (IOException e) {
            throw new ConfluentHubClientException(UNABLE_TO_SCAN_MSG, e, ExitCode.FS_RW);
        }
    }

    @Override
    public File createTmpDir(String prefix) {
        IOUtils.trace("Creating temporary directory");
        try {
            Path tmpPath = Files.createTempDirectory(prefix);
            File tmpDir = tmpPath.toFile();
            // deleteOnExit removes the directory at JVM shutdown only if it is empty by then,
            // because File deletion fails on a non-empty directory.
            tmpDir.deleteOnExit();
            IOUtils.trace("Created temporary directory: {}", tmpDir.getPath());
            return tmpDir;
        } catch (IOException e) {
            throw new ConfluentHubClientException(UNABLE_TO_CREATE_TMP_DIR_MSG, e, ExitCode.FS_RW);
        }
    }

    @Override
    public PluginManifest loadManifest(String path) {
        try (FileInputStream fis = new FileInputStream(path)) {
            return PluginManifest.fromJson(fis);
        } catch (IOException e) {
            throw new ConfluentHubClientException(UNABLE_TO_LOAD_MANIFEST_FROM_FILE_MSG, e, ExitCode.FS_RW);
        }
    }

    @Override
    public List<String> readLines(String path) {
        try (InputStream is = new FileInputStream(path)
        ) {
            // Uses the platform default charset, unlike the property methods, which read and write
            // UTF-8.
            return org.apache.commons.io.IOUtils.readLines(is, Charset.defaultCharset());
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass.
            // Neither handler attaches the original exception as the cause.
            throw new ConfluentHubClientException(String.format(FILE_NOT_FOUND_MSG, path), ExitCode.FS_RW);
        } catch (IOException e) {
            throw new ConfluentHubClientException(String.format(UNABLE_TO_READ_FILE_MSG, path), ExitCode.FS_RW);
        }
    }

    @Override
    public List<String> getPropertyValues(String path, String key) {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            PropertiesConfiguration pc = new PropertiesConfiguration();
            pc.setListDelimiterHandler(new DefaultListDelimiterHandler(PLUGIN_PATH_DELIMITER));
            pc.read(reader);
            // Values are split on the comma delimiter. A missing key yields an empty array, which
            // becomes an empty list; either way the caller gets a mutable ArrayList.
            String[] stringArray = pc.getStringArray(key);
            if(stringArray == null || stringArray.length == 0) {
                return new ArrayList<>();
            }
            return new ArrayList<>(Arrays.asList(stringArray));
        } catch (ConfigurationException | IOException e) {
            throw new ConfluentHubClientException(String.format(UNABLE_TO_UPDATE_WORKER_CONFIG_MSG, path), e, ExitCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public void updateConfig(String path, String key, List<String> values) {
        try {
            PropertiesConfiguration pc = new PropertiesConfiguration();
            pc.setListDelimiterHandler(new DefaultListDelimiterHandler(PLUGIN_PATH_DELIMITER));
            File configFile = new File(path);
            // If no file exists, the configuration starts empty, so the write below creates a file
            // that holds only this key.
            if(configFile.exists()) {
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                    pc.read(reader);
                }
            }
            // Replaces any existing values for the key. Other keys read from the file stay in pc
            // and are written back with it.
            pc.setProperty(key, values);
            // The file is rewritten in full from pc, which is why it had to be read first.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
                pc.write(writer);
            }
        } catch (ConfigurationException | IOException e) {
            throw new ConfluentHubClientException(String.format(UNABLE_TO_UPDATE_WORKER_CONFIG_MSG, path), e, ExitCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public String getParentDirectoryPath(String absPath) {
        // Checked first so a missing path fails with a readable message instead of failing later
        // during path handling.
        if(!exists(absPath)) throw new ConfluentHubClientException(String.format(FILE_NOT_FOUND_MSG, absPath), ExitCode.FS_RW);
        Path path = Paths.get(absPath);
        // returns null value if path is a root
        Path parent = path.getParent();
        // For a directory the result is one level up: "/opt/plugins/conn" gives "/opt/plugins".
        // For a file it is two levels up: "/opt/plugins/conn/manifest.json" also gives
        // "/opt/plugins".
        Path result;
        // Parent relates to file or directory?
        if(path.toFile().isDirectory()) {
            // Directory is related
            result = parent;
        } else {
            // File is related
            result = parent.getParent();
        }
        return result.toFile().getAbsolutePath();
    }

    @Override
    public boolean exists(String path) {
        // Files.exists follows symbolic links, so a link whose target is missing reports false.
        return Files.exists(Paths.get(path));
    }

    @Override
    public void createDirectories(String path) {
        IOUtils.trace("Creating directory recursively: {}", path);
        try {
            // Succeeds without error when the directory already exists. It throws if some path
            // element exists but is not a directory, and that failure is logged before being
            // wrapped.
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            IOUtils.error(e.getMessage());
            throw new ConfluentHubClientException(UNABLE_TO_CREATE_DIRECTORY_MSG, e, ExitCode.FS_RW);
        }
    }
}
