package com.lanretro.apk;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Hashes APK contents with SHA-256, so every digest produced here is 32 bytes.
 */
public final class ApkDigest
{
    // SHA-256 of every META-INF/*.SF entry in the archive
    private static List collectSignatureDigests(ZipFile zipFile)
    {
        // Entry names are upper-cased before matching, so "meta-inf/cert.sf" is counted too.
        Enumeration entries = zipFile.entries();
        List signatureEntries = new ArrayList();

        while(entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            if(!entry.isDirectory()) {
                String entryName = entry.getName().toUpperCase();
                if(entryName.startsWith("META-INF/") && entryName.endsWith(".SF")) {
                    signatureEntries.add(entry);
                }
            }
        }

        // One MessageDigest is reused for every entry; digest() resets it, so each entry's hash is
        // independent.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to create SHA-256 message digest", e);
        }

        // The list follows zip entry order; combineDigests sorts before combining, so that order
        // does not affect the result.
        ArrayList digests = new ArrayList(signatureEntries.size());
        Iterator iterator = signatureEntries.iterator();

        while(iterator.hasNext()) {
            ZipEntry signatureEntry = (ZipEntry)iterator.next();

            try {
                byte[] entryDigest = digestStream(zipFile.getInputStream(signatureEntry), digest);
                digests.add(entryDigest);
            } catch (IOException e) {
                throw new RuntimeException("IO error reading zip entry: " + signatureEntry.getName(), e);
            }
        }

        return digests;
    }

    // Digest over the sorted signing certificates followed by the APK's AndroidManifest.xml
    public static byte[] getPackageDigest(PackageInfo packageInfo, String apkPath)
    {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to create SHA-256 message digest", e);
        }

        Signature[] signatures = packageInfo.signatures;
        if(signatures != null && signatures.length != 0) {
            String[] signatureStrings = new String[signatures.length];

            for(int i = 0; i < signatures.length; ++i) {
                signatureStrings[i] = signatures[i].toCharsString();
            }

            // Sorting makes the result independent of the order of PackageInfo.signatures.
            Arrays.sort(signatureStrings);

            try {
                for(int i = 0; i < signatureStrings.length; ++i) {
                    digest.update(signatureStrings[i].getBytes("UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Returns null, not a partial digest, if UTF-8 encoding is unavailable.
                return null;
            }

            ZipFile zipFile = null;

            byte[] manifestDigest;
            try {
                zipFile = new ZipFile(apkPath);
                ZipEntry manifestEntry = zipFile.getEntry("AndroidManifest.xml");
                // digestStream continues the same digest, so the returned bytes cover the
                // certificate strings and then the manifest bytes.
                manifestDigest = digestStream(zipFile.getInputStream(manifestEntry), digest);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if(zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Null is returned when there are no signatures or the APK cannot be read.
            return manifestDigest;
        } else {
            return null;
        }
    }

    /**
     * Feeds the stream into the digest's current state and then finalises it. The stream is not
     * closed here; closing the ZipFile releases it.
     */
    private static byte[] digestStream(InputStream stream, MessageDigest digest) throws IOException
    {
        byte[] buffer = new byte[1024];

        int read;
        for(read = stream.read(buffer); read > 0; read = stream.read(buffer)) {
            digest.update(buffer, 0, read);
        }

        return digest.digest();
    }

    public static byte[] getApkDigest(String apkPath)
    {
        ZipFile zipFile = null;

        byte[] result;
        try {
            zipFile = new ZipFile(apkPath);
            return combineDigests(zipFile);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("APK not found: " + apkPath, e);
        } catch (ZipException e) {
            result = null;
        } catch (IOException e) {
            throw new RuntimeException("IO Error opening APK: " + apkPath, e);
        } finally {
            if(zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // A single distinct signature digest is returned as is; several are hashed together in sorted order
    private static byte[] combineDigests(ZipFile zipFile)
    {
        List digests = collectSignatureDigests(zipFile);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to create SHA-256 message digest", e);
        }

        byte[] result;
        // No .SF entry gives null.
        if(digests.isEmpty()) {
            result = null;
        } else {
            combined: {
                byte[] single;
                if(digests.size() == 1) {
                    single = (byte[])digests.get(0);
                } else {
                    // The TreeSet compares contents, so byte-identical digests collapse into one
                    // entry.
                    TreeSet sortedDigests = new TreeSet(new ByteArrayComparator());
                    sortedDigests.addAll(digests);
                    // Several .SF files with identical content give the same result as a single
                    // file.
                    if(sortedDigests.size() == 1) {
                        single = (byte[])sortedDigests.first();
                    } else {
                        // Sorting fixes the order, so the combined hash does not depend on zip
                        // entry order.
                        digest.reset();
                        Iterator iterator = sortedDigests.iterator();

                        while(iterator.hasNext()) {
                            byte[] entryDigest = (byte[])iterator.next();
                            digest.update(entryDigest);
                        }

                        result = digest.digest();
                        break combined;
                    }
                }

                result = single;
            }
        }

        return result;
    }
}
