/*
 * Maps short code strings to localized display labels for allocation status, allocation type,
 * usage type, allocation stage and fee bill kinds. Codes are reused across groups ("1" and "2"
 * appear in three groups, "A" and "B" in two), so a code alone does not identify a constant.
 * Lookup by code returns the earliest declared match.
 */
package kd.macc.aca.algox.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum AcaAllocEnum {

  /**
   * 未分配
   */
  ALLOCSTATUS_UNALLOC("0", new MultiLangEnumBridge("未分配", "AcaAllocEnum_0", "macc-aca-algox")),
  /**
   * 已分配
   */
  ALLOCSTATUS_ALLOC("1", new MultiLangEnumBridge("已分配", "AcaAllocEnum_1", "macc-aca-algox")),
  /**
   * 已确认
   */
  ALLOCSTATUS_CONFIRM("2", new MultiLangEnumBridge("已确认", "AcaAllocEnum_2", "macc-aca-algox")),

  /**
   * 自动分配
   */
  ALLOCTYP_AUTO("1", new MultiLangEnumBridge("自动分配", "AcaAllocEnum_3", "macc-aca-algox")),
  /**
   * 手工分配
   */
  ALLOCTYPE_MANUAL("2",
      new MultiLangEnumBridge("手工分配", "AcaAllocEnum_4", "macc-aca-algox")),

  /**
   * 共耗
   */
  USETYPE_PUBLIC("1", new MultiLangEnumBridge("共耗", "AcaAllocEnum_5", "macc-aca-algox")),
  /**
   * 直接
   */
  USETYPE_DRIECT("2", new MultiLangEnumBridge("直接", "AcaAllocEnum_6", "macc-aca-algox")),


  NON_PRODUCT_ALLOC("A",
      new MultiLangEnumBridge("非生产分配", "AcaAllocEnum_7", "macc-aca-algox")),
  ASSIST_PRODUCT_ALLOC("B",
      new MultiLangEnumBridge("辅助生产分配", "AcaAllocEnum_8", "macc-aca-algox")),

  BASIC_PRODUCT_ALLOC("C",
      new MultiLangEnumBridge("基本生产分配", "AcaAllocEnum_9", "macc-aca-algox")),

  MFG_FEE_BILL("A",
      new MultiLangEnumBridge("实际费用归集", "AcaAllocEnum_12", "macc-aca-algox")),
  MFG_FEE_BILL_ALLOC_COST_CENTER("B",
      new MultiLangEnumBridge("制造费用分配（成本中心间）", "AcaAllocEnum_11", "macc-aca-algox"));


  private String value;

  /**
   * Holds the label's Chinese default text, resource key and resource project; the text is
   * resolved per call in getName.
   */
  private MultiLangEnumBridge bridge = null;


  AcaAllocEnum(String value, MultiLangEnumBridge bridge) {
    this.value = value;
    this.bridge = bridge;
  }

  public String getValue() {
    return value;
  }

  /**
   * Scans values() in declaration order and returns the first constant whose code equals the
   * argument. Because codes repeat, "1" yields ALLOCSTATUS_ALLOC, never ALLOCTYP_AUTO or
   * USETYPE_PUBLIC, and "A" yields NON_PRODUCT_ALLOC. An unknown code or null matches nothing and
   * throws KDBizException.
   */
  public static AcaAllocEnum getEnumByValue(String value) {

    for (AcaAllocEnum resultEnum : AcaAllocEnum.values()) {

      // Calling equals on the constant's non-null code means a null argument gives false here
      // instead of a NullPointerException.
      if (resultEnum.getValue().equals(value)) {

        return resultEnum;
      }
    }

    throw new KDBizException("get calc report result enum property error: " + value);
  }

  /**
   * The label is loaded on each call, so it follows the language of the current request.
   */
  public String getName() {
    return bridge.loadKDString();
  }

}
