/*
 * Static helpers that the bundle code shares: reading numbers, summing bytes as a cheap checksum,
 * reading one entry out of a zip or apk, comparing signing certificates, and copying or deleting
 * files. The zip readers all go through readEntry(InputStream, String), which scans entries in
 * order and buffers the match in memory with readFully. readSignature and computeSignature both
 * yield Signature.toCharsString text, so the signer of a downloaded apk can be compared with an
 * installed package's signer as plain strings. The non-private methods that take a stream close it
 * when done, while the private readFully and copy leave closing to their caller.
 */
package core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件、压缩包、签名的工具方法
 */
public final class BundleUtils {

    static String cpuAbi() {
        // Build.CPU_ABI gives only the primary ABI that the device reports.
        return Build.CPU_ABI;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException on null as well as on text like "1.5",
            // so both give defaultValue, while "12" gives 12.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 所有字节（有符号）之和，可以为负
     */
    public static long checksum(InputStream is) throws IOException {
        long sum = 0;
        byte[] buffer = new byte[4096];
        try {
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = is.read(buffer)) > 0) {
                for (int i = 0; i < count; i++) {
                    // Bytes are signed, so bytes 0x01 and 0xFF add 1 and -1, and their sum is 0.
                    sum += buffer[i];
                }
            }
        } finally {
            // The stream is closed even if a read throws, so the caller hands it over and must not
            // reuse it.
            closeQuietly(is);
        }
        return sum;
    }

    static long fileChecksum(String path) {
        try {
            return checksum(new FileInputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file gives 0, the same value as an empty file or one whose
            // bytes sum to zero.
            return 0;
        }
    }

    /**
     * 签名该条目的证书，与computeSignature的格式相同
     */
    static String readSignature(File apk, String entryName) throws IOException {
        JarFile jarFile = new JarFile(apk);
        try {
            JarEntry entry = jarFile.getJarEntry(entryName);
            if (entry == null) {
                return null;
            }
            // 证书在条目读完后才可得
            readFully(jarFile.getInputStream(entry));
            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                return null;
            }
            // Only the first certificate is used. Its encoded form is wrapped in an Android
            // Signature so the text matches what computeSignature returns.
            return new Signature(certs[0].getEncoded()).toCharsString();
        } catch (CertificateEncodingException e) {
            // Callers see one checked exception type for both I/O and encoding failures.
            throw new IOException(e);
        } finally {
            // Closing the JarFile also releases the entry stream that readFully left open.
            jarFile.close();
        }
    }

    static String computeSignature(Context context, String packageName) {
        try {
            // Without GET_SIGNATURES the signatures field of the returned PackageInfo is not
            // filled in.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            // As in readSignature, only the first signer is used.
            return info.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package gives null, the same as a package without signatures.
            return null;
        }
    }

    static byte[] readEntry(String zipPath, String entryName) {
        try {
            return readEntry(new FileInputStream(zipPath), entryName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives null, the same result as a missing entry.
            return null;
        }
    }

    /**
     * 读取压缩包中条目的内容，没有时返回null
     */
    public static byte[] readEntry(InputStream is, String entryName) {
        if (is == null) {
            return null;
        }
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry entry;
            // Entries are matched by exact name in archive order. The first match wins and the
            // rest of the archive is not read.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    return readFully(zis);
                }
            }
        } catch (IOException e) {
            // A read error also ends in null, so callers cannot tell a corrupt archive from an
            // absent entry.
            e.printStackTrace();
        } finally {
            closeQuietly(zis);
        }
        return null;
    }

    public static InputStream openEntry(File zip, String entryName) throws IOException {
        // The whole entry is read into memory first. The returned stream reads from that copy, so
        // the zip file is already closed when it is returned.
        byte[] data = readEntry(new FileInputStream(zip), entryName);
        if (data == null) {
            // The message joins the archive path and the entry name with "!".
            throw new FileNotFoundException(zip + "!" + entryName);
        }
        return new ByteArrayInputStream(data);
    }

    private static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toByteArray();
    }

    private static void copy(InputStream is, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void deleteDirectory(String path) {
        // Only the contents are deleted, and the directory at path itself is kept. listFiles gives
        // null for a path that is not a readable directory, which deletes nothing.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children go first because File.delete fails on a directory that is not
                    // empty.
                    deleteDirectory(file.getAbsolutePath());
                }
                file.delete();
            }
        }
    }

    static void writeToFile(InputStream is, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            copy(is, out);
        } finally {
            closeQuietly(out);
            // Both streams are closed here, including the input the caller passed in, and an
            // existing file is overwritten.
            closeQuietly(is);
        }
    }
}
