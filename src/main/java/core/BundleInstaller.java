/*
 * Turns a plugin apk on disk into a BundleInfo. prepareBundle first has parseBundle check that the
 * apk's signature equals the host signature and read its assets/plugin.properties. It then records
 * a checksum, creates a folder named after the package beside the apk, picks one native ABI, and
 * extracts plugin.properties plus that ABI's .so files into the folder. The signature field must
 * be set before prepareBundle runs; BundleManager sets it once in init. deleteBundleFiles undoes
 * an install by removing the apk and that folder.
 */
package core;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 安装APK
 */
public final class BundleInstaller {
    /**
     * 拿到设备的ABI信息
     */
    static String cpuAbi = BundleUtils.cpuAbi();
    /**
     * Host apk signature; parseBundle rejects any plugin whose signature is empty or differs from
     * it.
     */
    String signature;

    /**
     * Copies the matching zip entries flat into outputDir, dropping their archive paths, and
     * returns false on any IO error.
     */
    private static boolean extractNativeLibs(String archiveFile, String outputDir, String abi) {
        /**
         * dest 是这个文件的存储目录
         */
        String dest = outputDir;
        if (!dest.endsWith("/")) {
            dest = dest + "/";
        }
        byte[] buffer = new byte[4096];
        ZipInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            /**
             *opens a Zip file for reading
             */
            inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archiveFile)));
            while (true) {
                /**
                 * reads the next ZIP file entry and positions the
                 * stream at the beginning of the entry data
                 */
                ZipEntry nextEntry = inputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                if (!nextEntry.isDirectory()) {
                    File entryFile = new File(nextEntry.getName());
                    // plugin.properties is taken from any folder depth, so
                    // assets/plugin.properties lands as outputDir/plugin.properties, where
                    // isNewerVersion and loadLocalBundles read it. A .so file is taken only if its
                    // direct parent folder is the chosen ABI, so lib/x86/libfoo.so is taken for
                    // abi x86.
                    if (entryFile.getName().equals("plugin.properties") || (entryFile.getName().endsWith(".so") && entryFile.getParentFile().getName().equals(abi))) {
                        // Because paths are flattened, two entries with the same file name write
                        // to the same output file and the later one wins.
                        File outputFile = new File(dest + entryFile.getName());
                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                        }
                        fileOutputStream = new FileOutputStream(outputFile);
                        while (true) {

                            // read on a ZipInputStream stops at the end of the current entry, so
                            // this loop copies only this entry.
                            int readCnt = inputStream.read(buffer);
                            if (readCnt <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, readCnt);
                        }
                        // The stream is closed per entry so the next match can open its own; the
                        // finally block covers an exception in the middle of a copy.
                        fileOutputStream.close();
                    }
                }
            }
            //closes the current entry
            inputStream.closeEntry();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            BundleUtils.closeQuietly(fileOutputStream);
            BundleUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Collects the distinct parent-folder names of all .so entries, so lib/armeabi-v7a/a.so and
     * lib/armeabi-v7a/b.so yield one armeabi-v7a. On an IO error it returns whatever it found so
     * far.
     */
    private static List<String> listNativeAbis(String file) {
        List<String> abiList = new ArrayList<>(4);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            while (true) {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }

                File libFile = new File(entry.getName());
                if (libFile.getName().endsWith(".so")) {
                    String abi = libFile.getParentFile().getName();
                    if (!abiList.contains(abi)) {
                        abiList.add(abi);
                    }
                }
            }
            zis.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return abiList;
    }

    final BundleInfo prepareBundle(String path) {
        BundleInfo info = this.parseBundle(path);
        if (info == null) {
            Log.info("DEX", "install bundle getInfo error:" + path);
            return null;
        }
        // The checksum is taken before extraction, and BundleManager.setBundleState later saves it
        // to plugin.cfg.
        info.checksum = BundleUtils.fileChecksum(path);
        // The extraction folder sits beside the apk and is named by package, so bundles/com.x.apk
        // gets bundles/com.x/.
        File dest = new File(new File(path).getParent(), info.getPackageName());
        if (!dest.exists()) {
            dest.mkdir();
        }
        Log.info("DEX", "cpu=" + cpuAbi);
        String abi = cpuAbi;
        List<String> abis = listNativeAbis(path);
        // The device ABI string is reduced to one of four folder names. armeabi-v7a contains arm
        // and v7, so it stays armeabi-v7a. x86_64 contains x86 and becomes x86. arm64-v8a matches
        // none of the tests and becomes armeabi.
        if (TextUtils.isEmpty(abi)) {
            abi = "armeabi";
        } else {
            String lowerAbi = abi.toLowerCase(Locale.US);
            if (lowerAbi.contains("arm") && lowerAbi.contains("v7")) {
                abi = "armeabi-v7a";
            } else if (lowerAbi.contains("mips")) {
                abi = "mips";
            } else if (lowerAbi.contains("intel") || lowerAbi.contains("x86")) {
                abi = "x86";
            } else {
                abi = "armeabi";
            }
        }
        // If the apk ships no libraries for the chosen ABI, armeabi is used instead. An apk with
        // no .so files at all gets an empty list, so only plugin.properties is extracted.
        if (!abis.contains(abi)) {
            abi = "armeabi";
        }
        // A failed extraction removes the whole package folder, so no half-filled folder is left
        // to be read as installed.
        if (!extractNativeLibs(path, dest.getAbsolutePath(), abi)) {
            BundleUtils.deleteDirectory(dest.getAbsolutePath());
            return null;
        }
        return info;
    }

    /**
     * Works under the app's private bundles directory, and returns true whatever was or wasn't
     * deleted.
     */
    static boolean deleteBundleFiles(Context context, String packageName) {
        File baseDir = context.getDir("bundles", Context.MODE_PRIVATE);
        String bundleDir = baseDir.getAbsolutePath() + File.separator;
        File apkFile = new File(bundleDir + packageName + ".apk");
        if (apkFile.exists()) {
            apkFile.delete();
        }
        BundleUtils.deleteDirectory(bundleDir + packageName + File.separator);
        // A second delete removes the package folder if it still exists after deleteDirectory.
        File bundleFolder = new File(bundleDir + packageName + File.separator);
        if (bundleFolder.exists()) {
            bundleFolder.delete();
        }
        return true;
    }

    /**
     * Returns null when the file is missing, its signature read through the AndroidManifest.xml
     * entry is empty or differs, reading the signature fails, or plugin.properties gives no
     * package name.
     */
    private BundleInfo parseBundle(String bundlePath) {
        BundleInfo info = null;
        File bundleFile = new File(bundlePath);
        if (bundleFile.exists()) {
            try {
                String bundleSignature = BundleUtils.readSignature(bundleFile, "AndroidManifest.xml");
                if (TextUtils.isEmpty(bundleSignature) || !bundleSignature.equals(this.signature)) {
                    Log.info("DEX", "signatures error");
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            byte[] pluginProp = BundleUtils.readEntry(bundlePath, BundleInfo.BUNDLE_ASSETS_PROPERTIES);
            BundleInfo tmpInfo = BundleInfo.fromProperties(ConfigFile.loadFile(pluginProp));
            if (!TextUtils.isEmpty(tmpInfo.getPackageName())) {
                info = tmpInfo;
            }
        }
        return info;
    }
}
