package unified.vpn.sdk;

import c1.c;

import java.util.List;
import java.util.Map;

/**
 * Fetches and resets configuration sections, reporting through the callback.
 */
public interface Config {
    Object fetch(List<? extends SectionDescriptor> sections, Map<String, String> values, c callback);

    Object reset(c callback);
}
