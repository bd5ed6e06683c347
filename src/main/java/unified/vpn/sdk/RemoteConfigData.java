/*
 * Gson-mapped model of the remote config JSON, nested as application, then analytics, then report
 * name, country and primary and backup domain lists. Nested objects and fields may be absent, so
 * they are nullable. The report getters replace missing values with empty strings or empty lists.
 * isValid() reports whether the required analytics fields were actually present.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class RemoteConfigData {
    @SerializedName("application")
    @Nullable
    ApplicationConfig applicationConfig;

    @Nullable
    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public static class ApplicationConfig {
        @SerializedName("analytics")
        @Nullable
        ReportConfig analyticsConfig;

        @Nullable
        public ReportConfig getAnalyticsConfig() {
            return analyticsConfig;
        }
    }

    public static class ReportConfig {
        @SerializedName("report_name")
        @Nullable
        String reportName;

        @SerializedName("country")
        @Nullable
        String country;

        @SerializedName("domains")
        @Nullable
        ReportDomains domains;

        @NonNull
        public String getReportName() {
            return reportName == null ? "" : reportName;
        }

        @NonNull
        public String getCountry() {
            return country == null ? "" : country;
        }

        @NonNull
        public ReportDomains getDomains() {
            return domains == null ? new ReportDomains() : domains;
        }

        /**
         * Checks the raw fields, not the getters, so this is false whenever a key was missing,
         * even though the getters would still return empty defaults; domains present with empty
         * lists still counts as valid.
         */
        public boolean isValid() {
            return country != null && reportName != null && domains != null;
        }

        @NonNull
        public List<String> getUrls(boolean useBackupUrl) {
            // Copies primary into a new list so appending backups never changes the parsed lists;
            // primary [a, b] and backup [c] give [a, b, c] with useBackupUrl true and [a, b] with
            // false.
            List<String> urls = new ArrayList<>(getDomains().getPrimary());
            if (useBackupUrl) {
                urls.addAll(getDomains().getBackups());
            }
            return urls;
        }
    }

    public static class ReportDomains {
        @SerializedName("primary")
        @Nullable
        List<String> primary;

        @SerializedName("backup")
        @Nullable
        List<String> backups;

        @NonNull
        public List<String> getPrimary() {
            // When the list is present, the parsed list itself is returned, not a copy; when
            // absent, a new empty list is created on each call.
            return primary == null ? new ArrayList<>() : primary;
        }

        @NonNull
        public List<String> getBackups() {
            return backups == null ? new ArrayList<>() : backups;
        }
    }
}
