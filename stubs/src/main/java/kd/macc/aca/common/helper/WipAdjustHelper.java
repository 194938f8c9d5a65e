// Stand-in for the sibling module's kd.macc.aca.common.helper.WipAdjustHelper (scheme-driven generation of the
// period-end WIP cost adjustment bills aca_wipadjustbill).
// PLAIN STAND-IN: the generation is a whole engine of that module driven by adjustment schemes that the stand-in
// store does not keep; it answers the success form its caller reads (no vouchered bills) and changes nothing.
package kd.macc.aca.common.helper;

import java.util.HashMap;
import java.util.Map;

public class WipAdjustHelper {

    /** wipAdjustBillSchemeImport(org, costaccount, "END", null): no "voucherBillNos", i.e. nothing blocked. */
    public static Map<String, String> wipAdjustBillSchemeImport(Long orgId, Long costAccountId, String type,
            Object unused) {
        return new HashMap<>();
    }
}
