package com.bytedance.bdtracker;

import android.os.Build;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
    /**
     * Signs the UTF-8 bytes of str with a Base64 PKCS#8 RSA private key (str2) and returns the
     * signature in Base64. z picks SHA-256 over SHA-1. Any failure is logged and gives null.
     */
    public static String sign(String str, String str2, boolean z) {
        try {
            PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64Util.decode(str2));
            // Below API 28 the key factory is requested from the "BC" provider by name.
            PrivateKey generatePrivate = (Build.VERSION.SDK_INT >= 28 ? KeyFactory.getInstance("RSA") : KeyFactory.getInstance("RSA", "BC")).generatePrivate(pKCS8EncodedKeySpec);
            Signature instance = Signature.getInstance(algorithmName(z));
            instance.initSign(generatePrivate);
            instance.update(str.getBytes("UTF-8"));
            return Base64Util.encode(instance.sign());
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        }
    }

    private static String algorithmName(boolean z) {
        return z ? "SHA256WithRSA" : "SHA1WithRSA";
    }
}
