/*
 * Checks ApkDigest on zip files built in a temporary folder. getApkDigest is the SHA-256 of an
 * APK's signature files: one file's own hash, or the hash over several sorted hashes. It gives
 * null for an unsigned APK or a non-zip file and throws for a missing one. getPackageDigest hashes
 * the sorted certificate hex strings followed by the manifest, and gives null without certificates
 * or APK. One test signs a real APK with the JDK's keytool and jarsigner.
 */
package com.lanretro.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The collector's APK digests: CollectorUtil digests a whole APK through its signature
 * files, or a package through its certificates and manifest.
 */
public class ApkDigestTest {
    /**
     * Serves as the AndroidManifest.xml entry that getPackageDigest hashes, and in the unsigned
     * case also as META-INF/MANIFEST.MF content.
     */
    private static final byte[] MANIFEST = "<manifest package=\"com.example.app\"/>".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The job: an APK signed here by jarsigner, digested the way CollectorUtil does it. */
    @Test
    public void signedApkIsDigestedThroughItsSignatureFile() throws Exception {
        File apk = zip("app.apk", "AndroidManifest.xml", MANIFEST, "classes.dex", new byte[] {1, 2, 3});
        File keystore = new File(tmp.getRoot(), "keys.p12");
        // A PKCS12 key pair under alias "dev"; jarsigner names the signature file after the
        // upper-cased alias, which is why META-INF/DEV.SF is read below.
        run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "dev", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "30");
        run("jarsigner", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                apk.getPath(), "dev");

        String hex = NetUtils.toHex(ApkDigest.getApkDigest(apk.getPath()), false);

        // With a single signer the APK digest is just the SHA-256 of that .SF file, and 32 bytes
        // give 64 hex characters.
        assertEquals(NetUtils.toHex(sha256(entry(apk, "META-INF/DEV.SF")), false), hex);
        assertEquals(64, hex.length());

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "secret".toCharArray());
        }
        Signature certificate = new Signature(store.getCertificate("dev").getEncoded());
        byte[] packageDigest = ApkDigest.getPackageDigest(packageInfo(certificate), apk.getPath());
        // The certificate's hex string (toCharsString) comes first, then the manifest entry's
        // bytes.
        assertArrayEquals(sha256(certificate.toCharsString().getBytes(StandardCharsets.UTF_8), MANIFEST), packageDigest);
    }

    /** Several signers: the combined digest does not depend on entry order; equal files count once. */
    @Test
    public void severalSignatureFilesAreCombinedInSortedOrder() throws Exception {
        byte[] first = "Signature-Version: 1.0\r\nfirst\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = "Signature-Version: 1.0\r\nsecond\r\n".getBytes(StandardCharsets.UTF_8);
        // The lower-case "meta-inf/b.sf" is still counted, so signature files are matched without
        // regard to case.
        File ab = zip("ab.apk", "META-INF/A.SF", first, "meta-inf/b.sf", second);
        File ba = zip("ba.apk", "META-INF/B.SF", second, "META-INF/A.SF", first);
        byte[][] sorted = {sha256(first), sha256(second)};
        // Arrays.compare orders the two hashes lexicographically; they are then hashed in that
        // order, which is why ab.apk and ba.apk must give the same result.
        Arrays.sort(sorted, Arrays::compare);

        byte[] combined = ApkDigest.getApkDigest(ab.getPath());

        assertArrayEquals(sha256(sorted[0], sorted[1]), combined);
        // Through /proc/self/fd: after getApkDigest returns, the APK file is no longer held open.
        // toRealPath is needed because the fd links point to resolved paths.
        assertFalse(openFiles().contains(ab.toPath().toRealPath()));
        assertArrayEquals(combined, ApkDigest.getApkDigest(ba.getPath()));
        // A.SF and A2.SF have equal content and count once, and A.RSA is not a .SF file. One hash
        // remains, so the result is sha256(first), as for a single signer.
        File twice = zip("twice.apk", "META-INF/A.SF", first, "META-INF/A2.SF", first, "META-INF/A.RSA", second);
        assertArrayEquals(sha256(first), ApkDigest.getApkDigest(twice.getPath()));
    }

    @Test
    public void unsignedBrokenOrMissingApks() throws Exception {
        File unsigned = zip("unsigned.apk", "AndroidManifest.xml", MANIFEST, "META-INF/MANIFEST.MF", MANIFEST);
        assertNull(ApkDigest.getApkDigest(unsigned.getPath()));

        File notZip = tmp.newFile("broken.apk");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A file that is not a zip gives null, while a missing file below throws with the path at
        // the end of its message.
        assertNull(ApkDigest.getApkDigest(notZip.getPath()));

        try {
            ApkDigest.getApkDigest(new File(tmp.getRoot(), "gone.apk").getPath());
            fail("digested a missing APK");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().endsWith("gone.apk"));
        }
    }

    /** The package digest sorts the certificates, and has nothing to give without them or the APK. */
    @Test
    public void packageDigestSortsCertificatesAndNeedsThem() throws Exception {
        File apk = zip("app.apk", "AndroidManifest.xml", MANIFEST);
        Signature one = new Signature(new byte[] {(byte) 0xAB, 1});
        Signature two = new Signature(new byte[] {0x01, 2});

        byte[] digest = ApkDigest.getPackageDigest(packageInfo(one, two), apk.getPath());

        assertArrayEquals(digest, ApkDigest.getPackageDigest(packageInfo(two, one), apk.getPath()));
        // The certificate bytes AB 01 and 01 02 give hex "ab01" and "0102". Sorted, they read
        // "0102" then "ab01", so the digest is SHA-256 of "0102ab01" followed by the manifest, in
        // whichever order they were given.
        assertArrayEquals(sha256("0102ab01".getBytes(StandardCharsets.UTF_8), MANIFEST), digest);
        assertFalse(Arrays.equals(digest, ApkDigest.getPackageDigest(packageInfo(one), apk.getPath())));
        // An empty certificate array and a null one (a bare PackageInfo) both give null, and a
        // missing APK gives null here instead of throwing.
        assertNull(ApkDigest.getPackageDigest(packageInfo(), apk.getPath()));
        assertNull(ApkDigest.getPackageDigest(new PackageInfo(), apk.getPath()));
        assertNull(ApkDigest.getPackageDigest(packageInfo(one), new File(tmp.getRoot(), "gone.apk").getPath()));
    }

    /** The files this process holds open. */
    private static List<Path> openFiles() {
        List<Path> open = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()));
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    private static PackageInfo packageInfo(Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.signatures = signatures;
        return info;
    }

    /**
     * Entries come in name and content pairs, for example zip("a.apk", "x", bytesX, "y", bytesY),
     * stored in that order.
     */
    private File zip(String name, Object... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Matches the exact entry name and reads it while the zip is still open; no match fails the
     * test.
     */
    private static byte[] entry(File apk, String name) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().equals(name)) {
                    return zip.getInputStream(entry).readAllBytes();
                }
            }
        }
        throw new AssertionError("no " + name + " in " + apk);
    }

    /**
     * One hash over the parts in order, equal to hashing their concatenation.
     */
    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static void run(String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // The tool comes from the bin directory of the JVM running the test, so no PATH lookup is
        // involved.
        command[0] = new File(System.getProperty("java.home"), "bin/" + tool).getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, which keeps the tool from blocking on a
        // full pipe. It also goes into the failure message when the exit code is not 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(tool + ": " + output, 0, process.waitFor());
    }
}
