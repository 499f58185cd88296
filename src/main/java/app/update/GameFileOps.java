package app.update;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.alsatec.luainstaller.IBridge;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GameFileOps {
    private static final String GLOBAL_BASE = "/data/local/tmp/vstool_auto_v1";
    private static final String SHIZUKU_ROOT_BASE = "/data/local/tmp/vstool_auto_shizuku_root_v1";
    private static final String ROOT_BASE = "/data/local/tmp/vstool_auto_root_v1";
    public static final ThreadLocal<Integer> mode = ThreadLocal.withInitial(() -> 0);
    public static final ThreadLocal<String> baseDir = ThreadLocal.withInitial(() -> GLOBAL_BASE);
    public static final ConcurrentHashMap<String, TaskEntry> tasks = new ConcurrentHashMap<>();
    public static final ThreadLocal<java.util.Set<String>> readyTargets = ThreadLocal.withInitial(java.util.HashSet::new);

    public static void init(Context ctx, int requestedMode) throws IOException, InterruptedException {
        if (requestedMode < 0 || requestedMode > 2) throw new IOException("访问方式无效");
        mode.set(requestedMode); readyTargets.get().clear(); Context appContext = ctx.getApplicationContext(); if (appContext == null) throw new IllegalArgumentException("缺少应用上下文"); SafImporter.appContext = appContext.getApplicationContext();
        if (getMode() == 0) {
            BridgeConnector.connect(ctx);
            String requested = ServiceBridge.getUid() == 0 ? SHIZUKU_ROOT_BASE : GLOBAL_BASE;
            baseDir.set(requested);
        } else if (getMode() == 1) {
            String id = DownloadSecurity.runRootCommand("id -u", 10).trim(); if (!id.equals("OK\n0")) throw new IOException("Root 未授权");
        }
    }

    public static void prepareAndWrite(Context ctx, int profile, int requestedMode) throws Exception { init(ctx, requestedMode); if (getMode()==0) { String uid = runShell("id -u",10); if (!"2000".equals(uid) && !"0".equals(uid)) throw new IOException("Shizuku 服务身份无效，请重新启动服务"); if (!uid.equals(baseDir.get().equals(SHIZUKU_ROOT_BASE)?"0":"2000")) throw new IOException("Shizuku 启动方式已变化，请重新连接"); } writePayload(ctx, profile); if(DownloadSecurity.isBackupSlot(profile)) writePayload(ctx, DownloadSecurity.toBackupIndex(profile)); }
    public static List<GameDirectory> findInstalledTargets(String packageName) throws Exception {
        if (getMode() == 2) {
            if (!GameDirectory.isValidVersion(packageName)) throw new IOException("版本无效");
            try { SafImporter.getAppContext().getPackageManager().getApplicationInfo(packageName, 0); } catch (android.content.pm.PackageManager.NameNotFoundException e) { throw new IOException("当前 Android 用户未安装所选版本"); }
            return java.util.Collections.singletonList(new GameDirectory(packageName, android.os.Process.myUid() / 100000));
        }
        if (!GameDirectory.isValidVersion(packageName)) throw new IOException("版本无效");
        ArrayList<GameDirectory> result = new ArrayList<>(); java.util.regex.Matcher users = java.util.regex.Pattern.compile("UserInfo\\{([0-9]+):").matcher(runShell("pm list users", 10));
        while (users.find()) { int user = Integer.parseInt(users.group(1)); String out; try { out = runShell("pm list packages --user " + user + " " + shellQuote(packageName), 10); } catch (Exception e) { continue; }
            if (Arrays.asList(out.split("\\r?\\n")).contains("package:" + packageName)) result.add(new GameDirectory(packageName, user)); }
        if (result.isEmpty()) throw new IOException("未安装所选版本");
        return result;
    }
    public static void launchGame(GameDirectory dir) throws Exception { if (getMode()==2) { SafImporter.launchGame(dir); return; } int user=dir.userId; String p=dir.packageName; String out=runShell("cmd package resolve-activity --brief --user "+user+" -a android.intent.action.MAIN -c android.intent.category.LAUNCHER "+shellQuote(p),10); String activity=null; for(String line:out.split("\\r?\\n")) if(line.trim().matches(java.util.regex.Pattern.quote(p)+"/[A-Za-z0-9_.$]+")) activity=line.trim(); if(activity==null) throw new IOException("找不到游戏入口"); String start=runShell("am start --user "+dir.userId+" -n "+shellQuote(activity),15); if(start.contains("Error:")||start.contains("Exception")) throw new IOException("无法启动所选实例"); }

    public static String targetPath(GameDirectory dir) { String name = DownloadSecurity.getTargetName(dir); if (name==null || name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\u0000') >= 0) throw new IllegalArgumentException("目标文件名无效"); return dir.getDirPath() + "/" + name; }
    public static String shellQuote(String v){return "'"+v.replace("'","'\\''")+"'";}
    public static String scriptPreamble(GameDirectory dir) { return "set -eu\n[ ! -L " + shellQuote(dir.getRootPath()) + " ] && [ ! -L " + shellQuote(dir.getDirPath()) + " ] && [ ! -L " + shellQuote(targetPath(dir)) + " ] || exit 2\n"; }
    public static String runShell(String command, int timeout) throws Exception {
        if (getMode() == 2) throw new IOException("Data直读使用已授权目录，不执行 shell 命令");
        String out;
        if (getMode() == 1) out = DownloadSecurity.runRootCommand(command, timeout);
        else { IBridge b = BridgeConnector.boundBridge; if (b == null) throw new ShizukuDisconnectedException();
        try { out = TaskRunner.runWithTimeout("Shizuku 后台操作", (Math.max(1, Math.min(timeout, 90)) + 5L) * 1000L, () -> { return b.run(command, timeout); }); } catch (Exception e) { BridgeConnector.onBridgeUnresponsive(b); throw e; } }
        if (!out.startsWith("OK\n")) throw new IOException(out.replaceFirst("^ERROR\\n", "").trim()); return out.substring(3).trim();
    }

    public static String buildRewriteScript(GameDirectory dir, int profile) {
        if(!DownloadSecurity.matchesPayload(dir,profile)) throw new IllegalArgumentException("载荷与游戏不匹配");
        String dstDir=targetPath(dir),tmp=dir.getDirPath()+"/.vstool-import.tmp",src=getBaseDir()+"/"+DownloadSecurity.getFileName(profile);
        return scriptPreamble(dir)+
                "if [ -f "+shellQuote(dstDir)+" ] && [ \"$(sha256sum "+shellQuote(dstDir)+" 2>/dev/null | cut -d ' ' -f 1)\" = "+shellQuote(DownloadSecurity.getHash(profile))+" ]; then exit 0; fi\n"+
                "[ ! -L "+shellQuote(tmp)+" ] || exit 2\n"+
                "mkdir -p "+shellQuote(dir.getDirPath())+" || exit 1\n"+
                "trap "+shellQuote("rm -f "+shellQuote(tmp))+" EXIT\n"+
                "[ ! -L "+shellQuote(src)+" ] && [ -f "+shellQuote(src)+" ] || exit 2\n"+
                "cp "+shellQuote(src)+" "+shellQuote(tmp)+" || exit 1\n"+
                "[ \"$(sha256sum "+shellQuote(tmp)+" | cut -d ' ' -f 1)\" = "+shellQuote(DownloadSecurity.getHash(profile))+" ] || { echo '暂存载荷校验失败'; exit 2; }\n"+
                "chmod 664 "+shellQuote(tmp)+" || exit 1\n"+
                "mv -f "+shellQuote(tmp)+" "+shellQuote(dstDir)+" || exit 1\n"+
                "echo VS_REWRITE\n";
    }

    public static int getMode() {
        return mode.get();
    }
    public static String opDir(GameDirectory dir, String taskId) {
        if (!taskId.matches("[a-f0-9]{32}")) throw new IllegalArgumentException();
        return getTaskDir(dir) + "/op-" + taskId;
    }
    public static String getTaskDir(GameDirectory dir) {
        return getBaseDir() + "/" + dir.getId();
    }
    public static String getBaseDir() {
        return getMode() == 1 ? ROOT_BASE : baseDir.get();
    }
    public static void writePayload(Context ctx, int profile) throws Exception {
        byte[] d = DownloadSecurity.loadPayload(ctx, profile);
        try {
            if (getMode() == 2) SafImporter.stageFile(DownloadSecurity.getFileName(profile), DownloadSecurity.getHash(profile), d);
            else if (getMode() == 1) DownloadSecurity.stageRootFile(ctx, DownloadSecurity.getFileName(profile), d, DownloadSecurity.getHash(profile), getBaseDir());
            else BridgeConnector.pushFile(DownloadSecurity.getFileName(profile), d);
        } finally { Arrays.fill(d, (byte) 0); }
    }
    public static void writeChecked(GameDirectory dir, int profile) throws Exception { if(!DownloadSecurity.matchesPayload(dir, profile)) throw new IOException("载荷与游戏不匹配"); if (getMode() == 2) { SafImporter.importPayload(dir, profile); return; } if (getMode() == 0 && readyTargets.get().contains(dir.getId())) { if (!DownloadSecurity.matchesPayload(dir, profile)) throw new IOException("载荷与游戏不匹配"); BridgeConnector.performInPlaceFileOp("write", dir, DownloadSecurity.getFileName(profile), DownloadSecurity.getHash(profile), ""); return; } runShell(buildRewriteScript(dir, profile), 10); }
    public static int importPayload(GameDirectory dir,int profile,String installToken) throws Exception { if(!DownloadSecurity.matchesPayload(dir,profile)) throw new IOException("载荷与游戏不匹配"); if(dir.importsBeforeLaunch()) throw new IOException("此游戏使用启动前导入"); if (getMode()==2) { if(dir.importsBeforeLaunch()||!DownloadSecurity.matchesPayload(dir,profile)) throw new IOException("此游戏不支持启动后持续导入"); String taskId=SafImporter.buildImportTaskId(dir,installToken); SafImportState task; synchronized(SafImporter.results){ task=SafImporter.results.computeIfAbsent(taskId,key->new SafImportState()); if(!task.running.compareAndSet(false,true)) throw new IOException("导入任务已在运行"); task.thread=Thread.currentThread();} if(SafImporter.activeTasks.putIfAbsent(dir.getId(),task)!=null){synchronized(SafImporter.results){task.running.set(false);task.thread=null;}throw new IOException("此实例已有导入任务");} try{SafImporter.checkCancelled(task);synchronized(SafImporter.getLock(dir)){SafImporter.ensureNoActiveImport(dir);SafImporter.backupOriginal(dir,SafImporter.requireGrantedTreeUri(dir));}SafImporter.checkCancelled(task);SafImporter.importPayload(dir,profile);SafImporter.checkCancelled(task);SafImporter.launchGame(dir);int checks=0;int failures=0;long started=android.os.SystemClock.elapsedRealtime();long deadline=started+60000L;while(android.os.SystemClock.elapsedRealtime()<deadline){SafImporter.checkCancelled(task);long sample=android.os.SystemClock.elapsedRealtime();try{SafImporter.importPayload(dir,profile);failures=0;}catch(Exception e){if(++failures>=20)throw new IOException("Data 目录持续校验或写入失败",e);}checks++;task.progress=String.valueOf(Math.min(99L,Math.max(0L,((android.os.SystemClock.elapsedRealtime()-started)*100L)/60000L)));long wait=Math.min(deadline-android.os.SystemClock.elapsedRealtime(),100L-(android.os.SystemClock.elapsedRealtime()-sample));if(wait>0)try{Thread.sleep(wait);}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("已取消",e);}}SafImporter.checkCancelled(task);SafImporter.importPayload(dir,profile);SafImporter.checkCancelled(task);SafImporter.verifyImportedFile(dir,profile);SafImporter.checkCancelled(task);task.progress="99";return checks;}finally{SafImporter.activeTasks.remove(dir.getId(),task);synchronized(SafImporter.results){task.thread=null;task.running.set(false);}}} opDir(dir, installToken); String out=runShell("cmd package resolve-activity --brief --user "+dir.userId+" -a android.intent.action.MAIN -c android.intent.category.LAUNCHER "+shellQuote(dir.packageName),10); String activity=null; for(String line:out.split("\\r?\\n")) if(line.trim().matches(java.util.regex.Pattern.quote(dir.packageName)+"/[A-Za-z0-9_.$]+")) activity=line.trim(); if(activity==null) throw new IOException("找不到游戏入口"); Log.i("VsToolImport","monitor begin "+dir.getId()+" profile="+profile); if(dir.importsBeforeLaunch()||!DownloadSecurity.matchesPayload(dir,profile)) throw new IllegalArgumentException("此载荷不支持启动后持续导入"); String opPath=opDir(dir, installToken); String cancel=opPath+".cancel";String progress=opPath+".progress";StringBuilder script=new StringBuilder("set -eu\n");script.append("vs_write() (\n").append(buildRewriteScript(dir,profile)).append(")\n");script.append("trap ").append(shellQuote("rm -f "+shellQuote(cancel)+" "+shellQuote(progress))).append(" EXIT\n");script.append("[ ! -f ").append(shellQuote(cancel)).append(" ] || { echo '已取消'; exit 3; }\n");script.append("vs_write\n");script.append("vs_launch=$(am start --user ").append(dir.userId).append(" -n ").append(shellQuote(activity)).append(" 2>&1) || { printf '%s\\n' \"$vs_launch\"; exit 6; }\n");script.append("case \"$vs_launch\" in *Error:*|*Exception*) printf '%s\\n' \"$vs_launch\"; exit 6;; esac\n");script.append("read vs_clock vs_unused < /proc/uptime\nvs_start=${vs_clock%.*}\nvs_end=$((vs_start + 60))\nvs_checks=0\nvs_failures=0\n");script.append("while :; do\n");script.append("[ ! -f ").append(shellQuote(cancel)).append(" ] || { echo '已取消'; exit 3; }\n");script.append("read vs_clock vs_unused < /proc/uptime\nvs_now=${vs_clock%.*}\n[ \"$vs_now\" -lt \"$vs_end\" ] || break\n");script.append("if vs_write; then vs_failures=0; else vs_failures=$((vs_failures+1)); [ \"$vs_failures\" -lt 20 ] || { echo '持续写入失败'; exit 4; }; fi\n");script.append("vs_checks=$((vs_checks+1))\n");script.append("printf '%s' \"$(((vs_now-vs_start)*100/60))\" > ").append(shellQuote(progress)).append("\n");script.append("sleep 0.1\ndone\n");script.append("[ ! -f ").append(shellQuote(cancel)).append(" ] || { echo '已取消'; exit 3; }\nvs_write\n");script.append("[ \"$(sha256sum ").append(shellQuote(targetPath(dir))).append(" | cut -d ' ' -f 1)\" = ").append(shellQuote(DownloadSecurity.getHash(profile))).append(" ] || { echo '文件被更新覆盖，请重试'; exit 5; }\n");script.append("echo VS_CHECKS=$vs_checks\n");out=runShell(script.toString(),80);Log.i("VsToolImport",out);java.util.regex.Matcher count=java.util.regex.Pattern.compile("VS_CHECKS=(\\d+)").matcher(out);if(!count.find())throw new IOException("导入任务未完成");return Integer.parseInt(count.group(1)); }

    public static void backupPrevious(GameDirectory dir) throws Exception {
        if (getMode() == 2) {
            synchronized (SafImporter.getLock(dir)) {
                SafImporter.ensureNoActiveImport(dir);
                SafImporter.backupOriginal(dir, SafImporter.requireGrantedTreeUri(dir));
            }
            return;
        }
        String taskDir = getTaskDir(dir);
        String target = targetPath(dir);
        String prev = taskDir + "/previous.bin";
        String prevSha = taskDir + "/previous.sha";
        String tmp = taskDir + "/.previous-copy.tmp";
        String meta = taskDir + "/.previous-marker.tmp";
        StringBuilder command = new StringBuilder();
        command.append(scriptPreamble(dir));
        command.append("test -d ").append(shellQuote(dir.getDirPath())).append(" && test -x ").append(shellQuote(dir.getDirPath())).append(" || { echo '所选访问方式无权访问游戏目录'; exit 2; }\n");
        command.append("[ ! -L ").append(shellQuote(taskDir)).append(" ] && [ ! -L ").append(shellQuote(prev))
                .append(" ] && [ ! -L ").append(shellQuote(prevSha)).append(" ] && [ ! -L ").append(shellQuote(tmp))
                .append(" ] && [ ! -L ").append(shellQuote(meta)).append(" ] || { echo '首次备份路径无效'; exit 2; }\n");
        command.append("mkdir -p ").append(shellQuote(taskDir)).append("\nchmod 700 ").append(shellQuote(taskDir)).append("\n");
        command.append("if [ -e ").append(shellQuote(prevSha)).append(" ]; then\n");
        command.append("[ -f ").append(shellQuote(prevSha)).append(" ] && [ \"$(wc -c < ").append(shellQuote(prevSha)).append(")\" -le 65 ] || { echo '首次备份记录无效'; exit 2; }\n");
        command.append("old=$(cat ").append(shellQuote(prevSha)).append(")\n");
        command.append("if [ \"$old\" = ABSENT ]; then exit 0; fi\n");
        command.append("case \"$old\" in *[!a-f0-9]*|'') echo '首次备份记录无效'; exit 2;; esac\n");
        command.append("[ \"${#old}\" -eq 64 ] && [ -f ").append(shellQuote(prev)).append(" ] && [ \"$(wc -c < ").append(shellQuote(prev)).append(")\" -le 16777216 ] && [ \"$(sha256sum ").append(shellQuote(prev)).append(" | cut -d ' ' -f 1)\" = \"$old\" ] || { echo '首次备份文件校验失败'; exit 2; }\n");
        command.append("exit 0\nfi\n");
        command.append("trap ").append(shellQuote("rm -f " + shellQuote(tmp) + " " + shellQuote(meta))).append(" EXIT\n");
        command.append("if [ -e ").append(shellQuote(prev)).append(" ]; then\n");
        command.append("[ -f ").append(shellQuote(prev)).append(" ] && [ \"$(wc -c < ").append(shellQuote(prev)).append(")\" -le 16777216 ] || { echo '首次备份文件无效'; exit 2; }\n");
        command.append("old=$(sha256sum ").append(shellQuote(prev)).append(" | cut -d ' ' -f 1)\n");
        command.append("elif [ -f ").append(shellQuote(target)).append(" ]; then\n");
        command.append("[ \"$(wc -c < ").append(shellQuote(target)).append(")\" -le 16777216 ] || { echo '文档超过备份大小限制'; exit 2; }\n");
        command.append("cp ").append(shellQuote(target)).append(" ").append(shellQuote(tmp)).append("\n");
        command.append("old=$(sha256sum ").append(shellQuote(tmp)).append(" | cut -d ' ' -f 1)\n");
        command.append("[ \"$(sha256sum ").append(shellQuote(target)).append(" | cut -d ' ' -f 1)\" = \"$old\" ] || { echo '原文件正在变化，请稍后再备份'; exit 2; }\n");
        command.append("mv ").append(shellQuote(tmp)).append(" ").append(shellQuote(prev)).append("\n");
        command.append("else old=ABSENT\nfi\nprintf '%s\\n' \"$old\" > ").append(shellQuote(meta)).append("\n");
        command.append("mv ").append(shellQuote(meta)).append(" ").append(shellQuote(prevSha));
        runShell(command.toString(), 20);
    }

    public static void saveTarget(Context ctx, GameDirectory dir, int profile) {
        ctx.getSharedPreferences("target", Context.MODE_PRIVATE).edit().putInt(dir.packageName + ".user", dir.userId).putInt(dir.packageName + ".brand", profile).apply();
    }

    public static void restorePrevious(GameDirectory dir, int profile) throws Exception {
        if (!DownloadSecurity.matchesPayload(dir, profile)) throw new IOException("所选载荷与游戏不匹配");
        if (getMode() == 2) {
            if (!DownloadSecurity.matchesPayload(dir, profile)) throw new IOException("所选载荷与游戏不匹配");
            synchronized (SafImporter.getLock(dir)) {
                SafImporter.ensureNoActiveImport(dir);
                Uri tree = SafImporter.requireGrantedTreeUri(dir);
                File backupDir = SafImporter.getBackupDir(dir);
                String backupHash = SafImporter.readBackupRecord(backupDir);
                DocumentEntry current = SafImporter.findDocument(dir, tree, SafImporter.getTargetFileName(dir));
                if (current == null) throw new IOException("当前文件已变化，未覆盖");
                String currentHash = SafImporter.digestOf(current);
                if (!DownloadSecurity.isKnownModHash(dir, currentHash)) throw new IOException("当前文件已变化，未覆盖");
                File backupFile = new File(backupDir, "previous.bin");
                SafImporter.assertNotSymlink(backupFile);
                // A backup file without a recorded hash gets its hash recorded now.
                if (backupHash == null && backupFile.exists()) {
                    if (!backupFile.isFile() || backupFile.length() > 16777216L) throw new IOException("首次备份文件无效");
                    backupHash = StagedFiles.sha256Hex(backupFile);
                    SafImporter.writeShaRecord(backupDir, backupHash);
                }
                if (backupHash == null) {
                    if (!DownloadSecurity.isBackupSlot(profile)) throw new IOException("没有可恢复的首次备份");
                    int backupIndex = DownloadSecurity.toBackupIndex(profile);
                    backupFile = SafImporter.loadStagedPayload(dir, backupIndex, true);
                    backupHash = DownloadSecurity.getHash(backupIndex);
                }
                if (backupHash.equals("ABSENT")) {
                    DocumentEntry imported = SafImporter.findDocument(dir, tree, SafImporter.getTargetFileName(dir));
                    if (imported == null || !currentHash.equals(SafImporter.digestOf(imported))) throw new IOException("当前文件正在变化，未删除");
                    if (!DocumentsContract.deleteDocument(SafImporter.getResolver(), imported.uri)) throw new IOException("文件提供方拒绝删除导入文件");
                    if (SafImporter.findDocument(dir, tree, SafImporter.getTargetFileName(dir)) != null) throw new IOException("导入文件删除后校验失败");
                } else {
                    if (!backupFile.isFile() || backupFile.length() > 16777216L || !backupHash.equals(StagedFiles.sha256Hex(backupFile))) throw new IOException("首次备份文件校验失败");
                    if (DownloadSecurity.isKnownModHash(dir, backupHash)) {
                        if (!DownloadSecurity.isBackupSlot(profile)) throw new IOException("首次备份也是已知 Mod，没有可用的原始备份");
                        int backupIndex = DownloadSecurity.toBackupIndex(profile);
                        backupFile = SafImporter.loadStagedPayload(dir, backupIndex, true);
                        backupHash = DownloadSecurity.getHash(backupIndex);
                    }
                    SafImporter.writeFileSafely(dir, tree, backupFile, backupHash, currentHash);
                }
            }
            return;
        }
        String taskDir = getTaskDir(dir);
        String prevSha = taskDir + "/previous.sha";
        String prev = taskDir + "/previous.bin";
        String target = targetPath(dir);
        String tmp = dir.getDirPath() + "/.vstool-restore.tmp";
        StringBuilder command = new StringBuilder("set -eu\n[ ! -L ");
        command.append(shellQuote(taskDir)).append(" ] && [ ! -L ").append(shellQuote(prevSha)).append(" ] || { echo '首次备份路径无效'; exit 2; }\n");
        command.append("if [ -e ").append(shellQuote(prevSha)).append(" ]; then [ -f ").append(shellQuote(prevSha)).append(" ] && [ \"$(wc -c < ").append(shellQuote(prevSha)).append(")\" -le 65 ] || { echo '首次备份记录无效'; exit 2; }; cat ").append(shellQuote(prevSha)).append("; elif [ -e ");
        command.append(shellQuote(prev)).append(" ]; then [ ! -L ").append(shellQuote(prev)).append(" ] && [ -f ").append(shellQuote(prev)).append(" ] && [ \"$(wc -c < ").append(shellQuote(prev)).append(")\" -le 16777216 ] || { echo '首次备份文件无效'; exit 2; }; sha256sum ").append(shellQuote(prev)).append(" | cut -d ' ' -f 1; else echo MISSING; fi");
        String expectedHash = runShell(command.toString(), 10);
        String currentHash = runShell("sha256sum " + shellQuote(target) + " | cut -d ' ' -f 1", 10);
        if (!DownloadSecurity.isKnownModHash(dir, currentHash)) throw new IOException("当前文件已变化，未覆盖");
        String source;
        if (expectedHash.equals("MISSING")) {
            if (!DownloadSecurity.isBackupSlot(profile)) throw new IOException("没有可恢复的备份");
            int backupIndex = DownloadSecurity.toBackupIndex(profile);
            if (!DownloadSecurity.matchesBackup(dir, backupIndex)) throw new IOException("内置备份与游戏不匹配");
            source = getBaseDir() + "/" + DownloadSecurity.getFileName(backupIndex);
            expectedHash = DownloadSecurity.getHash(backupIndex);
        } else if (expectedHash.equals("ABSENT")) {
            source = null;
        } else {
            if (!expectedHash.matches("[a-f0-9]{64}")) throw new IOException("首次备份记录无效");
            source = prev;
        }
        // The first backup is itself a known mod: verify it, then fall back to the built-in original.
        if (source != null && source.equals(prev) && DownloadSecurity.isKnownModHash(dir, expectedHash)) {
            StringBuilder check = new StringBuilder("set -eu\n[ ! -L ");
            check.append(shellQuote(source)).append(" ] && [ -f ").append(shellQuote(source)).append(" ] && [ \"$(wc -c < ").append(shellQuote(source)).append(")\" -le 16777216 ] && [ \"$(sha256sum ").append(shellQuote(source)).append(" | cut -d ' ' -f 1)\" = ");
            check.append(shellQuote(expectedHash)).append(" ] || { echo '首次备份文件校验失败'; exit 2; }");
            runShell(check.toString(), 10);
            if (!DownloadSecurity.isBackupSlot(profile)) throw new IOException("首次备份也是已知 Mod，没有可用的原始备份");
            int backupIndex = DownloadSecurity.toBackupIndex(profile);
            if (!DownloadSecurity.matchesBackup(dir, backupIndex)) throw new IOException("内置备份与游戏不匹配");
            source = getBaseDir() + "/" + DownloadSecurity.getFileName(backupIndex);
            expectedHash = DownloadSecurity.getHash(backupIndex);
        }
        forceStop(dir);
        if (source != null && getMode() == 0 && readyTargets.get().contains(dir.getId())) {
            BridgeConnector.performInPlaceFileOp("restore", dir, source, expectedHash, currentHash);
            return;
        }
        String unchangedCheck = "[ \"$(sha256sum " + shellQuote(target) + " | cut -d ' ' -f 1)\" = " + shellQuote(currentHash)
                + " ] || { echo '当前文件正在变化，未覆盖'; exit 2; }\n";
        if (source == null) {
            runShell(scriptPreamble(dir) + unchangedCheck + "rm -f " + shellQuote(target) + "\n[ ! -e " + shellQuote(target) + " ] || { echo '恢复删除校验失败'; exit 2; }", 10);
        } else {
            StringBuilder restore = new StringBuilder();
            restore.append(scriptPreamble(dir));
            restore.append("[ ! -L ").append(shellQuote(source)).append(" ] && [ -f ").append(shellQuote(source)).append(" ] && [ ! -L ").append(shellQuote(tmp)).append(" ] || { echo '备份路径无效'; exit 2; }\n");
            restore.append("[ \"$(wc -c < ").append(shellQuote(source)).append(")\" -le 16777216 ] && [ \"$(sha256sum ").append(shellQuote(source)).append(" | cut -d ' ' -f 1)\" = ").append(shellQuote(expectedHash)).append(" ] || { echo '备份文件校验失败'; exit 2; }\n");
            restore.append("trap ").append(shellQuote("rm -f " + shellQuote(tmp))).append(" EXIT\n");
            restore.append("cp ").append(shellQuote(source)).append(" ").append(shellQuote(tmp)).append("\n");
            restore.append("[ \"$(sha256sum ").append(shellQuote(tmp)).append(" | cut -d ' ' -f 1)\" = ").append(shellQuote(expectedHash)).append(" ] || { echo '恢复文件校验失败'; exit 2; }\n");
            restore.append(unchangedCheck);
            restore.append("chmod 664 ").append(shellQuote(tmp)).append("\nmv -f ").append(shellQuote(tmp)).append(" ").append(shellQuote(target)).append("\n");
            restore.append("[ \"$(sha256sum ").append(shellQuote(target)).append(" | cut -d ' ' -f 1)\" = ").append(shellQuote(expectedHash)).append(" ] || { echo '恢复结果校验失败'; exit 2; }");
            runShell(restore.toString(), 20);
        }
    }

    public static void registerTask(String taskId) { if (!taskId.matches("[a-f0-9]{32}")) throw new IllegalArgumentException(); tasks.put(taskId, new TaskEntry()); }
    public static void cancelOperation(GameDirectory dir, String taskId) throws Exception { TaskEntry task = tasks.get(taskId); if (task == null) return; int captured = getMode(); String capturedBase = baseDir.get(); mode.set(task.mode); baseDir.set(task.baseDir); try { if (getMode() == 2) { SafImportState running = SafImporter.results.computeIfAbsent(SafImporter.buildImportTaskId(dir, taskId), key -> new SafImportState()); running.cancelled.set(true); } else runShell("touch " + shellQuote(opDir(dir, taskId) + ".cancel"), 5); } finally { mode.set(captured); baseDir.set(capturedBase); } }
    public static void removeTask(GameDirectory dir, String taskId) { TaskEntry removed = tasks.remove(taskId); if (removed == null || removed.mode != 2) return; try { String key = SafImporter.buildImportTaskId(dir, taskId); synchronized(SafImporter.results) { SafImportState running = SafImporter.results.get(key); if (running != null && !running.running.get()) SafImporter.results.remove(key, running); } } catch (Exception ignored) {} }
    public static String getProgress(GameDirectory dir, String taskId) throws Exception { TaskEntry task = tasks.get(taskId); if (task == null) return ""; int captured = getMode(); String capturedBase = baseDir.get(); mode.set(task.mode); baseDir.set(task.baseDir); try { if (getMode() == 2) { SafImportState running = SafImporter.results.get(SafImporter.buildImportTaskId(dir, taskId)); return running == null ? "0" : running.progress; } return runShell("cat " + shellQuote(opDir(dir, taskId) + ".progress") + " 2>/dev/null || true", 5); } finally { mode.set(captured); baseDir.set(capturedBase); } }
    public static void forceStop(GameDirectory dir) throws Exception { if (getMode() != 2) runShell("am force-stop --user " + dir.userId + " " + shellQuote(dir.packageName), 10); }
    public static void verifyChecksum(GameDirectory dir,int profile) throws Exception { if(!DownloadSecurity.matchesPayload(dir,profile)) throw new IOException("载荷与游戏不匹配"); if (getMode() == 2) { SafImporter.verifyImportedFile(dir, profile); return; } String sum=runShell("sha256sum "+shellQuote(targetPath(dir))+" | cut -d ' ' -f 1",10); if(!DownloadSecurity.getHash(profile).equals(sum)) throw new IOException("文件被更新覆盖，请重试"); }

    public static String buildDirectoryCheckScript(GameDirectory dir, int profile) {
        StringBuilder command = new StringBuilder("set -eu\numask 077\n");
        String accumulated = "";
        for (String part : dir.getDirPath().split("/")) {
            if (part.isEmpty()) continue;
            String parent = accumulated.isEmpty() ? "/" : accumulated;
            accumulated += "/" + part;
            command.append("[ -x ").append(shellQuote(parent)).append(" ] || { echo VS_DIRECTORY_BLOCKED:search; exit 2; }\n");
            command.append("[ ! -L ").append(shellQuote(accumulated)).append(" ] || { echo VS_DIRECTORY_UNSAFE:path; exit 2; }\n");
            command.append("[ -e ").append(shellQuote(accumulated)).append(" ] || { echo VS_DIRECTORY_MISSING:directory; exit 2; }\n");
            command.append("[ -d ").append(shellQuote(accumulated)).append(" ] || { echo VS_DIRECTORY_UNSAFE:path; exit 2; }\n");
        }
        String directory = dir.getDirPath();
        String target = targetPath(dir);
        String challenge = UUID.randomUUID().toString().replace("-", "");
        String temporary = directory + "/.vstool-access-" + challenge + ".tmp";
        String renamed = directory + "/.vstool-access-" + challenge + ".renamed";
        command.append("[ -x ").append(shellQuote(directory)).append(" ] && ls -a ").append(shellQuote(directory)).append(" >/dev/null 2>&1 || { echo VS_DIRECTORY_BLOCKED:search; exit 2; }\n");
        command.append("[ ! -L ").append(shellQuote(target)).append(" ] || { echo VS_DIRECTORY_UNSAFE:leaf; exit 2; }\n");
        command.append("if [ -e ").append(shellQuote(target)).append(" ]; then [ -f ").append(shellQuote(target)).append(" ] || { echo VS_DIRECTORY_UNSAFE:leaf; exit 2; }; ");
        command.append("cat ").append(shellQuote(target)).append(" >/dev/null 2>&1 || { echo VS_DIRECTORY_BLOCKED:read; exit 2; }; fi\n");
        if (profile != -1 && dir.importsBeforeLaunch()) {
            command.append("if [ -f ").append(shellQuote(target)).append(" ] && [ \"$(sha256sum ").append(shellQuote(target)).append(" 2>/dev/null | cut -d ' ' -f 1)\" = ").append(shellQuote(DownloadSecurity.getHash(profile))).append(" ]; then echo VS_DIRECTORY_OK; exit 0; fi\n");
        }
        if (getMode() == 0 && (dir.isSafAccess() || dir.isSafRootAccess())) {
            command.append("if [ ! -w ").append(shellQuote(directory)).append(" ]; then [ -f ").append(shellQuote(target)).append(" ] && [ -r ").append(shellQuote(target)).append(" ] && [ -w ").append(shellQuote(target)).append(" ] || { echo VS_DIRECTORY_BLOCKED:write; exit 2; }; ");
            if (profile != -1) {
                command.append("[ \"$(wc -c < ").append(shellQuote(target)).append(")\" -eq ");
                DownloadSecurity.checkProfile(profile);
                command.append(DownloadSecurity.payloadSizes[profile]).append(" ] || { echo VS_DIRECTORY_BLOCKED:size; exit 2; }; ");
            }
            command.append("echo VS_DIRECTORY_INPLACE; exit 0; fi\n");
        }
        command.append("owned_a=0\nowned_b=0\ntrap ").append(shellQuote(
                "if [ \"$owned_a\" = 1 ]; then rm -f " + shellQuote(temporary) + " 2>/dev/null || true; fi; " +
                "if [ \"$owned_b\" = 1 ]; then rm -f " + shellQuote(renamed) + " 2>/dev/null || true; fi")).append(" EXIT\n");
        command.append("(set -C; : > ").append(shellQuote(temporary)).append(") 2>/dev/null || { echo VS_DIRECTORY_BLOCKED:create; exit 2; }\nowned_a=1\n");
        command.append("(set -C; : > ").append(shellQuote(renamed)).append(") 2>/dev/null || { echo VS_DIRECTORY_BLOCKED:create; exit 2; }\nowned_b=1\n");
        command.append("printf '%s' ").append(shellQuote(challenge)).append(" > ").append(shellQuote(temporary)).append(" 2>/dev/null || { echo VS_DIRECTORY_BLOCKED:write; exit 2; }\n");
        command.append("[ \"$(cat ").append(shellQuote(temporary)).append(" 2>/dev/null)\" = ").append(shellQuote(challenge)).append(" ] || { echo VS_DIRECTORY_BLOCKED:read; exit 2; }\n");
        command.append("mv -f ").append(shellQuote(temporary)).append(' ').append(shellQuote(renamed)).append(" 2>/dev/null || { echo VS_DIRECTORY_BLOCKED:rename; exit 2; }\n");
        command.append("[ ! -e ").append(shellQuote(temporary)).append(" ] && [ \"$(cat ").append(shellQuote(renamed)).append(" 2>/dev/null)\" = ").append(shellQuote(challenge)).append(" ] || { echo VS_DIRECTORY_BLOCKED:rename; exit 2; }\n");
        command.append("rm -f ").append(shellQuote(renamed)).append(" 2>/dev/null && [ ! -e ").append(shellQuote(renamed)).append(" ] || { echo VS_DIRECTORY_BLOCKED:cleanup; exit 2; }\n");
        command.append("owned_a=0\nowned_b=0\necho VS_DIRECTORY_OK\n");
        return command.toString();
    }
    public static void grantAccess(GameDirectory dir, int profile) { try { if (dir == null || !GameDirectory.isValidVersion(dir.packageName)) throw new IllegalArgumentException("游戏实例无效"); if (profile != -1 && !DownloadSecurity.matchesPayload(dir, profile)) throw new IllegalArgumentException("载荷与游戏不匹配"); readyTargets.get().remove(dir.getId()); if (getMode() == 2) { synchronized (SafImporter.getLock(dir)) { SafImporter.ensureNoActiveImport(dir); String token = UUID.randomUUID().toString().replace("-", ""); String temporary = ".vstool-access-" + token + ".tmp"; String renamed = ".vstool-access-" + token + ".renamed"; Uri tree = null; Uri tempUri = null; boolean armed = false; Exception failure = null; try { tree = SafImporter.requireGrantedTreeUri(dir); DocumentEntry targetFile = SafImporter.findDocument(dir, tree, SafImporter.getTargetFileName(dir)); if (targetFile != null) { String digest = SafImporter.digestOf(targetFile); if (profile != -1 && dir.importsBeforeLaunch() && DownloadSecurity.matchesPayload(dir, profile) && DownloadSecurity.getHash(profile).equals(digest)) return; SafImporter.requireSafeRename(targetFile); } if (SafImporter.findDocument(dir, tree, temporary) != null || SafImporter.findDocument(dir, tree, renamed) != null) throw new GameDirectoryException(dir, 2, 3, "权限检查临时名称冲突。", null); Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, SafImporter.getRelativeRootId(dir)); armed = true; Uri created = DocumentsContract.createDocument(SafImporter.getResolver(), parent, "application/octet-stream", temporary); if (created == null) throw new IOException("文件提供方拒绝创建临时文档"); tempUri = "com.android.externalstorage.documents".equals(created.getAuthority()) && (SafImporter.getRelativeRootId(dir) + "/" + temporary).equals(DocumentsContract.getDocumentId(created)) ? created : null; DocumentEntry tempFile = SafImporter.queryDocument(created); if (!temporary.equals(tempFile.displayName) || !(SafImporter.getRelativeRootId(dir) + "/" + temporary).equals(tempFile.documentId) || !"com.android.externalstorage.documents".equals(created.getAuthority())) throw new GameDirectoryException(dir, 2, 3, "文件提供方返回了非预期的临时文档。", null); SafImporter.requireSafeRename(tempFile); byte[] expected = token.getBytes("US-ASCII"); try (OutputStream output = SafImporter.getResolver().openOutputStream(tempFile.uri, "wt")) { if (output == null) throw new IOException("文件提供方拒绝写入临时文档"); output.write(expected); output.flush(); } String hash = StagedFiles.toHex(MessageDigest.getInstance("SHA-256").digest(expected)); if (!hash.equals(SafImporter.digestOf(tempFile))) throw new IOException("临时文档读写校验失败"); Uri renamedUri = DocumentsContract.renameDocument(SafImporter.getResolver(), tempFile.uri, renamed); if (renamedUri == null) throw new IOException("文件提供方拒绝重命名临时文档"); if ("com.android.externalstorage.documents".equals(renamedUri.getAuthority()) && (SafImporter.getRelativeRootId(dir) + "/" + renamed).equals(DocumentsContract.getDocumentId(renamedUri))) tempUri = renamedUri; DocumentEntry renamedFile = SafImporter.queryDocument(renamedUri); if (!renamed.equals(renamedFile.displayName) || !(SafImporter.getRelativeRootId(dir) + "/" + renamed).equals(renamedFile.documentId) || !"com.android.externalstorage.documents".equals(renamedUri.getAuthority())) throw new GameDirectoryException(dir, 2, 3, "文件提供方返回了非预期的重命名文档。", null); if (!hash.equals(SafImporter.digestOf(renamedFile))) throw new IOException("临时文档重命名校验失败"); if (!DocumentsContract.deleteDocument(SafImporter.getResolver(), renamedFile.uri) || SafImporter.findDocument(dir, tree, temporary) != null || SafImporter.findDocument(dir, tree, renamed) != null) throw new IOException("文件提供方拒绝清理临时文档"); armed = false; } catch (Exception e) { failure = e; } finally { if (armed && tree != null) { if (tempUri != null) try { DocumentsContract.deleteDocument(SafImporter.getResolver(), tempUri); } catch (Exception ignored) {} boolean cleaned = true; for (String name : new String[] {temporary, renamed}) { try { DocumentEntry leftover = SafImporter.findDocument(dir, tree, name); if (leftover != null && (!SafImporter.deleteQuietly(leftover) || SafImporter.findDocument(dir, tree, name) != null)) cleaned = false; } catch (Exception ignored) { cleaned = false; } } if (!cleaned) failure = new IOException("权限检查临时文档未能清理，请重新授权后重试", failure); } } if (failure != null) throw failure instanceof GameDirectoryException ? (GameDirectoryException) failure : new GameDirectoryException(dir, 2, 2, "目录读写或重命名检查失败，请重新授权准确目录，或重新连接 Shizuku 后重试。" + failure.getMessage(), failure); return; } }
 try { String script = buildDirectoryCheckScript(dir, profile); String result = runShell(script, 15); if ("VS_DIRECTORY_INPLACE".equals(result) && getMode() == 0 && (dir.isSafAccess() || dir.isSafRootAccess())) { try { if (!"INPLACE_READY".equals(BridgeConnector.performInPlaceFileOp("probe", dir, "", "", ""))) throw new IOException("后台未确认原位写入权限"); } catch (IOException e) { throw new GameDirectoryException(dir, getMode(), 2, "现有文件无法原位写入，请检查 Shizuku 授权，或授权准确的 Data 目录后重试。" + e.getMessage(), e); } readyTargets.get().add(dir.getId()); return; } if (!"VS_DIRECTORY_OK".equals(result)) throw new IOException("未确认游戏目录权限检查结果"); } catch (IOException e) { java.util.regex.Matcher marker = java.util.regex.Pattern.compile("(?:^|\\n)VS_DIRECTORY_(MISSING|BLOCKED|UNSAFE):([^\\r\\n]*)").matcher(e.getMessage() == null ? "" : e.getMessage()); if (marker.find()) { int failure = marker.group(1).equals("MISSING") ? 1 : marker.group(1).equals("UNSAFE") ? 3 : 2; String code = marker.group(2); String message = code.equals("size") ? "目标 PAK 大小与内置文件不一致，请确认游戏资源版本，未原位覆盖。" : code.equals("read") ? "系统拒绝读取目标文件。" : code.equals("rename") ? "系统拒绝重命名临时文件。" : code.equals("cleanup") ? "系统拒绝清理权限检查临时文件。" : "系统拒绝访问目标目录或写入现有文件，请检查 Shizuku 授权，或授权准确目录后使用 Data 直读。"; throw new GameDirectoryException(dir, getMode(), failure, message, e); } throw e; } } catch (Throwable error) { throw sneakyThrow(error); } }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
