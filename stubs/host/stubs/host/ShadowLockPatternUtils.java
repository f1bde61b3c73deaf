/*
 * Host stand-in for the platform's lock settings, which Robolectric lacks: LockPatternUtils
 * answers the stored keyguard password quality that a test set (0, unspecified, by default).
 * Registered for every test in robolectric.properties.
 */
package stubs.host;

import com.android.internal.widget.LockPatternUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = LockPatternUtils.class, isInAndroidSdk = false)
public class ShadowLockPatternUtils {
    private static int sStoredQuality = 0;

    public static void setStoredQuality(int quality) {
        sStoredQuality = quality;
    }

    @Implementation
    protected int getKeyguardStoredPasswordQuality(int userHandle) {
        return sStoredQuality;
    }

    @Resetter
    public static void reset() {
        sStoredQuality = 0;
    }
}
