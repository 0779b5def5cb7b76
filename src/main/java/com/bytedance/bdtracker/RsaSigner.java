package com.bytedance.bdtracker;

import android.os.Build;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
    /**
     * Signs the UTF-8 bytes of content with a Base64 PKCS#8 RSA private key and returns the
     * signature in Base64. useSha256 picks SHA-256 over SHA-1. Any failure is logged and gives null.
     */
    public static String sign(String content, String privateKey, boolean useSha256) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64Util.decode(privateKey));
            // Below API 28 the key factory is requested from the "BC" provider by name.
            PrivateKey key = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? KeyFactory.getInstance("RSA") : KeyFactory.getInstance("RSA", "BC")).generatePrivate(keySpec);
            Signature signature = Signature.getInstance(algorithmName(useSha256));
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return Base64Util.encode(signature.sign());
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        }
    }

    private static String algorithmName(boolean useSha256) {
        return useSha256 ? "SHA256WithRSA" : "SHA1WithRSA";
    }
}
