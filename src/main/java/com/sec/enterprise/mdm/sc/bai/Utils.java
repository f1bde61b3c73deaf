/*
 * Static helpers that send log messages to android.util.Log with every tag prefixed, parse a byte
 * array into one X.509 certificate or a collection of them through a CertificateFactory, and check
 * one key-usage flag on a certificate. The helpers share no state beyond their constant tags.
 */
package com.sec.enterprise.mdm.sc.bai;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class Utils {

    public static final String TAG = "Utils";

    public static class Log {
        public static final boolean DEBUG = true;
        /**
         * Added in front of every tag, so the tag "Test" is logged as "ucsBai_Test".
         */
        public static final String PREFIX_TAG = "ucsBai_";
        public static void d(String tag, String msg) {
            android.util.Log.d(PREFIX_TAG+tag, msg);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(PREFIX_TAG + tag, msg);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(PREFIX_TAG + tag, msg);
        }

        public static void i(String tag, String msg) {
            android.util.Log.i(PREFIX_TAG + tag, msg);
        }

        public static void v(String tag, String msg) {
            android.util.Log.v(PREFIX_TAG + tag, msg);
        }
    }

    public static long getCurrentTime(Context context) {
        // The context is not read; the result is wall-clock milliseconds since the epoch.
        return System.currentTimeMillis();
    }

    public static Collection convertBytyeArrayToX509CertChain(byte[] certByteArr) {
        Collection objCertChain = null;
        // Null or empty input skips parsing and returns null, as does a CertificateException, so
        // callers cannot tell these cases apart.
        if(certByteArr != null && certByteArr.length > 0) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream in = new ByteArrayInputStream(certByteArr);
                // generateCertificates reads every certificate in the stream, so concatenated
                // certificates or PKCS#7 data give several entries.
                objCertChain = cf.generateCertificates(in);
            } catch (CertificateException e) {
                Log.d(TAG,"Byte array to Cert conversion Failed ");
                e.printStackTrace();
                objCertChain = null;
            }
        }
        return objCertChain;
    }

    public static X509Certificate convertBytyeArrayToX509Cert(byte[] certByteArr) {
        X509Certificate objCert = null;
        if(certByteArr != null && certByteArr.length > 0) {
            try{
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream in = new ByteArrayInputStream(certByteArr);
                // generateCertificate parses only the first certificate in the stream, so for a
                // chain this returns just that first entry.
                objCert = (X509Certificate)cf.generateCertificate(in);
            }catch (CertificateException e){
                Log.d(TAG,"Byte array to Cert conversion Failed ");
                e.printStackTrace();
                objCert = null;
            }
        }
        return objCert;
    }

    public static boolean isCertSupportKeyUsage(X509Certificate x509Certificate, int idx){
        boolean support = false;
        Log.d(TAG, "isCertSupportKeyUsage keyusage idx " + idx);
        if (x509Certificate == null) {
            Log.d(TAG, "isCertSupportKeyUsage cert null");
        }
        else {
            // getKeyUsage returns null when the certificate has no KeyUsage extension; indices
            // follow the standard bit order, e.g. 0 is digitalSignature and 2 is keyEncipherment.
            boolean keyusage[] = x509Certificate.getKeyUsage();
            if (keyusage == null) {
                Log.d(TAG, "isCertSupportKeyUsage keyusage null");
            } else if (keyusage.length <= idx) {
                Log.d(TAG, "isCertSupportKeyUsage length less than idx " + keyusage.length);
            } else {
                Log.d(TAG, "isCertSupportKeyUsage support " + idx);
                support = keyusage[idx];
            }
        }
        return support;
    }
}
