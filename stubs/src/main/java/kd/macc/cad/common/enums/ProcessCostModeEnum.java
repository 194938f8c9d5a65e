// Stand-in for the sibling module's kd.macc.cad.common.enums.ProcessCostModeEnum (process costing off / on).
package kd.macc.cad.common.enums;

public enum ProcessCostModeEnum {
    none(0),
    process(1);

    private final int value;

    ProcessCostModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
