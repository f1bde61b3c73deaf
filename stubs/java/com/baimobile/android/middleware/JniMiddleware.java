/*
 * Stand-in for the vendor's JNI middleware (not served by any registry). Card operations reach the
 * card stand-in through libbm-jni (stubs/jni), so this only holds its crypto back end.
 */
package com.baimobile.android.middleware;

public class JniMiddleware {
    private final NormalOpenSSL mOpenSSL;

    public JniMiddleware(NormalOpenSSL openssl) {
        mOpenSSL = openssl;
    }
}
