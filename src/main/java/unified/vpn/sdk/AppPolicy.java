/*
 * Gson and Parcelable value that tells AFVpnService.establish which apps to route: all, only the
 * listed ones, or all but them. The policy number selects the mode, and the app list applies only
 * to the two listing modes.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Which apps the VPN covers: all of them, only the listed ones, or all but the listed ones.
 */
public class AppPolicy implements Parcelable {

    /**
     * Covers every app; the list is ignored.
     */
    public static final int POLICY_ALL = 0;
    /**
     * Only the listed packages use the VPN.
     */
    public static final int POLICY_FOR_APPS = 1;
    /**
     * Every app except the listed packages uses the VPN.
     */
    public static final int POLICY_EXCEPT_APPS = 2;

    @SerializedName("policy")
    private final int policy;
    @NonNull
    @SerializedName("apps")
    private final List<String> appList;

    public AppPolicy(int policy, @NonNull List<String> appList) {
        this.policy = policy;
        // Copies the list so later changes to the caller's list do not alter the policy.
        this.appList = new ArrayList<>(appList);
    }

    @NonNull
    public static AppPolicy forAll() {
        // Empty list because POLICY_ALL does not read it.
        return new AppPolicy(POLICY_ALL, new ArrayList<>());
    }

    public int getPolicy() {
        return policy;
    }

    @NonNull
    public List<String> getAppList() {
        return appList;
    }

    public static final Creator<AppPolicy> CREATOR = new Creator<AppPolicy>() {
        @Override
        public AppPolicy createFromParcel(@NonNull Parcel in) {
            // Reads the fields in the same order writeToParcel writes them: the int first, then
            // the list.
            int policy = in.readInt();
            List<String> apps = new ArrayList<>();
            in.readStringList(apps);
            return new AppPolicy(policy, apps);
        }

        @Override
        public AppPolicy[] newArray(int size) {
            return new AppPolicy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(policy);
        dest.writeStringList(appList);
    }

    @NonNull
    @Override
    public String toString() {
        return "AppPolicy{policy=" + policy + ", appList=" + appList + '}';
    }
}
