/*
 * Stand-in for the mobile scan engine (outside code that can't be had): matches what it is
 * given against the definition files it loaded.
 *
 * A definitions folder holds text files that start with the line "STARDEFS" (other files, such as
 * what an update left next to them, are not definitions), then tab-separated lines ('#' starts a
 * comment):
 *   sequence  <number>                          the definitions sequence (the highest one counts)
 *   sha256    <hex digest of a file>  <type>  <threat name>
 *   package   <package name>          <type>  <threat name>
 *   cert      <hex SHA-256 of a signing certificate>  <type>  <threat name>
 * The type is reported as is: "custom blocked" and "custom disallowed" are the black/white-list
 * entries, anything else is malware.
 */
package com.lanretro.starmobile.engine;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StarScanner implements MobileSecurityScanner {
    private final String engineVersion;
    private final int engineSequence;
    private Map<String, String[]> entries = new HashMap<String, String[]>();
    private long defsSequence = -1;

    StarScanner(String engineVersion, int engineSequence) {
        this.engineVersion = engineVersion;
        this.engineSequence = engineSequence;
    }

    @Override
    public void loadDefinitions(File dir) throws MobileSecurityEngineException {
        List<File> dirs = new ArrayList<File>();
        dirs.add(dir);
        loadDefinitions(dirs);
    }

    /** Loads all folders as one set; the set in use changes only when all of them load. */
    @Override
    public synchronized void loadDefinitions(List dirs) throws MobileSecurityEngineException {
        Map<String, String[]> loaded = new HashMap<String, String[]>();
        long sequence = -1;
        for (Object o : dirs) {
            File[] files = ((File) o).listFiles();
            if (files == null) {
                throw new MobileSecurityEngineException("Not a definitions folder: " + o, 2);
            }
            for (File file : files) {
                if (file.isFile()) {
                    sequence = Math.max(sequence, readFile(file, loaded));
                }
            }
        }
        if (sequence < 0) {
            throw new MobileSecurityEngineException("No definitions sequence found in " + dirs, 2);
        }
        entries = loaded;
        defsSequence = sequence;
    }

    private static long readFile(File file, Map<String, String[]> loaded) throws MobileSecurityEngineException {
        long sequence = -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null || !line.trim().equals("STARDEFS")) {
                return -1;
            }
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                if (f[0].equals("sequence") && f.length == 2) {
                    sequence = Long.parseLong(f[1].trim());
                } else if ((f[0].equals("sha256") || f[0].equals("package") || f[0].equals("cert")) && f.length == 4) {
                    String value = f[0].equals("package") ? f[1] : f[1].toLowerCase(Locale.ENGLISH);
                    loaded.put(f[0] + ":" + value, new String[] {f[3], f[2]});
                } else {
                    throw new MobileSecurityEngineException("Bad definition line in " + file + ": " + line, 2);
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new MobileSecurityEngineException("Cannot read definitions " + file, e, 2);
        }
        return sequence;
    }

    @Override
    public synchronized List malwareScanFile(Map params) throws MobileSecurityEngineException {
        if (defsSequence < 0) {
            throw new MobileSecurityEngineException("No definitions loaded", 2);
        }
        String path = (String) params.get(1);
        PackageInfo pkg = (PackageInfo) params.get(2);
        String subject = path != null ? path : pkg.packageName;
        List<Map<Integer, String>> found = new ArrayList<Map<Integer, String>>();
        if (path != null && new File(path).isFile()) {
            report(found, "sha256:" + digest(path), subject);
        }
        if (pkg != null) {
            report(found, "package:" + pkg.packageName, subject);
            if (pkg.signatures != null) {
                for (Signature signature : pkg.signatures) {
                    report(found, "cert:" + hex(sha256().digest(signature.toByteArray())), subject);
                }
            }
        }
        return found;
    }

    private void report(List<Map<Integer, String>> found, String key, String subject) {
        String[] entry = entries.get(key);
        if (entry != null) {
            Map<Integer, String> detection = new HashMap<Integer, String>();
            detection.put(1, entry[0]);
            detection.put(2, subject);
            detection.put(3, entry[1]);
            found.add(detection);
        }
    }

    private static String digest(String path) throws MobileSecurityEngineException {
        MessageDigest md = sha256();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new MobileSecurityEngineException("Cannot read " + path, e, 4);
        }
        return hex(md.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public Object getProperty(int id) {
        switch (id) {
            case 1:
                return engineVersion;
            case 2:
                return Integer.valueOf(engineSequence);
            case 3:
                return Long.valueOf(defsSequence);
            default:
                return null;
        }
    }
}
