package app.update;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The built-in payload catalogue and its checks, the Root shell, and the small URL, size and
 * version checks of the app update.
 *
 * Payload indexes follow StagedFiles.binNames. 0 to 4 are mods; 5 to 8 are the built-in backups
 * of mods 1 to 4 (backup = mod + 4). Mod 0 has no built-in backup.
 */
public abstract class DownloadSecurity {
    /**
     * SHA-256 of each asset, lowercase hex, by payload index.
     */
    private static final String[] payloadHashes = {
            "a7bc47dcc3a68bbec73176c63c0ff1e1e706ed7eba5b74de3359926ac266af0d",
            "f59c17b2151c7fb3756582f7a5fdf04e84ef66c1e974d8e37558251a8613f6a1",
            "1fe2c229758ea3303049266661d54af946b613b529c9f9ae1d4d3a4f8c8dd028",
            "6f6d67c330173d8c021c5b66bf45b584927f2a1cefee4f9fda99e57026d1392f",
            "a1e5d70bc758858a44a1853a73c535a93b9af6c96bf15b07be0afc0082752e46",
            "c6a7fa797b8496dcdad7b23cb162a39a832cf9e1d185366af8c3472485476ad0",
            "f2b5009e6c85e6548f1c2209b75c959bc0c322791e8ddaaab15df8cdb7769b8d",
            "beccfd126b60b1590e91ab9c53e673b5d267bcee97fea6004e65a024b18692ad",
            "ba9da19db7f92385d337dc73df2681c14d10b3caebe60a69c223a9d713fe616f"};
    /**
     * Byte size of each asset, by payload index. A mod and its backup have the same size, so the
     * in-place replacement can swap one for the other.
     */
    public static final int[] payloadSizes = {64, 64, 64, 64, 64, 64, 64, 64, 64};
    private static final String[] displayNames = {"vstool", "yangxue", "honor", "valorant", "arena",
            "yangxue-backup", "honor-backup", "valorant-backup", "arena-backup"};
    /**
     * Game of each payload: 0 the region versions (GameDirectory.packageNames), 1 sgame, 2 codev,
     * 3 uam.
     */
    private static final int[] payloadGames = {0, 0, 1, 2, 3, 0, 1, 2, 3};
    private static final String[] gamePackages = {null, "com.tencent.tmgp.sgame", "com.tencent.tmgp.codev", "com.tencent.mf.uam"};
    /**
     * The file each game's payload replaces, inside GameDirectory.getDirPath().
     */
    private static final String[] targetNames = {"vstool.pak", "honor.pak", "valorant.pak", "arena.pak"};
    private static final int MOD_COUNT = 5;
    private static final long PACKAGE_LIMIT = 100L * 1024 * 1024;

    public static void checkProfile(int profile) {
        if (profile < 0 || profile >= StagedFiles.binNames.length) throw new IllegalArgumentException("载荷编号无效");
    }

    public static String getFileName(int profile) {
        checkProfile(profile);
        return StagedFiles.binNames[profile];
    }

    public static String getHash(int profile) {
        checkProfile(profile);
        return payloadHashes[profile];
    }

    public static String getDisplayName(int profile) {
        checkProfile(profile);
        return displayNames[profile];
    }

    // True for a mod that has a built-in backup (mods 1 to 4).
    public static boolean isBackupSlot(int profile) {
        return profile >= 1 && profile < MOD_COUNT;
    }

    public static int toBackupIndex(int profile) {
        if (!isBackupSlot(profile)) throw new IllegalArgumentException("没有内置备份");
        return profile + MOD_COUNT - 1;
    }

    // -1 for a package this catalogue does not know.
    private static int gameOf(GameDirectory dir) {
        if (dir == null || dir.packageName == null) return -1;
        for (int game = 1; game < gamePackages.length; game++) {
            if (gamePackages[game].equals(dir.packageName)) return game;
        }
        return GameDirectory.indexOf(GameDirectory.packageNames, dir.packageName) >= 0 ? 0 : -1;
    }

    private static boolean belongsTo(GameDirectory dir, int profile) {
        return profile >= 0 && profile < payloadGames.length && gameOf(dir) >= 0 && payloadGames[profile] == gameOf(dir);
    }

    // A mod (0 to 4) of this game.
    public static boolean matchesPayload(GameDirectory dir, int profile) {
        return profile < MOD_COUNT && belongsTo(dir, profile);
    }

    // A built-in backup (5 to 8) of this game.
    public static boolean matchesBackup(GameDirectory dir, int index) {
        return index >= MOD_COUNT && belongsTo(dir, index);
    }

    // True when sha256 is the hash of a mod of this game.
    public static boolean isKnownModHash(GameDirectory dir, String sha256) {
        for (int profile = 0; profile < MOD_COUNT; profile++) {
            if (matchesPayload(dir, profile) && payloadHashes[profile].equals(sha256)) return true;
        }
        return false;
    }

    // Null for a game this catalogue does not know; the callers refuse it.
    public static String getTargetName(GameDirectory dir) {
        int game = gameOf(dir);
        return game < 0 ? null : targetNames[game];
    }

    /**
     * Reads the payload from the app's assets and checks its size and SHA-256.
     */
    public static byte[] loadPayload(Context ctx, int profile) throws IOException, NoSuchAlgorithmException {
        String name = getFileName(profile);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = ctx.getAssets().open(name)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Stops one byte past the expected size; that is enough to fail the check.
                if (output.size() > payloadSizes[profile]) break;
                output.write(buffer, 0, read);
            }
        }
        byte[] data = output.toByteArray();
        if (data.length != payloadSizes[profile]
                || !payloadHashes[profile].equals(StagedFiles.toHex(MessageDigest.getInstance("SHA-256").digest(data)))) {
            throw new IOException("内置文件校验失败");
        }
        return data;
    }

    /**
     * Root mode: writes the verified bytes to an app-private file, then copies it through su
     * into baseDir and checks the hash there.
     */
    public static void stageRootFile(Context ctx, String fileName, byte[] data, String sha256, String baseDir)
            throws IOException, NoSuchAlgorithmException, InterruptedException {
        File stageDir = new File(ctx.getFilesDir(), "root_stage");
        if (!stageDir.isDirectory() && !stageDir.mkdirs()) throw new IOException("无法准备应用私有目录");
        StagedFiles.writeVerified(stageDir, fileName, data, sha256);
        File staged = new File(stageDir, fileName);
        try {
            String target = baseDir + "/" + fileName;
            String tmp = baseDir + "/." + fileName + ".tmp";
            String script = "set -eu\numask 077\n"
                    + "[ ! -L " + GameFileOps.shellQuote(baseDir) + " ] || { echo '暂存目录无效'; exit 2; }\n"
                    + "mkdir -p " + GameFileOps.shellQuote(baseDir) + "\n"
                    + "chmod 700 " + GameFileOps.shellQuote(baseDir) + "\n"
                    + "[ ! -L " + GameFileOps.shellQuote(target) + " ] && [ ! -L " + GameFileOps.shellQuote(tmp) + " ] || { echo '暂存路径无效'; exit 2; }\n"
                    + "trap " + GameFileOps.shellQuote("rm -f " + GameFileOps.shellQuote(tmp)) + " EXIT\n"
                    + "cp " + GameFileOps.shellQuote(staged.getAbsolutePath()) + " " + GameFileOps.shellQuote(tmp) + "\n"
                    + "[ \"$(sha256sum " + GameFileOps.shellQuote(tmp) + " | cut -d ' ' -f 1)\" = " + GameFileOps.shellQuote(sha256) + " ] || { echo '暂存载荷校验失败'; exit 2; }\n"
                    + "chmod 600 " + GameFileOps.shellQuote(tmp) + "\n"
                    + "mv -f " + GameFileOps.shellQuote(tmp) + " " + GameFileOps.shellQuote(target) + "\n"
                    + "[ \"$(sha256sum " + GameFileOps.shellQuote(target) + " | cut -d ' ' -f 1)\" = " + GameFileOps.shellQuote(sha256) + " ] || { echo '暂存载荷校验失败'; exit 2; }\n";
            String out = runRootCommand(script, 20);
            if (!out.startsWith("OK\n")) throw new IOException(out.replaceFirst("^ERROR\\n", "").trim());
        } finally {
            staged.delete();
        }
    }

    /**
     * Runs the script through su, as BridgeService.run does through sh: "OK\n" plus the output on
     * exit 0, "ERROR\n" plus the output (or the failure's message) otherwise. The timeout is
     * bounded to 1..90 seconds.
     */
    public static String runRootCommand(String command, int timeoutSeconds) throws InterruptedException {
        Process process = null;
        ProcessOutputReader reader = null;
        try {
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            reader = new ProcessOutputReader(process);
            Thread thread = new Thread(reader, "root-output");
            thread.setDaemon(true);
            thread.start();
            int bounded = Math.max(1, Math.min(timeoutSeconds, 90));
            if (!process.waitFor(bounded, TimeUnit.SECONDS)) {
                throw new IOException("操作超时");
            }
            thread.join(1000);
            if (reader.error != null) throw reader.error;
            String text = reader.getOutput();
            return process.exitValue() == 0 ? "OK\n" + text : "ERROR\n" + text;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception exception) {
            return ProviderUtils.appendMessage(exception, new StringBuilder("ERROR\n"));
        } finally {
            if (reader != null) reader.stopped = true;
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
    }

    public static URL parseHttpsUrl(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) throw new IOException("更新地址无效");
        URI uri;
        try {
            uri = new URI(text.trim());
        } catch (URISyntaxException e) {
            throw new IOException("更新地址无效", e);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IOException("更新地址必须使用 HTTPS");
        }
        return uri.toURL();
    }

    // Lowercase, without a trailing dot.
    public static String normalizeHost(String host) throws IOException {
        String value = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        if (!value.matches("[a-z0-9]([a-z0-9.-]*[a-z0-9])?")) throw new IOException("下载跳转域名无效");
        return value;
    }

    /**
     * Resolves a Location header against the current URL. The target must be HTTPS on the
     * original host or on one of the trusted hosts (already normalized).
     */
    public static URL resolveRedirect(URL current, String location, String originalHost, Set<String> trustedHosts)
            throws IOException {
        if (location == null || location.trim().isEmpty()) throw new IOException("下载跳转地址无效");
        URL next = parseHttpsUrl(new URL(current, location.trim()).toExternalForm());
        String host = normalizeHost(next.getHost());
        if (!host.equals(normalizeHost(originalHost)) && (trustedHosts == null || !trustedHosts.contains(host))) {
            throw new IOException("下载跳转到未受信任的域名");
        }
        return next;
    }

    /**
     * The finished download: 1 byte to 100 MB, equal to the declared size when there is one and
     * to Content-Length when it is known (-1 when not).
     */
    public static void checkDownloadSize(long size, long expectedBytes, long contentLength) throws IOException {
        if (size < 1 || size > PACKAGE_LIMIT) throw new IOException("更新包大小无效或超过 100 MB");
        if (expectedBytes > 0 && size != expectedBytes) throw new IOException("更新包大小与云端声明不一致");
        if (contentLength >= 0 && size != contentLength) throw new IOException("更新包下载不完整");
    }

    // The running count during the download: never past 100 MB or the declared size.
    public static void checkPackageLimit(long downloaded, long expectedBytes) throws IOException {
        if (downloaded > PACKAGE_LIMIT || expectedBytes > 0 && downloaded > expectedBytes) {
            throw new IOException("更新包超过声明大小或 100 MB");
        }
    }

    /**
     * Compares dotted numeric version names ("1.2.10" > "1.2.9", "1.0" = "1.0.0"). Any other form
     * throws.
     */
    public static int compareVersions(String first, String second) throws IOException {
        String[] a = splitVersion(first);
        String[] b = splitVersion(second);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int result = x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
            if (result != 0) return result < 0 ? -1 : 1;
        }
        return 0;
    }

    // Components without leading zeros, so longer means larger.
    private static String[] splitVersion(String version) throws IOException {
        String value = version == null ? "" : version.trim();
        if (!value.matches("[0-9]+(\\.[0-9]+)*")) throw new IOException("版本号格式无效");
        String[] parts = value.split("\\.");
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].replaceFirst("^0+(?=.)", "");
        return parts;
    }

    /**
     * The candidate version code must be above the installed one, and equal to the declared one
     * when the release declares it (declared 0 means none).
     */
    public static void checkUpdateVersion(long candidate, long installed, long declared) throws IOException {
        if (candidate <= installed) throw new IOException("云端版本没有高于当前版本");
        if (declared > 0 && candidate != declared) throw new IOException("下载包版本与云端声明不一致");
    }

    // An address of this device: loopback or one bound to a local network interface.
    public static boolean isLocalAddress(InetAddress address) {
        if (address == null) return false;
        if (address.isLoopbackAddress()) return true;
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
