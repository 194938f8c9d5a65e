/*
 * Reduces one group of cost rows by splitting the item-level (sub-element) amounts of main, joint
 * and by-product rows into per-item detail, process step by process step. reduce buckets the rows
 * by cost center@process entry and walks the steps listed in processCalcMap for the group's main
 * cost object. For each step, processCalcDeal revises the rows in place, rewriting "subjson" and,
 * for main and joint rows, "finAmt". The main item rows that one step returns are handed to the
 * next step, where their spdpccomamt becomes the carry amount of the main row. Rows are emitted
 * with the input schema, and only for steps that have process info and a type C row.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

//按工序调整主联副产品分项明细
public class ActCalcPcSubItemReviseDataFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the level entry id used for error records, the amount scale used for every
     * rounding, the debug switch, the message handler, and the org and cost account ids used for
     * price lookup.
     */
    private ActCostCalcArgsVo args = null;

    // Map<成本对象，Map<主产品成本对象,产成品结算数量、主产品成本对象最终完工、入库、产成品单位成本>
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    // <keycol@自定义项,List<ProextraPriceVo>>
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;

    // 物料子要素
    private Set<Long> matSubElementIds = null;

    /**
     * Keyed by main cost object id. The list order is the order in which reduce processes steps,
     * and its last element is treated as the final step.
     */
    private Map<Long, List<ProcessStructInfo>> processCalcMap;

    @Override
    public RowMeta getResultRowMeta() {
        // Output keeps the input schema, because rows are only changed in place through their
        // "finAmt" and "subjson" fields.
        return sourceRowMeta;
    }

    public ActCalcPcSubItemReviseDataFunction(ActCostCalcArgsVo args
            , Map<String, List<ProextraPriceVo>> proextraPriceMap
            , Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap
            , Set<Long> matSubElementIds
            , Map<Long, List<ProcessStructInfo>> processCalcMap) {
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.proextraPriceMap = proextraPriceMap;
        this.matSubElementIds = matSubElementIds;
        this.processCalcMap = processCalcMap;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // 按 成本中心@工序 分组
        Map<String, List<RowX>> processRows = new HashMap<>(10);
        // Zero marks "not read yet", so the main cost object and cost center come from the first
        // row of the group. All rows are assumed to share them.
        Long mainCostObjectId = 0L;
        Long costcenter = 0L;
        for (RowX row : iterable) {

            // 工序、成本中心、成本对象
            Long pccostcenter = row.getLong(sourceRowMeta.getFieldIndex("pccostcenter"));
            Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
            // The key text must match the one built from ProcessStructInfo further down. Otherwise
            // that step finds no rows and is skipped.
            processRows.computeIfAbsent(String.format("%s@%s", pccostcenter, processentryid), t -> new ArrayList<>(10)).add(row);
            if (mainCostObjectId == 0L) {
                mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
                costcenter = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
            }
        }

        // With no process list for the main cost object, an error record is written and the method
        // returns without collecting any row of the group.
        List<ProcessStructInfo> processStructInfos = this.processCalcMap.get(mainCostObjectId);
        if (processStructInfos == null) {
            DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(costcenter, "bos_costcenter", "id,name");
            DynamicObject dyCostObject = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject", "name");
            String errStr = String.format(ResManager.loadKDString("计算分项时，成本中心“%1$s”、成本核算对象“%2$s”，未找到工序信息。", "ActCalcPcSubItemReviseDataFunction_0", "macc-aca-algox", new Object[0]), ActCalcFunctionHelper.getDynName(dyCostCenter), ActCalcFunctionHelper.getDynName(dyCostObject));
            // When the cost center cannot be loaded, the error is filed under cost center id 0.
            ActCalcFunctionHelper.insertCalcErrorInfo(this.args.getLevelEntryId(), dyCostCenter != null ? dyCostCenter.getLong("id") : 0L, errStr);
            return;
        }

        List<ActSubItemRow> lastMainItemRows = null;
        // The final step is found with equals against the list's last element and is passed down
        // as isLastInfo, which changes how by-product amounts are booked.
        ProcessStructInfo lastinfo = processStructInfos.get(processStructInfos.size() - 1);

        for (ProcessStructInfo info : processStructInfos) {

            String key = String.format("%s@%s", info.getCostcenterId(), info.getProcessentryid());
            List<RowX> rows = processRows.get(key);
            // A step with no rows is skipped, and lastMainItemRows keeps the value from the
            // previous step that had rows, so carry amounts jump over the empty step.
            if (CadEmptyUtils.isEmpty(rows)) {
                continue;
            }

            // A null result, from a missing main row or an item that is not material-related,
            // clears the carry chain for the following step.
            lastMainItemRows = this.processCalcDeal(info, rows, collector, lastMainItemRows, info.equals(lastinfo));
        }
    }

    /**
     * 主副产品
     *
     * @param info
     * @param iterable
     * @param collector
     * @return
     */
    public List<ActSubItemRow> processCalcDeal(ProcessStructInfo info, Iterable<RowX> iterable, Collector collector, List<ActSubItemRow> lastMainItemRows, boolean isLastInfo) {

        // Collects the step's rows, finds the type C row, optionally revises all item details,
        // then emits every row. It returns the revised main item list, or null when nothing was
        // revised.
        List<RowX> allRows = Lists.newArrayList();

        Long mainCostObjectId = 0L;
        Long subElementId = 0L;
        Long subMatId = 0L;
        RowX mainRow = null;

        for (RowX row : iterable) {

            // Identifiers for messages and filtering are taken from the first row. If several type
            // C rows exist, the last one seen becomes mainRow.
            allRows.add(row);
            if (mainCostObjectId == 0L) {
                mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
                subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
                subMatId = row.getLong(sourceRowMeta.getFieldIndex("subMatId"));
            }
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));

            if ("C".equals(productType)) {
                mainRow = row;
            }
        }

        // reduce never passes an empty list, but a null return here keeps the chain contract.
        if (allRows.isEmpty()) {
            return null;
        }

        //主产品无投入明细提示
        if (mainRow == null) {

            // Without a type C row nothing can be distributed. An error naming the cost object,
            // sub-element and material is recorded, and the step's rows are not collected.
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject","costcenter,name");
            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement","number,name");
            DynamicObject subMatDyo = BusinessDataServiceHelper.loadSingleFromCache(subMatId, "bd_material","number,name");

            String errStr = String.format(ResManager.loadKDString("计算分项明细时，主产品无投入明细，成本对象“%1$s”，子要素“%2$s”，物料“%3$s”。",
                            "ActCalcPcSubItemReviseDataFunction_1", "macc-aca-algox", new Object[0]),
                    costObjectDyo != null ? costObjectDyo.getString("name") : "",
                    subElementDyo != null ? (subElementDyo.getString("number") + subElementDyo.getString("name")) : "",
                    subMatDyo != null ? (subMatDyo.getString("number") + subMatDyo.getString("name")) : "");
            // The error is filed under the cost object's cost center, or 0 when the cost object
            // cannot be loaded.
            ActCalcFunctionHelper.insertCalcErrorInfo(this.args.getLevelEntryId(),
                    costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L, errStr);

            return null;
        }

        StringBuilder debugMsg = null;
        // Debug text is built only for cost objects flagged for debugging and is sent once, after
        // revision.
        boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(this.args, mainCostObjectId);
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(String.format("%s-costobjectId %s,subelementId %s,matId %s:%n", ResManager.loadKDString("计算分项数据：", "ActCalcPcSubItemReviseDataFunction_2", "macc-aca-algox", new Object[0]), mainCostObjectId, subElementId, subMatId));
        }
        List<ActSubItemRow> mainItemRows = null;
        // Revision runs only when the row has a material id or its sub-element is in the material
        // sub-element set. Other rows pass through with subjson untouched, and null is returned so
        // the next step gets no carry.
        if (!CadEmptyUtils.isEmpty(subMatId)
                || (this.matSubElementIds != null && this.matSubElementIds.contains(subElementId))) {
            mainItemRows = this.reviseAndCalcSubDealV2(info, allRows, mainRow, debugMsg, lastMainItemRows, isLastInfo);
        }

        if (debugMsg != null) {
            this.args.getMsgHander().dealInfoMsg(debugMsg.toString());
        }

        // Rows are collected after revision, so the in-place changes to finAmt and subjson of all
        // product types reach the output.
        for (RowX row : allRows) {
            collector.collect(row);
        }

        return mainItemRows;
    }

    /**
     * V2版本
     *
     * @param allRows
     * @param mainRow
     */
    private List<ActSubItemRow> reviseAndCalcSubDealV2(ProcessStructInfo info, List<RowX> allRows, RowX mainRow, StringBuilder debugMsg, List<ActSubItemRow> lastMainItemRows, boolean isLastInfo) {

        // 调整主产品金额
        boolean isHasSideFactRow = false;
        // The flags record which product types occur and which have a non-zero finAmt. Any type B
        // row sets the side flag whether or not its finAmt is zero.
        boolean isHasMainFactRow = false;
        boolean isHasJoinRow = false;
        boolean isHasJoinFactRow = false;

        for (RowX row : allRows) {

            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            boolean isFact = BigDecimal.ZERO.compareTo(finAmt) != 0;

            if ("B".equals(productType)) {
                isHasSideFactRow = true;
            } else if ("A".equals(productType)) {
                isHasJoinRow = true;
                if (isFact) {
                    isHasJoinFactRow = true;
                }
            } else if ("C".equals(productType)) {
                if (isFact) {
                    isHasMainFactRow = true;
                }
            }
        }

        //是否有产品结算
        boolean isHasFact = isHasSideFactRow || isHasMainFactRow || isHasJoinFactRow;

        // True only when by-products are the sole source of settled amounts. Combined with
        // isLastInfo, it selects how completion amounts are booked below.
        boolean isOnlySideFact = isHasSideFactRow && (!isHasMainFactRow && !isHasJoinFactRow);
        //根据主产品投入明细调整主产品结存金额
        List<ActSubItemRow> mainSubitemRows = this.reviseRow(mainRow, null, lastMainItemRows, isOnlySideFact, isLastInfo);

        if (debugMsg != null) {
            debugMsg.append(String.format("main row ravise data:%s %n", JSON.toJSONString(mainSubitemRows)));
        }
        Map<String, BigDecimal> subItemRadioMap = this.getSubItemRadio(mainSubitemRows);

        // With main or joint output, completion per item = current cost − inAmt − comAmt, spread
        // by item. With only by-product output on a non-final step, finAmt is subtracted instead.
        // On the final step with only by-product output, completion is left as revised.
        if (!isOnlySideFact && isHasFact) {
            // 将投入调整金额+投入金额-完工（完工是否有副产品 + 完工成本）
            this.calcMainJoinSideFactAmt(mainRow, mainSubitemRows, "comAmt");
        } else if (isOnlySideFact && !isLastInfo) {
            // 将本层金额-完工（有副产品 + 完工成本）
            this.calcMainJoinSideFactAmt(mainRow, mainSubitemRows, "finAmt");
        }

        // 计算副产品
        for (RowX row : allRows) {

            // Only type B rows are handled here. Each gets item detail priced from the by-product
            // price table, or copied from the row.
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if (!("B".equals(productType))) {
                continue;
            }

            List<ActSubItemRow> rowSubitemRows = this.reviseSideRow(info, row);
            String json = JSON.toJSONString(rowSubitemRows);
            if (debugMsg != null) {
                debugMsg.append(String.format("ProductType %s row ravise data:%s %n", productType, json));
            }

            // subjson is written before the zero check, so every by-product row carries item
            // detail even when its finAmt is zero.
            row.set(sourceRowMeta.getFieldIndex("subjson"), json);
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            // A by-product with zero finAmt leaves the main items untouched.
            if (BigDecimal.ZERO.compareTo(finAmt) == 0) {
                continue;
            }
            // Each by-product item is matched to a main item by sub-element id. Only the first
            // match is changed.
            for (int i = 0; i < rowSubitemRows.size(); i++) {

                boolean isFind = false;
                ActSubItemRow sideItemRow = rowSubitemRows.get(i);
                for (ActSubItemRow subitemRow : mainSubitemRows) {

                    if (!subitemRow.getSsubelement().equals(sideItemRow.getSsubelement())) {
                        continue;
                    }
                    isFind = true;
                    // On the final step with only by-product output, the by-product amount is
                    // added to main completion and the main in-amount is cleared. Otherwise it is
                    // taken out of the main in-amount.
                    if (isOnlySideFact && isLastInfo) {
                        //增加完工金额
                        subitemRow.setTotalcomamt(subitemRow.getTotalcomamt().add(sideItemRow.getSpdcomamt()));
                        subitemRow.setTotalcomInAmt(BigDecimal.ZERO);
                    } else {
                        subitemRow.setTotalcomInAmt(subitemRow.getTotalcomInAmt().subtract(sideItemRow.getSpdcomamt()));
                    }

                    break;
                }
                // An unmatched by-product item is moved into the main list as a new item with
                // zeroed year, completion and cumulative completion. The object is shared with the
                // by-product list, but that row's JSON was already serialized above.
                if (!isFind) {
                    //核算年初
                    sideItemRow.setSpdyearcomamt(BigDecimal.ZERO);
                    // 增加完工金额和分摊金额
                    if (isOnlySideFact && isLastInfo) {
                        sideItemRow.setTotalcomamt(sideItemRow.getSpdcomamt());
                    } else {
                        sideItemRow.setTotalcomInAmt(sideItemRow.getSpdcomamt().negate());
                    }
                    sideItemRow.setSpdcomamt(BigDecimal.ZERO);
                    sideItemRow.setSpdsumcomamt(BigDecimal.ZERO);
                    mainSubitemRows.add(sideItemRow);
                }
            }
        }

        //主产品、联产品投入
        // 联产品（各子项
        Map<RowX, Map<Long, ActSubItemRow>> mainJoinItemRowMap = Maps.newHashMapWithExpectedSize(10);
        // 主产品（各子项
        Map<Long, ActSubItemRow> mainItemMap = Maps.newHashMapWithExpectedSize(10);
        // mainItemMap is keyed by sub-element id, so later lookups assume one main item per
        // sub-element.
        for (ActSubItemRow itemrow : mainSubitemRows) {
            mainItemMap.put(itemrow.getSsubelement(), itemrow);
            if (isOnlySideFact && !isLastInfo) {
                // On a non-final step with only by-product output, the in-step completion is
                // zeroed before the end balance, so the balance subtracts only total completion.
                itemrow.setSpdpccomamt(BigDecimal.ZERO);
            }
            //核算结存 = 本期金额 - 分摊金额 - 完工成本
            itemrow.setSpdendamt(itemrow.getCurrAmt().subtract(itemrow.getSpdpccomamt()).subtract(itemrow.getTotalcomamt()));
            //增加投入金额
            if (isOnlySideFact && !isLastInfo) {
                // This step's in-amount becomes spdpccomamt, which the next step's reviseRow reads
                // as carry.
                itemrow.setSpdpccomamt(itemrow.getTotalcomInAmt());
            }

            // From here, totalcomamt holds the amount still to be split among main and joint
            // products.
            itemrow.setTotalcomamt(itemrow.getTotalcomInAmt());
        }

        if (debugMsg != null) {
            debugMsg.append(String.format("ProductType C row ravise data:json:%s %n", JSON.toJSONString(mainSubitemRows)));
        }

        // 计算联产品
        for (RowX row : allRows) {

            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if (!("A".equals(productType))) {
                continue;
            }

            // Joint rows take their item detail from their own JSON. Only when that is empty do
            // they take the main product's item ratios. Their field amounts are not rescaled.
            List<ActSubItemRow> rowSubitemRows = this.reviseRow(row, subItemRadioMap, null,false, isLastInfo);
            // With no settled output anywhere, a joint row only records its item detail.
            if (!isHasFact) {
                row.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(rowSubitemRows));
                continue;
            }

            Map<Long, ActSubItemRow> itemMap = Maps.newHashMapWithExpectedSize(10);
            for (ActSubItemRow itemrow : rowSubitemRows) {
                itemMap.put(itemrow.getSsubelement(), itemrow);
            }
            mainJoinItemRowMap.put(row, itemMap);
        }

        // 所有产品均无产品入库
        if (!isHasFact) {
            // With no settled output, only the main row's detail is saved. finAmt is left as it
            // was and no split happens.
            mainRow.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(mainSubitemRows));
            return mainSubitemRows;
        }

        if (!isHasJoinRow) {

            // With no joint rows, the whole remaining amount per item is the main product's
            // completion. The main row's finAmt is not recomputed on this path.
            if (isHasMainFactRow) {
                for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    entry.getValue().setSpdcomamt(entry.getValue().getTotalcomamt());
                }
            }
            String json = JSON.toJSONString(mainItemMap.values());
            mainRow.set(sourceRowMeta.getFieldIndex("subjson"), json);
            if (debugMsg != null) {
                debugMsg.append(String.format("ProductType C row ravise data:json:%s %n", json));
            }

            return mainSubitemRows;
        }

        // 分摊联产品
        Map<RowX, BigDecimal> mainJoinRadioMap = this.getMainJoinRadioMap(allRows);

        for (RowX row : allRows) {

            BigDecimal radio = mainJoinRadioMap.get(row);
            // Rows with zero or missing ratio receive no share, and their joint items keep
            // whatever completion their JSON held.
            if (radio == null || radio.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // The main row's share per item is totalcomamt × ratio, rounded. totalcomInAmt keeps
            // the unassigned rest, e.g. 100 split by three ratios of 0.3333333333 at scale 2 gives
            // 33.33 each and a rest of 0.01.
            if (row == mainRow) {

                for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {

                    ActSubItemRow itemrow = entry.getValue();
                    itemrow.setSpdcomamt(itemrow.getTotalcomamt().multiply(radio).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
                    itemrow.setTotalcomInAmt(itemrow.getTotalcomInAmt().subtract(itemrow.getSpdcomamt()));
                }
                continue;
            }

            // Every joint row has a map here, because joint rows were added to mainJoinItemRowMap
            // whenever settled output exists.
            Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
            for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {

                ActSubItemRow mainItemRow = entry.getValue();
                ActSubItemRow joinRow = itemMap.get(entry.getKey());
                if (joinRow == null) {
                    // A joint row lacking a main sub-element gets a new item, so every main item's
                    // share has a place to go.
                    joinRow = new ActSubItemRow();
                    joinRow.setSelement(mainItemRow.getSelement());
                    joinRow.setSsubelement(mainItemRow.getSsubelement());
                    itemMap.put(entry.getKey(), joinRow);
                }
                // The joint share is also taken out of the main item's remainder, so after all
                // rows the remainder is only rounding difference.
                joinRow.setSpdcomamt(mainItemRow.getTotalcomamt().multiply(radio).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
                mainItemRow.setTotalcomInAmt(mainItemRow.getTotalcomInAmt().subtract(joinRow.getSpdcomamt()));
            }
        }
        // 将分摊结果至金额最大的产品上
        for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {

            // Sub-elements with no rounding rest need no adjustment.
            if (entry.getValue().getTotalcomInAmt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Among main and joint items of this sub-element, the one with the largest completion
            // receives the rest. Ties keep the first in row order.
            ActSubItemRow maxItemRow = null;
            for (RowX row : allRows) {

                String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                if ("B".equals(productType)) {
                    continue;
                }
                ActSubItemRow itemRow = null;
                if (row == mainRow) {
                    itemRow = entry.getValue();
                } else {
                    Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                    itemRow = itemMap.get(entry.getKey());
                }

                if (itemRow == null) {
                    continue;
                }
                if (maxItemRow == null || maxItemRow.getSpdcomamt().compareTo(itemRow.getSpdcomamt()) < 0) {
                    maxItemRow = itemRow;
                }
            }

            if (maxItemRow != null) {
                maxItemRow.setSpdcomamt(maxItemRow.getSpdcomamt().add(entry.getValue().getTotalcomInAmt()));
            }
        }

        // 累计并记录至行上
        for (RowX row : allRows) {

            // By-products are skipped because their finAmt and subjson were already set earlier.
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if ("B".equals(productType)) {
                continue;
            }
            // A row's new finAmt is the sum of its items' completion, so row total and item detail
            // agree after the rounding rest is placed.
            BigDecimal totalAmt = BigDecimal.ZERO;
            String json = null;
            if (row == mainRow) {
                for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    totalAmt = totalAmt.add(entry.getValue().getSpdcomamt());
                }
                json = JSON.toJSONString(mainItemMap.values());

            } else {
                Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                // Guards joint rows that have no item map, which leaves their fields untouched.
                if (itemMap == null) {
                    continue;
                }
                for (Map.Entry<Long, ActSubItemRow> entry : itemMap.entrySet()) {
                    totalAmt = totalAmt.add(entry.getValue().getSpdcomamt());
                }
                json = JSON.toJSONString(itemMap.values());
            }

            if (debugMsg != null) {
                // The debug line shows the old finAmt next to the recomputed total, before the row
                // is overwritten.
                BigDecimal finAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"));
                debugMsg.append(String.format("ProductType %s row ravise data:%s-%s,json:%s %n", productType, finAmt, totalAmt, json));
            }

            row.set(sourceRowMeta.getFieldIndex("finAmt"), totalAmt);
            row.set(sourceRowMeta.getFieldIndex("subjson"), json);
        }

        return mainSubitemRows;
    }

    /**
     * 计算主联产品，含副产品的分项完工数
     * 完工金额是按比例分摊，
     * 结存 = 本期金额+期初 - 完工
     *
     * @param mainRow
     * @param mainSubitemRows
     */
    private void calcMainJoinSideFactAmt(RowX mainRow, List<ActSubItemRow> mainSubitemRows, String fieldName) {
        // com amt = cur amt - in amt - field amt

        // 本期成本
        BigDecimal curAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
        // Current cost is the main row's start amount + start adjustment + amount + carry. Null
        // fields count as zero.
        curAmt = curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt"))));
        curAmt = curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("amount"))));
        curAmt = curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("carryAmt"))));
        //本期入库金额
        BigDecimal inAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
        // 指定字段的金额
        BigDecimal pccomAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex(fieldName)));
        // 完工总额 =  本期成本 - 入库 - 指定字段金额
        BigDecimal comAmt = curAmt.subtract(inAmt).subtract(pccomAmt);

        // 实际比例为 完工成本 = 本期成本 × 本期比例
        BigDecimal comRadio = BigDecimal.ZERO;
        // The completion ratio is kept to 10 places. Zero current cost gives ratio zero, leaving
        // item completion amounts as they were.
        if (BigDecimal.ZERO.compareTo(curAmt) != 0) {
            // Example: current 1000, inAmt 200, field 300 give comAmt 500 and ratio 0.5.
            comRadio = comAmt.divide(curAmt, 10, RoundingMode.HALF_UP);
        }
        if (comRadio.compareTo(BigDecimal.ZERO) != 0) {

            // 更新金额 并记录金额最大数据
            ActSubItemRow maxRow = null;
            // comDiffAmt starts at the full completion and loses each rounded item amount, leaving
            // the rounding rest.
            BigDecimal comDiffAmt = comAmt;
            for (ActSubItemRow row : mainSubitemRows) {

                BigDecimal subCurAmt = row.getCurrAmt();
                // Example with ratio 0.5: items of 600.01 and 399.99 at scale 2 give 300.01 and
                // 200.00. That sums to 500.01, so comDiffAmt ends at -0.01.
                row.setTotalcomamt(subCurAmt.multiply(comRadio).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
                comDiffAmt = comDiffAmt.subtract(row.getTotalcomamt());

                // Ties keep the first item with the largest amount, so the rest always goes to one
                // item.
                if (maxRow != null && maxRow.getTotalcomamt().compareTo(row.getTotalcomamt()) >= 0) {
                    continue;
                }
                maxRow = row;
            }
            // 将小数回插到最大金额的产品分项上
            if (maxRow != null && comDiffAmt.compareTo(BigDecimal.ZERO) != 0) {
                // In the example, the 300.01 item becomes 300.00, and the items then sum exactly
                // to comAmt.
                maxRow.setTotalcomamt(maxRow.getTotalcomamt().add(comDiffAmt));
            }
        }

        for (ActSubItemRow itemrow : mainSubitemRows) {
            // The in-amount starts equal to completion so later steps can subtract by-product and
            // joint shares from it. This also runs when the ratio was zero.
            itemrow.setTotalcomInAmt(itemrow.getTotalcomamt());
        }
    }

    /**
     * 设置累计金额 = 累计金额 + 本期金额
     *
     * @param itemRows
     */
    private void setSumAmt(Collection<ActSubItemRow> itemRows) {

        for (ActSubItemRow row : itemRows) {
            // Called between the current-amount and cumulative-amount revisions, so the cumulative
            // amount that type 5 then compares against already includes this period.
            row.setSpdsumamt(row.getSpdsumamt().add(row.getSpdcurramt()));
        }
    }

    /**
     * 计算联产品比例
     *
     * @param allRows
     * @return
     */
    private Map<RowX, BigDecimal> getMainJoinRadioMap(List<RowX> allRows) {

        // A lone row, of any product type, takes the whole amount with ratio 1.
        Map<RowX, BigDecimal> mainJoinRadioMap = new HashMap<>(10);
        if (allRows.size() == 1) {
            mainJoinRadioMap.put(allRows.get(0), BigDecimal.ONE);
        } else {
            // The total and the count of non-zero rows cover main and joint rows only. By-products
            // never join the split.
            BigDecimal totalFinAmt = BigDecimal.ZERO;
            int size = 0;
            for (RowX row : allRows) {

                String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                if (!("B".equals(productType))) {
                    BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                    if (BigDecimal.ZERO.compareTo(finAmt) != 0) {
                        size++;
                    }
                    totalFinAmt = totalFinAmt.add(finAmt);
                }
            }
            // A zero total with non-zero rows (e.g. 50 and -50) splits evenly at 1/count. When
            // every row is zero, all ratios are zero and nothing is split.
            if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal mainJoinRadio = BigDecimal.ZERO;
                if (size != 0) {
                    mainJoinRadio = BigDecimal.ONE.divide(new BigDecimal(size), 10, RoundingMode.HALF_UP);
                }
                for (RowX row : allRows) {

                    String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                    if (!("B".equals(productType))) {
                        mainJoinRadioMap.put(row, mainJoinRadio);
                    }
                }
            } else {

                for (RowX row : allRows) {

                    String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                    if (!("B".equals(productType))) {
                        BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                        // Example: finAmt 30 and 70 give ratios 0.3 and 0.7, rounded to 10 places.
                        BigDecimal mainJoinRadio = finAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
                        mainJoinRadioMap.put(row, mainJoinRadio);
                    }
                }
            }
        }
        return mainJoinRadioMap;
    }

    /**
     * 获取产品子要素比例
     *
     * @param subitemRows
     * @return
     */
    private Map<String, BigDecimal> getSubItemRadio(List<ActSubItemRow> subitemRows) {

        // The key is element@sub-element, the format setAllocRadio splits on "@". A repeated key
        // keeps the last ratio.
        Map<String, BigDecimal> subItemRadioMap = Maps.newHashMapWithExpectedSize(10);
        for (ActSubItemRow subItemRow : subitemRows) {
            subItemRadioMap.put(String.format("%s@%s", subItemRow.getSelement(), subItemRow.getSsubelement()), subItemRow.getRadio());
        }
        return subItemRadioMap;
    }

    /**
     * 计算副产品-reviseSideRow
     *
     * @param info
     * @param row
     * @return
     */
    private List<ActSubItemRow> reviseSideRow(ProcessStructInfo info, RowX row) {
        // Item detail is priced only when the main cost object's final results contain this cost
        // object and its step quantity entry at index 1 is non-zero. Otherwise the row's own
        // totals are used as one item.
        Long mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));

        // 副产品价格
        Map<Long, ProextraPriceVo> sidePriceMap = new HashMap<>(10);
        // Final results are keyed first by main cost object, then by cost object.
        Map<Long, AcaResultFinalResultVO> resultVOMap = this.calcCostobjectFinalResultMap.get(mainCostObjectId);

        if (resultVOMap != null && resultVOMap.containsKey(costObjectId)) {

            AcaResultFinalResultVO resultVo = resultVOMap.get(costObjectId);
            BigDecimal[] amtArr = info.getCostobjectQty().get(costObjectId);

            if (amtArr != null && (amtArr[1] != null && BigDecimal.ZERO.compareTo(amtArr[1]) != 0)) {

                // 获取成本计算单对应的结算价格维表数据
                String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
                String manuOrg = "0";
                // 成本中心
                Long costcenterId = info.getCostcenterId();
                List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(this.args, this.args.getCurrCropOrgId(),
                        this.args.getCurrCropCostActId(), this.proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg,
                        resultVo.getKeycol());
                if (sidePriceDyo != null) {

                    for (ProextraPriceVo vo : sidePriceDyo) {
                        // Only price entries for this row's sub-element count. An entry with an
                        // item list is priced per listed item, otherwise as one item.
                        if (subElementId.equals(vo.getSubelement())) {

                            if (vo.getItemElementList() != null) {
                                for (ProextraPriceVo subVo : vo.getItemElementList()) {

                                    // 副产品结算数量 * 分项金额
                                    this.addItemPrice(sidePriceMap, subVo, amtArr[1]);
                                }
                            } else {

                                // 副产品结算数量 * 分项金额
                                this.addItemPrice(sidePriceMap, vo, amtArr[1]);
                            }
                        }
                    }
                }
            }
        }

        List<ActSubItemRow> subItemRows = new ArrayList<>();
        if (!sidePriceMap.isEmpty()) {

            for (Map.Entry<Long, ProextraPriceVo> entry : sidePriceMap.entrySet()) {

                ActSubItemRow subItemRow = new ActSubItemRow();
                subItemRow.setSelement(entry.getValue().getElement());
                subItemRow.setSsubelement(entry.getValue().getSubelement());
                // Each item's completion starts as its price × quantity, grouped by sub-element.
                subItemRow.setSpdcomamt(entry.getValue().getPrice());
                subItemRows.add(subItemRow);
            }

            // 入库金额/本期比例
            boolean flag = this.calcRadio(subItemRows, 3);
            if (!flag) {
                this.calcAvgRadio(subItemRows);
            }

            Map<String, BigDecimal> subItemRadioMap = this.getSubItemRadio(subItemRows);
            // The priced amounts are rescaled to the row's finAmt, e.g. prices 40 and 60 with
            // finAmt 50 give ratios 0.4 and 0.6, and items 20 and 30.
            this.reviseFieldAmt(row, subItemRows, 3, subItemRadioMap);

        } else {

            // Without prices, the row's totals become a single item.
            subItemRows.add(this.getCompRowItem(row));
        }

        return subItemRows;
    }

    /**
     * 添加副产品分项金额
     *
     * @param sidePriceMap
     * @param subVo
     * @param qty
     */
    private void addItemPrice(Map<Long, ProextraPriceVo> sidePriceMap, ProextraPriceVo subVo, BigDecimal qty) {

        // 副产品结算数量 * 分项金额
        ProextraPriceVo existsVo = sidePriceMap.get(subVo.getSubelement());
        if (existsVo != null) {
            // Each product is rounded to the amount scale before being added, e.g. price 1.235 ×
            // qty 2 gives 2.47 at scale 2. Sums of rounded products can differ from rounding the
            // total.
            existsVo.setPrice(existsVo.getPrice().add(subVo.getPrice().multiply(qty).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP)));

        } else {

            // A copy is stored so the accumulated price never changes the caller's price object.
            ProextraPriceVo newVo = new ProextraPriceVo();
            newVo.setElement(subVo.getElement());
            newVo.setSubelement(subVo.getSubelement());
            newVo.setSubelementType(subVo.getSubelementType());
            newVo.setPrice(subVo.getPrice().multiply(qty).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
            sidePriceMap.put(newVo.getSubelement(), newVo);
        }
    }

    /**
     * 调整产品行的分项明细
     *
     * @param row
     * @param subItemRadioMap
     */
    private List<ActSubItemRow> reviseRow(RowX row, Map<String, BigDecimal> subItemRadioMap,
                                          List<ActSubItemRow> lastMainItemRows, boolean isOnlySideFact, boolean isLastInfo) {

        // 产品类型 A：联产品 B：副产品 C：主产品
        String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
        // Blank JSON starts an empty item list. Otherwise the saved items are parsed as
        // ActSubItemRow.
        String json = row.getString(sourceRowMeta.getFieldIndex("subjson"));

        List<ActSubItemRow> subItemRows = null;
        if (StringUtils.isEmpty(json)) {
            subItemRows = new ArrayList<>();
        } else {
            subItemRows = JSON.parseArray(json, ActSubItemRow.class);
        }

        //合并上一工序的金额
        if (lastMainItemRows !=null) {
            for (ActSubItemRow lastMainItemRow : lastMainItemRows) {
                if (lastMainItemRow.getSpdpccomamt().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                boolean find = false;
                for (ActSubItemRow itemrow : subItemRows) {
                    if (!lastMainItemRow.getSsubelement().equals(itemrow.getSsubelement())) {
                        continue;
                    }
                    find = true;
                    itemrow.setSpdcarryamt(lastMainItemRow.getSpdpccomamt());
                    break;
                }
                if (!find) {
                    // A sub-element carried in from the previous step but absent here is added
                    // with only its element, sub-element and carry.
                    ActSubItemRow subitemRow = new ActSubItemRow();
                    subitemRow.setSelement(lastMainItemRow.getSelement());
                    subitemRow.setSsubelement(lastMainItemRow.getSsubelement());
                    subitemRow.setSpdcarryamt(lastMainItemRow.getSpdpccomamt());
                    subItemRows.add(subitemRow);
                }
            }
        }

        // With no items, a main row gets one item from its own totals. A joint row given ratios
        // gets one item per ratio key, with amounts filled only where later code sets them.
        if (subItemRows.isEmpty()) {

            if (CadEmptyUtils.isEmpty(subItemRadioMap)) {
                subItemRows.add(this.getCompRowItem(row));
            } else {
                this.setAllocRadio(subItemRows, subItemRadioMap);

            }
        }
        // Only the main row is rescaled so its items match the row totals. Start, start adjustment
        // and current come first, then the cumulative sum is rebuilt, then end adjustment,
        // cumulative, carry and in-step completion.
        if ("C".equals(productType)) {

            this.reviseFieldAmt(row, subItemRows, 0, subItemRadioMap);
            this.reviseFieldAmt(row, subItemRows, 1, subItemRadioMap);
            this.reviseFieldAmt(row, subItemRows, 2, subItemRadioMap);
            this.setSumAmt(subItemRows);

            this.reviseFieldAmt(row, subItemRows, 4, subItemRadioMap);
            this.reviseFieldAmt(row, subItemRows, 5, subItemRadioMap);

            // Carry is rescaled before in-step completion, and both run after the carry merge
            // above, so carried amounts are aligned with the row's carryAmt.
            this.reviseFieldAmt(row, subItemRows, 10, subItemRadioMap);
            this.reviseFieldAmt(row, subItemRows, 9, subItemRadioMap);
        }

        // Type 99 falls through to getCurrAmt, so multi-item main rows get ratios by current
        // amount. When all current amounts are zero, every item gets an equal share. Joint rows
        // keep the ratios they already have.
        if (subItemRows.size() == 1) {
            subItemRows.get(0).setRadio(BigDecimal.ONE);
        } else if (("C".equals(productType)) && !this.calcRadio(subItemRows, 99)) {
            this.calcAvgRadio(subItemRows);
        }
        return subItemRows;
    }

    /**
     * 设置一条分项明细
     *
     * @param row
     * @return
     */
    private ActSubItemRow getCompRowItem(RowX row) {

        // Copies the row totals into one item. Its end amount takes the row's inAmt and its
        // in-step completion takes comAmt.
        ActSubItemRow subItemRow = new ActSubItemRow();
        subItemRow.setSelement(row.getLong(sourceRowMeta.getFieldIndex("elementId")));
        subItemRow.setSsubelement(row.getLong(sourceRowMeta.getFieldIndex("subElementId")));
        subItemRow.setSpdstartamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
        subItemRow.setSpdstartadjamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
        subItemRow.setSpdcurramt(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));
        subItemRow.setSpdcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        subItemRow.setSpdendamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
        subItemRow.setSpdendadjamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjamt")));

        subItemRow.setSpdsumamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumAmt")));
        subItemRow.setSpdcarryamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("carryAmt")));

        subItemRow.setSpdpccomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("comAmt")));
        return subItemRow;
    }

    /**
     * 调整分项金额
     *
     * @param subItemRows
     * @param type
     */
    private void reviseFieldAmt(RowX row, List<ActSubItemRow> subItemRows, int type, Map<String, BigDecimal> subItemRadioMap) {

        // type must be 0 to 10, otherwise getCalcCompField throws. The row total for that field is
        // the target the items must sum to.
        String field = this.getCalcCompField(type);
        BigDecimal compAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
        BigDecimal sumAmt = BigDecimal.ZERO;
        ActSubItemRow maxRow = null;
        for (ActSubItemRow subitemrow : subItemRows) {

            // maxRow is picked from amounts before rescaling. Ties keep the first item.
            BigDecimal currAmt = this.getCalcRadioAmt(subitemrow, type);
            sumAmt = sumAmt.add(currAmt);
            if (maxRow != null && this.getCalcRadioAmt(maxRow, type).compareTo(currAmt) >= 0) {
                continue;
            }
            maxRow = subitemrow;
        }
        // Items already summing to the row total are left untouched.
        if (compAmt.compareTo(sumAmt) == 0) {
            return;
        }

        // Ratios come from the items' own amounts of this type. If those are all zero, they come
        // from the given ratio map, which may add items, and otherwise from current amounts, then
        // equal shares.
        if (!this.calcRadio(subItemRows, type)) {

            if (subItemRadioMap != null) {

                this.setAllocRadio(subItemRows, subItemRadioMap);
            } else if (!this.calcRadio(subItemRows, 99)) {
                this.calcAvgRadio(subItemRows);
            }
        }

        BigDecimal diff = compAmt;
        for (ActSubItemRow subitemrow : subItemRows) {
            // Example: target 10 with three items of 1 each gives ratios 0.3333333333 and amounts
            // 3.33 each. The rest is 0.01.
            BigDecimal amt = subitemrow.getRadio().multiply(compAmt).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP);
            this.setCalcRadioAmt(subitemrow, type, amt);
            diff = diff.subtract(amt);
        }

        // 调差
        if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            BigDecimal currAmt = this.getCalcRadioAmt(maxRow, type);
            this.setCalcRadioAmt(maxRow, type, currAmt.add(diff));
        }
    }

    /**
     * 设置指定比例
     *
     * @param subItemRows
     * @param subItemRadioMap
     */
    private void setAllocRadio(List<ActSubItemRow> subItemRows, Map<String, BigDecimal> subItemRadioMap) {

        // 将已设置的重置为0
        for (ActSubItemRow subitemRow : subItemRows) {
            // Items with no key in the map end with ratio zero and receive nothing.
            subitemRow.setRadio(BigDecimal.ZERO);
        }

        for (Map.Entry<String, BigDecimal> entry : subItemRadioMap.entrySet()) {
            boolean isContains = false;

            for (ActSubItemRow subitemRow : subItemRows) {

                String key = String.format("%s@%s", subitemRow.getSelement(), subitemRow.getSsubelement());
                if (entry.getKey().equals(key)) {
                    isContains = true;
                    subitemRow.setRadio(entry.getValue());
                    break;
                }
            }

            if (!isContains) {

                // Keys not yet present become new items whose element and sub-element are parsed
                // back from the element@sub-element key.
                String[] arr = entry.getKey().split("@");
                ActSubItemRow subitemRow = new ActSubItemRow();
                subitemRow.setSelement(Long.valueOf(arr[0]));
                subitemRow.setSsubelement(Long.valueOf(arr[1]));
                subitemRow.setRadio(entry.getValue());
                subItemRows.add(subitemRow);
            }
        }
    }

    /**
     * 计算项目比例
     *
     * @param subItemRows
     * @return
     */
    private boolean calcRadio(List<ActSubItemRow> subItemRows, int type) {

        // Returns false for an empty list or when every amount is zero, leaving ratios unchanged
        // so callers can fall back.
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal maxAmt = null;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = this.getCalcRadioAmt(subitemrow, type);
            if (maxAmt == null || maxAmt.compareTo(currAmt) < 0) {
                maxAmt = currAmt;
            }
            totalAmt = totalAmt.add(currAmt);
        }
        // A total of zero with a non-zero maximum divides by the maximum, e.g. 50 and -50 give
        // ratios 1 and -1.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0 && maxAmt != null) {
            totalAmt = maxAmt;
        }

        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        } else {
            for (ActSubItemRow subitemrow : subItemRows) {
                BigDecimal currAmt = this.getCalcRadioAmt(subitemrow, type);
                // Ratios are kept to 10 places, e.g. 30 of 90 gives 0.3333333333.
                subitemrow.setRadio(currAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
            }
        }
        return true;
    }

    /**
     * 设置分项金额
     *
     * @param subitemrow
     * @param type
     * @param amt
     */
    private void setCalcRadioAmt(ActSubItemRow subitemrow, int type, BigDecimal amt) {

        // Codes 0 to 10 match getCalcRadioAmt and getCalcCompField one to one. Other codes are
        // ignored here.
        switch (type) {

            case 0:
                subitemrow.setSpdstartamt(amt);
                break;
            case 1:
                subitemrow.setSpdstartadjamt(amt);
                break;
            case 2:
                subitemrow.setSpdcurramt(amt);
                break;
            case 3:
                subitemrow.setSpdcomamt(amt);
                break;
            case 4:
                subitemrow.setSpdendadjamt(amt);
                break;
            case 5:
                subitemrow.setSpdsumamt(amt);
                break;
            case 6:
                subitemrow.setSpdyearsumamt(amt);
                break;
            case 7:
                subitemrow.setSpdsumcomamt(amt);
                break;
            case 8:
                subitemrow.setSpdyearcomamt(amt);
                break;
            case 9:
                subitemrow.setSpdpccomamt(amt);
                break;
            case 10:
                subitemrow.setSpdcarryamt(amt);
                break;
            default:
                break;
        }
    }

    /**
     * 获取分项金额
     *
     * @param subitemrow
     * @param type
     * @return
     */
    private BigDecimal getCalcRadioAmt(ActSubItemRow subitemrow, int type) {

        // Any code outside 0 to 10, such as 99, reads the item's current amount, which is how
        // callers get current-amount ratios.
        switch (type) {

            case 0:
                return subitemrow.getSpdstartamt();
            case 1:
                return subitemrow.getSpdstartadjamt();
            case 2:
                return subitemrow.getSpdcurramt();
            case 3:
                return subitemrow.getSpdcomamt();
            case 4:
                return subitemrow.getSpdendadjamt();
            case 5:
                return subitemrow.getSpdsumamt();
            case 6:
                return subitemrow.getSpdyearsumamt();
            case 7:
                return subitemrow.getSpdsumcomamt();
            case 8:
                return subitemrow.getSpdyearcomamt();
            case 9:
                return subitemrow.getSpdpccomamt();
            case 10:
                return subitemrow.getSpdcarryamt();
            default:
                return subitemrow.getCurrAmt();
        }
    }

    /**
     * 获取分项字段
     *
     * @param type
     * @return
     */
    private String getCalcCompField(int type) {

        // Maps each code to the row field holding the total the items must match. Codes outside 0
        // to 10 raise a business exception.
        switch (type) {
            case 0:
                return "pdStartAmt";
            case 1:
                return "startadjamt";
            case 2:
                return "amount";
            case 3:
                return "finAmt";
            case 4:
                return "endadjamt";
            case 5:
                return "pdSumAmt";
            case 6:
                return "yearSumInputAmt";
            case 7:
                return "sumComAmt";
            case 8:
                return "yearSumFinishAmt";
            case 9:
                return "comAmt";
            case 10:
                return "carryAmt";
            default:
                throw new KDBizException("get field error!" + type);
        }
    }

    /**
     * 计算平均比例(无金额的时候）
     */
    private void calcAvgRadio(List<ActSubItemRow> subItemRows) {
        // An equal share of 1/n at 10 places, e.g. three items get 0.3333333333 each. An empty
        // list makes the division throw ArithmeticException.
        BigDecimal evRadio = BigDecimal.ONE.divide(new BigDecimal(subItemRows.size()), 10, RoundingMode.HALF_UP);
        for (ActSubItemRow subitemrow : subItemRows) {
            subitemrow.setRadio(evRadio);
        }
    }

}
