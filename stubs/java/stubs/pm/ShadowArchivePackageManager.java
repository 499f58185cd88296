/*
 * Stand-in for the device package manager's reading of an APK's signers (getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES or GET_SIGNATURES). Robolectric parses the archive's manifest, but the
 * platform's signature verifiers need the device's native jar and mmap code, so it returns no signers.
 * This shadow lets Robolectric parse the rest and reads the signers from the APK's JAR signature with
 * the JDK's verifier: every entry must verify and carry the same signers, or the archive is refused
 * (null), as on the device.
 */
package stubs.pm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int signing = flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signing);
        if (info == null || signing == 0) return info;
        Signature[] signers = readSigners(new File(path));
        if (signers == null) return null;
        if ((signing & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
        if ((signing & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(signers);
        }
        return info;
    }

    // The first certificate of each signer, or null when an entry is unsigned, altered or signed otherwise.
    static Signature[] readSigners(File apk) {
        try (JarFile jar = new JarFile(apk, true)) {
            List<String> signers = null;
            byte[] buffer = new byte[65536];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks its digest; a mismatch throws SecurityException.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                List<String> these = new ArrayList<>();
                for (CodeSigner signer : codeSigners) {
                    these.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()).toCharsString());
                }
                if (signers != null && !signers.equals(these)) return null;
                signers = these;
            }
            if (signers == null) return null;
            Signature[] result = new Signature[signers.size()];
            for (int i = 0; i < result.length; i++) result[i] = new Signature(signers.get(i));
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
