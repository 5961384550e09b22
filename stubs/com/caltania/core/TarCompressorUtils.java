// Stand-in for the Wine container engine's archive helper (com.caltania.core.TarCompressorUtils),
// which is not part of this project: it unpacks tar archives compressed with zstd (zstd-jni) or
// xz (org.tukaani.xz), read by commons-compress.
package com.caltania.core;

import android.content.res.AssetManager;

import com.github.luben.zstd.ZstdInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Unpacks compressed tar archives into a folder. */
public final class TarCompressorUtils {
    private TarCompressorUtils() {}

    /** The compression around the tar stream. */
    public enum Type {XZ, ZSTD}

    /** Unpacks [archive] into [destination]; false when it cannot be read or written. */
    public static boolean extract(Type type, File archive, File destination) {
        try (InputStream input = new FileInputStream(archive)) {
            return extract(type, input, destination);
        } catch (IOException e) {
            return false;
        }
    }

    /** Unpacks the asset [assetPath] into [destination]; false when it cannot be read or written. */
    public static boolean extract(Type type, AssetManager assets, String assetPath, File destination) {
        try (InputStream input = assets.open(assetPath)) {
            return extract(type, input, destination);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean extract(Type type, InputStream raw, File destination) {
        InputStream buffered = new BufferedInputStream(raw, 65536);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
            type == Type.ZSTD ? new ZstdInputStream(buffered) : new XZInputStream(buffered))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                if (entry.isSymbolicLink()) {
                    Files.deleteIfExists(file.toPath());
                    Files.createSymbolicLink(file.toPath(), Paths.get(entry.getLinkName()));
                    continue;
                }
                if (entry.isLink()) {
                    Files.copy(new File(destination, entry.getLinkName()).toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(tar, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // The archive's mode is kept for its permission bits (0755 for executables).
                FileUtils.chmod(file, entry.getMode() & 0777);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
