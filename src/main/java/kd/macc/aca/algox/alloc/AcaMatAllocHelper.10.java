package kd.macc.aca.algox.alloc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stateless lookup helper: its only field is the logger, so calls share nothing except the maps
 * the caller passes in.
 */
public class AcaMatAllocHelper {

  private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);

  /**
   * 获取共耗物料分配标准值
   * 按匹配串从精确到宽泛依次查找，命中即返回；命中的标准存在物料分类冲突时记录错误信息并返回空串，
   * 全部未命中时返回空串。
   */
  public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter,
      Long material, Long matversion, Long auxpty, Long materialgroup,
      Map<String, String> stdMap, Map<String, Tuple<String, String>> conflict,
      Map<Long, Set<String>> materialGroupErrorMessage) {
    // orgId is not passed through getLongVal and goes into every key exactly as given. The six ids
    // after it are normalized before any key is built, because the branch test below unboxes
    // manuOrg.
    manuOrg = getLongVal(manuOrg);
    costcenter = getLongVal(costcenter);
    material = getLongVal(material);
    matversion = getLongVal(matversion);
    auxpty = getLongVal(auxpty);
    // 拼接匹配串（注意需要按规则顺序（不同的标准具体明细的顺序也是按此顺序）
    String keyFormat = "%s@%s@%s@%s@%s@%s@%s";
    logger.info("获取分配标准完整的匹配串:核算组织：{}生产组织：{}，成本中心：{}，物料：{}，物料版本：{}，辅助属性：{}", orgId, manuOrg,
        costcenter, material, matversion, auxpty);
    String key;
    // 匹配串：核算组织+生产组织+成本中心+物料+物料版本+辅助属性+物料分组
    logger.info("匹配串：{}",
        String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0));
    // When manuOrg is 0, every key that uses manuOrg would format it as 0 and just repeat a
    // wildcard key. The else branch therefore tries only the keys without manuOrg, in the same
    // relative order.
    if (manuOrg != 0L) {
      // Slot order must match the order the stdMap keys were built in:
      // orgId@manuOrg@costcenter@material@matversion@auxpty@seventh. With orgId=1, manuOrg=2,
      // costcenter=3, material=4, matversion=5, auxpty=6, this key is "1@2@3@4@5@6@0". A 0 marks a
      // wildcard slot, and a dimension that is itself 0 produces the same "0".
      key = String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        // The conflict check runs only when both conflict and materialGroupErrorMessage are
        // non-null. If either is null, a conflicting key is returned like any other hit.
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          // Messages are grouped per cost center. The set collapses identical messages from
          // repeated lookups for the same key.
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          // A conflicting hit ends the search with "" and never falls back to the broader keys
          // below.
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+成本中心+****+成本材料分组
      key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+成本材料分组
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+成本中心+****+****
      key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+****
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+****+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, manuOrg, 0, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+****+****+物料分组
      key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+物料分组
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+****+****+****
      key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+****
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
    } else {
      // Same sequence as the manuOrg tiers above with the manuOrg keys left out. Its first key has
      // no comment of its own: it is org + cost center + material + version + auxiliary property.
      key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+成本材料分组
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+****
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+成本材料分组
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+****
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
    }
    // "" is returned both on no match and on a conflicting match. A caller can tell them apart
    // only by checking materialGroupErrorMessage.
    return "";
  }
}
