/*
 * Gives access to section data, either all of it keyed by string or one entry looked up by
 * descriptor.
 */
package unified.vpn.sdk;

import java.util.Map;

public interface SectionList {
    Map<String, SectionData> getAllSections();

    SectionData getSection(SectionDescriptor sectionDescriptor);
}
