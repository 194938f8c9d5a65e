// Stand-in for the sibling module's kd.macc.cad.common.constants.CommonConstant.
package kd.macc.cad.common.constants;

public class CommonConstant {
    /** Id of the preset cost driver "finished input" of the actual-cost application (cad_costdriver.srccostdriver). */
    public static final Long FINISH_INPUT_ACA = 1001L;
}
