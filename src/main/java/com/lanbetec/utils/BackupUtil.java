/*
 * Creates and restores zip backups by running the mysqldump and mysql clients through run, which
 * hands over the password in the environment and turns a non-zero exit into an IOException that
 * carries the client's stderr. backup dumps the database to a temp file before opening the zip,
 * then writes the dump followed by every regular file under the upload folder. restore reads
 * entries in whatever order the zip holds them, stages the dump in a temp file, and writes upload
 * entries under the upload folder. Only after the whole zip has been read does it feed the dump to
 * mysql. Each temp file is removed in a finally block.
 */
package com.lanbetec.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A backup is a zip holding "db.sql", a mysqldump of the database, and the upload folder under
 * "upload/".
 */
public class BackupUtil {

    private static final String DUMP_ENTRY = "db.sql";
    private static final String UPLOAD_PREFIX = "upload/";

    /**
     * Returns the file name of the new zip in backupDir.
     */
    public static String backup(String dbUser, String dbPwd, String dbName, String uploadDir, String backupDir,
                                String mysqldumpPath, String dbHost, String dbPort) throws IOException, InterruptedException {
        // The millisecond stamp keeps two backups made in the same second apart; the zip is
        // written straight into backupDir, which must already exist.
        String fileName = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".zip";
        Path dump = Files.createTempFile("gallery-dump", ".sql");
        try {
            // --single-transaction makes mysqldump read from one consistent snapshot of
            // transactional tables. stdout goes to the temp file, and a failing dump throws before
            // the zip is opened.
            run(List.of(mysqldumpPath, "-h", dbHost, "-P", dbPort, "-u", dbUser, "--single-transaction", dbName),
                    dbPwd, null, dump.toFile());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(backupDir, fileName)))) {
                zip.putNextEntry(new ZipEntry(DUMP_ENTRY));
                // Each entry must be closed before the next putNextEntry.
                Files.copy(dump, zip);
                zip.closeEntry();
                Path upload = Paths.get(uploadDir);
                if (Files.isDirectory(upload)) {
                    try (Stream<Path> files = Files.walk(upload)) {
                        // Casting the stream to Iterable allows a plain for loop, so Files.copy
                        // can throw IOException here, which a lambda could not. Directories are
                        // skipped, so empty folders are not stored.
                        for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            // Names are made relative to the upload folder, with Windows
                            // separators turned into '/': a file at album_5\a.png becomes
                            // "upload/album_5/a.png".
                            zip.putNextEntry(new ZipEntry(UPLOAD_PREFIX + upload.relativize(p).toString().replace('\\', '/')));
                            Files.copy(p, zip);
                            zip.closeEntry();
                        }
                    }
                }
            }
        } finally {
            Files.deleteIfExists(dump);
        }
        return fileName;
    }

    /**
     * Loads the dump back through the mysql client and writes the files into the upload folder.
     */
    public static void restore(String zipPath, String dbUser, String dbPwd, String dbName, String uploadDir,
                               String mysqlPath, String dbHost, String dbPort) throws IOException, InterruptedException {
        // Absolute and normalized, so the startsWith check below compares paths of the same form.
        Path upload = Paths.get(uploadDir).toAbsolutePath().normalize();
        Path dump = Files.createTempFile("gallery-restore", ".sql");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(DUMP_ENTRY)) {
                    // REPLACE_EXISTING is needed because createTempFile has already created the
                    // file. If the zip has no db.sql entry, the dump stays empty.
                    Files.copy(zip, dump, StandardCopyOption.REPLACE_EXISTING);
                } else if (e.getName().startsWith(UPLOAD_PREFIX) && !e.isDirectory()) {
                    // normalize collapses "..", so an entry such as "upload/../x" resolves outside
                    // the folder and the next line skips it.
                    Path target = upload.resolve(e.getName().substring(UPLOAD_PREFIX.length())).normalize();
                    if (!target.startsWith(upload)) continue;
                    Files.createDirectories(target.getParent());
                    // Existing files with the same name are overwritten; files absent from the zip
                    // are left in place.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Runs only after every entry has been read, so a failing mysql leaves the extracted
            // files in place.
            run(List.of(mysqlPath, "-h", dbHost, "-P", dbPort, "-u", dbUser, dbName), dbPwd, dump.toFile(), null);
        } finally {
            Files.deleteIfExists(dump);
        }
    }

    /**
     * The password reaches the client through MYSQL_PWD, not the command line.
     */
    private static void run(List<String> command, String dbPwd, File in, File out) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // MYSQL_PWD is read by the MySQL clients, which keeps the password out of the command
        // line; a null password becomes an empty value.
        pb.environment().put("MYSQL_PWD", dbPwd == null ? "" : dbPwd);
        if (in != null) pb.redirectInput(in);
        if (out != null) pb.redirectOutput(out);
        // stderr goes to a file rather than a pipe, so nothing needs to drain it while waitFor
        // blocks; its text is used in the failure message.
        Path err = Files.createTempFile("gallery-db", ".err");
        pb.redirectError(err.toFile());
        try {
            int code = pb.start().waitFor();
            if (code != 0) {
                // For example, "/usr/bin/mysqldump exited with 2: " followed by the client's error
                // text.
                throw new IOException(command.get(0) + " exited with " + code + ": " + Files.readString(err).trim());
            }
        } finally {
            Files.deleteIfExists(err);
        }
    }
}
