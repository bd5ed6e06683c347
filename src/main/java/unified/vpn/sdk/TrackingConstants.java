package unified.vpn.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Reasons sent with VPN start and stop: "m_*" is a manual action, "a_*" an automatic one.
 */
public final class TrackingConstants {

    private TrackingConstants() {
    }

    /**
     * Marks a String that holds one of {@link GprReasons}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GprReason {
    }

    /**
     * Sent as plain strings; the m_ or a_ prefix tells manual from automatic, so new reasons keep
     * it.
     */
    public static final class GprReasons {
        public static final String M_UI = "m_ui";
        public static final String M_SYSTEM = "m_system";
        public static final String M_OTHER = "m_other";
        public static final String A_RECONNECT = "a_reconnect";
        public static final String A_ERROR = "a_error";

        private GprReasons() {
        }
    }
}
