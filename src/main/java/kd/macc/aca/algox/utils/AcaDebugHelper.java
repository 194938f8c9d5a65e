/*
 * Reads a form's debug keyword from the background parameters, trimmed, with an empty value
 * meaning debugging is off.
 */
package kd.macc.aca.algox.utils;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Debug switch of a form: the debug keyword ("column=value", e.g. "materialnumber=M001") is kept
 * as the background parameter "&lt;formKey&gt;_debugkeyword"; empty means debugging is off.
 */
public class AcaDebugHelper {

    private AcaDebugHelper() {
    }

    public static String getDebugKeyword(String formKey) {
        String keyword = CadBgParamUtils.getCadBgParamForString(formKey + "_debugkeyword", "");
        // A null parameter becomes empty and surrounding blanks are dropped, so callers need only
        // test for emptiness.
        return keyword == null ? "" : keyword.trim();
    }
}
