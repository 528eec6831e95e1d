package ve.gob.cenditel.alertatemprana;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the web service public key from the assets into the app data directory, where the
 * activities read it to encrypt what they send.
 */
public class CertificateHelper {

    private static final String CERT_NAME = "public.der";

    private final Context context;

    public CertificateHelper(Context context) {
        this.context = context;
    }

    /**
     * The key is copied only once. An existing file is kept even if it is empty or changed, so a
     * new key in the assets never replaces it on a phone that already has one.
     */
    public void createCertificate() throws IOException {
        File cert = new File(context.getApplicationInfo().dataDir, CERT_NAME);
        if (cert.exists()) {
            return;
        }
        copyAsset(context, CERT_NAME, cert);
    }

    /**
     * Copies the named asset into the target file.
     */
    static void copyAsset(Context context, String name, File target) throws IOException {
        InputStream in = context.getAssets().open(name);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[1024];
            int length;
            // A positive length is written exactly as read, so the copy is byte for byte; read
            // returns -1 at the end of the asset.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
