/*
 * Pairs an entity key and an operation key with a localized message template for each operation
 * that must not run concurrently. Each template holds one %s placeholder for the caller to fill.
 */
package kd.macc.aca.algox.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum AcaMutexEnum {

  /**
   * 材料耗用分配
   */
  MATALLOC_ALLOCATE("aca_matalloc", "op_allocate",
      new MultiLangEnumBridge("“%s”正在进行材料耗用分配，请稍后执行。", "AcaMutexEnum_0",
          "macc-aca-algox")),

  /**
   * 期末计算向导
   */
  CALC_CALCULATE("aca_terminalcalwizards", "calc",
      new MultiLangEnumBridge("%s正在进行期末计算，请稍后执行。", "AcaMutexEnum_1",
          "macc-aca-algox")),

  /**
   * 成本还原计算
   */
  CALC_COSTREDC("sca_factcostreduction", "reductcalc",
      new MultiLangEnumBridge("“%s”正在进行成本还原计算，请稍后执行。", "AcaMutexEnum_2",
          "macc-aca-algox")),

  /**
   * 完工成本结转单导入
   */
  IMP_TRANSFER("aca_finishcosttranfer", "importdatabyhand",
      new MultiLangEnumBridge("%s正在进行完工成本结转单导入，请稍后执行。", "AcaMutexEnum_3",
          "macc-aca-algox"));


  private String entityKey;

  private String opKey;

  /**
   * Template text with a %s placeholder; the two quoted templates already wrap the placeholder in
   * Chinese quotation marks, the other two do not.
   */
  private MultiLangEnumBridge errorTip = null;


  AcaMutexEnum(String entityKey, String opKey, MultiLangEnumBridge errorTip) {
    this.entityKey = entityKey;
    this.opKey = opKey;
    this.errorTip = errorTip;
  }

  public String getEntityKey() {
    return entityKey;
  }

  public String getOpKey() {
    return opKey;
  }

  /**
   * Returns the localized template unformatted, so the %s is still in the text and must be
   * substituted before it is shown.
   */
  public String getErrorTip() {
    return errorTip.loadKDString();
  }

}
