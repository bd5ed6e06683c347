/*
 * Names a section and is open so other classes can extend it.
 */
package unified.vpn.sdk

open class SectionDescriptor(
    val sectionName: String
) {
    override fun toString(): String {
        return "SectionDescriptor(sectionName='$sectionName')"
    }
}
