/*
 * Registration is allowed only when both the app's static flag and the remote config setting are
 * enabled.
 */
package app.subscription;

import app.browse.Flags;

import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;

public class RegistrationUtils {
    public static boolean isRegistrationAllowed() {
        return Flags.REGISTRATION_ALLOWED && AppRemoteConfig.getInstance().isRegistrationEnabled();
    }
}
