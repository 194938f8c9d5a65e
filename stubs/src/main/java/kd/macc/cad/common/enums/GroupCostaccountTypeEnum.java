// Stand-in for the sibling module's kd.macc.cad.common.enums.GroupCostaccountTypeEnum (cost-account group modes).
package kd.macc.cad.common.enums;

public enum GroupCostaccountTypeEnum {
    COSTACCOUNT_TYPE_COMMON("0"),
    COSTACCOUNT_TYPE_GROUP("1"),
    COSTACCOUNT_TYPE_CROPGROUP("2");

    private final String value;

    GroupCostaccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
