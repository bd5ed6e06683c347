/*
 * Formats a request failure as "RequestException: <request> <status> <body> - <url>". Locale.US
 * keeps the status digits in ASCII whatever the device locale.
 */
package unified.vpn.sdk;

import java.util.Locale;

class ExceptionUtils {
    public static String createMessage(ApiRequest request, int statusCode, String body, String url) {
        return String.format(
                Locale.US,
                "RequestException: %s %d %s - %s",
                request.toString(),
                statusCode,
                body,
                url
        );
    }

    public ExceptionUtils() {
    }
}
