package unified.vpn.sdk;

import androidx.annotation.NonNull;

import probe.ProbeRequest;

public interface NetworkProbe {

	/**
	 * The result type is left open to callers.
	 */
	Object probe(@NonNull ProbeRequest probeRequest);
}
