/*
 * Groups the string constants of the partner API: request paths in Endpoints, request and header
 * field names in Fields, and shared values in the outer companion. The class holds no state or
 * logic, so callers build requests from one set of names.
 */
package unified.vpn.sdk

class PartnerApiContract {
    /**
     * API method list.
     */
    class Endpoints {
        companion object {
            const val USER_CURRENT = "/user/current"
            const val USER_LOGIN = "/user/login"
            const val USER_PROVIDE = "/user/provide"
            const val USER_PURCHASE = "/user/purchase"
            const val USER_VERIFY = "/user/verify"
            const val USER_PERF = "/user/perf"
            const val USER_REMOTE_CONFIG = "/user/remoteConfig"
            const val USER_HYDRA_ERROR = "/user/hydraerror"
            /**
             * Unlike every other path here, this one ends with a slash.
             */
            const val CONFIG_GET = "/config/get/"
            const val USER_LOGOUT = "/user/logout"
            const val CONFIG_TOKEN = "/config/token"
            const val CONFIG_CHECK = "/config/check"
            const val USER_LOCATION = "/user/locations"
            const val USER_REMAINING_TRAFFIC = "/user/remainingTraffic"
        }
    }

    class Fields {
        companion object {
            const val AUTH_HEADER = "Authorization"
            const val TOKEN = "token"
            const val ACCESS_TOKEN = "access_token"

            const val PROXY_LOCATION = "proxy_location"
            const val PROXY_OPTIMAL = "proxy_optimal"
            const val SDK_VERSION = "sdk_version"
            const val AUTH_METHOD = "auth_method"
            const val USERNAME = "username"
            const val PASSWORD = "password"
            const val APP_ID = "app"
            const val LOCATION = "location"
            const val LOCATION_PROFILE = "profile"
            const val NODE_CUSTOM_DNS = "custom_dns"
            const val NODE_USER_DNS = "user_dns"
            const val APP_VERSION = "app_version"
            const val APP_SIGNATURE = "app_signatures"
            const val CARRIER_ID = "carrier_id"
            const val DEVICE_TYPE = "device_type"
            const val IPADDR = "ipaddr"
            const val TYPE = "type"
            const val CONFIG_VERSION = "config_version"
            /**
             * Same string as APP_VERSION, and likewise ARG_SDK_VERSION and ARG_AUTH_METHOD repeat
             * SDK_VERSION and AUTH_METHOD, so either constant of a pair yields an identical key.
             */
            const val ARG_APP_VERSION = "app_version"
            const val ARG_SDK_VERSION = "sdk_version"
            const val ARG_AUTH_METHOD = "auth_method"
            const val ARG_AUTH_TOKEN = "auth_token"
            const val ARG_CONFIGS = "configs"
            const val ARG_PARAMS = "params"
            const val SIGNATURES = "signatures"
            const val PURCHASE_ID = "purchase_id"
            const val HYDRA_ROUTES = "hydra_routes"
        }
    }

    companion object {
        const val AUTH_METHOD_USER = "user"
        const val EMPTY_TOKEN = "empty"
        /**
         * Holds exactly OK and UNLIMITED; contains uses String equality, so matching is
         * case-sensitive, and the set is a mutable HashSet shared by all callers.
         */
        val SUCCESS_RESPONSES: HashSet<String> = hashSetOf(
            "OK",
            "UNLIMITED"
        )
    }
}
