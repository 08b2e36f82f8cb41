package app.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.io.AtomicFile2;

/**
 * Freezes a received desktop-backup package into an import draft on the backup worker and returns
 * the draft's id. A package is either the backup JSON itself, whose assets must already be on this
 * TV, or a ZIP with "backup.json" and each asset under "assets/" plus its path. The manifest is
 * checked by DesktopBackup (format "quiet-tv-desktop", its checksum), and every packed asset must
 * have the size and SHA-256 the manifest lists before it is kept in the content-addressed backup
 * area; anything else refuses the whole package. Nothing of the current desktop changes here.
 */
public final class ImportPackageFreezeTask implements Callable<String> {
    public final BackupExecutor owner;
    public final InputStream source;
    public final long contentLength;
    public final Availability3 cancel;

    public ImportPackageFreezeTask(BackupExecutor owner, InputStream source, long contentLength, Availability3 cancel) {
        this.owner = owner;
        this.source = source;
        this.contentLength = contentLength;
        this.cancel = cancel;
    }

    @Override
    public String call() throws IOException {
        BackupStore store = owner.requireStore();
        // Reads stop at the announced length (a phone upload's socket stays open for the answer;
        // a picked document of unknown size reports 0 and is read to its end), and at the space
        // the TV can spare, as for a LAN session.
        BufferedInputStream input = new BufferedInputStream(new BackupLimitInputStream(source,
                contentLength > 0 ? contentLength : -1L, Math.max(0L, store.backupDir.getUsableSpace() - 33554432L)));
        input.mark(4);
        byte[] magic = new byte[2];
        int read = input.read(magic);
        input.reset();
        boolean zip = read == 2 && magic[0] == 'P' && magic[1] == 'K';
        File incoming = new File(store.backupDir, "incoming-" + UUID.randomUUID());
        try {
            JSONObject manifest;
            HashMap<String, File> packed = new HashMap<>();
            HashMap<String, String> packedSha = new HashMap<>();
            if (zip) {
                byte[] manifestBytes = null;
                long total = 0;
                ZipInputStream entries = new ZipInputStream(input);
                for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                    checkNotCancelled();
                    String name = entry.getName();
                    if (name.equals("backup.json")) {
                        manifestBytes = readLimited(entries, 16L * 1024L * 1024L);
                        total = DesktopBackupManager.addSizeChecked(total, manifestBytes.length);
                    } else if (name.startsWith("assets/") && DesktopBackup.isAssetPath(name.substring(7))) {
                        String path = name.substring(7);
                        DesktopBackup.require("备份素材重复", !packed.containsKey(path));
                        if (!incoming.isDirectory() && !incoming.mkdirs()) throw new IOException("备份接收目录不可用");
                        File target = new File(incoming, Integer.toString(packed.size()));
                        MessageDigest digest = DesktopBackup.sha256Digest();
                        try (OutputStream out = new FileOutputStream(target)) {
                            byte[] buffer = new byte[65536];
                            for (int n; (n = entries.read(buffer)) != -1; ) {
                                checkNotCancelled();
                                total = DesktopBackupManager.addSizeChecked(total, n);
                                digest.update(buffer, 0, n);
                                out.write(buffer, 0, n);
                            }
                            out.flush();
                        }
                        packed.put(path, target);
                        packedSha.put(path, DesktopBackup.toHex(digest.digest()));
                    } else {
                        throw new IOException("备份文件包含无法识别的内容，当前桌面未改变");
                    }
                }
                DesktopBackup.require("备份文件缺少配置清单", manifestBytes != null);
                manifest = new JSONObject(new String(manifestBytes, Charsets.UTF8));
            } else {
                byte[] bytes = readLimited(input, 16L * 1024L * 1024L);
                manifest = new JSONObject(new String(bytes, Charsets.UTF8));
            }
            checkNotCancelled();
            DesktopBackup received = new DesktopBackup(manifest);
            JSONObject sources = new JSONObject();
            for (int index = 0; index < received.assets.length(); index++) {
                JSONObject asset = received.assets.getJSONObject(index);
                String path = asset.getString("path");
                File file = packed.get(path);
                if (file == null) {
                    // Without a packed copy the asset must already be on this TV; the store checks
                    // it when the draft is saved.
                    sources.put(path, path);
                    continue;
                }
                String sha256 = asset.getString("sha256");
                DesktopBackup.require("备份素材校验失败：" + path,
                        file.length() == asset.getLong("bytes") && sha256.equals(packedSha.get(path)));
                store.assetStore.storeBackupAsset(file, path, sha256);
                sources.put(path, "desktop-backups/assets/" + sha256);
            }
            DesktopBackup.require("备份文件包含未列出的素材", sources.length() == received.assets.length()
                    && packed.size() <= received.assets.length());
            DesktopBackup draft = DesktopBackup.create("imported", received.config, received.assets);
            BackupStore.verifyAssetRefs(draft, sources);
            File drafts = new File(store.backupDir, "drafts");
            if (!drafts.isDirectory() && !drafts.mkdirs()) throw new IOException("导入草稿目录不可用");
            BackupStore.writeJsonAtomically(new AtomicFile2(new File(drafts, draft.backupId + ".json")),
                    new JSONObject().put("record", draft.manifest).put("sources", sources));
            DiagnosticLog2.logInfo("backup.import.frozen", "assets=" + draft.assets.length() + " packed=" + packed.size());
            return draft.backupId;
        } catch (JSONException e) {
            throw new IOException("备份内容无效，当前桌面未改变", e);
        } finally {
            File[] left = incoming.listFiles();
            if (left != null) for (File file : left) file.delete();
            incoming.delete();
        }
    }

    public void checkNotCancelled() throws IOException {
        DesktopBackup.require("备份导入已取消", cancel == null || cancel.isAvailable());
    }

    /** Reads the rest of a stream, refusing anything longer than max bytes. */
    public byte[] readLimited(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            checkNotCancelled();
            DesktopBackup.require("备份文件过大", out.size() + (long) n <= max);
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
