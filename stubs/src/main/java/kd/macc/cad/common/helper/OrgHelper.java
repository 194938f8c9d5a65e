// Stand-in for the sibling module's kd.macc.cad.common.helper.OrgHelper.
package kd.macc.cad.common.helper;

/**
 * Reads one bos_org flag through StoreFlags.
 */
public class OrgHelper {

    /** Whether the accounting org runs several factories (bos_org.enablemultifactory; false when not kept). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        return StoreFlags.flag("bos_org", "enablemultifactory", "id", orgId);
    }
}
