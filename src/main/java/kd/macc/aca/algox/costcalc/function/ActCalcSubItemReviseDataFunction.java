/*
 * Splits the amounts of each group of cost-calculation rows into sub-item detail, stored as JSON
 * in each row's subjson field, for a main cost object, sub-element and material. reduce buffers
 * the group, requires a main-product row and, when revision applies, hands the rows to
 * reviseAndCalcSubDealV2. That method first rescales the main row's sub-items to the row totals.
 * It then prices side-product rows (type B) from proextraPriceMap and deducts them from the main
 * sub-items. Finally it divides what remains between the main row and joint-product rows (type A)
 * by their finished-amount shares, writing finAmt and subjson back into the rows. Rounding
 * remainders always go onto the largest item, and args supplies the amount scale, first-period
 * flag and debug handler.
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
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class ActCalcSubItemReviseDataFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Calculation settings read by every stage: the amount scale used for all rounding, the
     * first-period flag for year-to-date sums, the level entry id for error records and the debug
     * message handler.
     */
    private ActCostCalcArgsVo args = null;
    /**
     * Final results keyed by main cost object id, then by cost object id; reviseSideRow reads a
     * side product's per-cost-center finished quantities and material keys from here.
     */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    /**
     * Side-product price lists, passed unchanged to ActCalcFunctionHelper.getsidePriceDyo, which
     * picks the list for a material and cost center.
     */
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;
    /**
     * Sub-element ids for which revision runs even when the group's material id is empty; null is
     * treated as no ids.
     */
    private Set<Long> matSubElementIds = null;

    /**
     * Output rows keep the input layout, because reduce only overwrites existing fields (finAmt,
     * subjson) and emits the same row objects.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * Stores references to the given maps and set as they are; they are only read during reduce.
     */
    public ActCalcSubItemReviseDataFunction(ActCostCalcArgsVo args, Map<String, List<ProextraPriceVo>> proextraPriceMap, Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, Set<Long> matSubElementIds) {
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.proextraPriceMap = proextraPriceMap;
        this.matSubElementIds = matSubElementIds;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Rows are buffered because the group is walked several times below and rows are modified
        // before they are emitted.
        List<RowX> allRows = Lists.newArrayList();
        // The three ids come from the first row read while mainCostObjectId is still zero. They
        // feed the error message, the debug check and the revision condition.
        Long mainCostObjectId = 0L, subElementId = 0L, subMatId = 0L;
        RowX mainRow = null;
        for (RowX row : iterable) {
            allRows.add(row);
            if (mainCostObjectId == 0L) {
                mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
                subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
                subMatId = row.getLong(sourceRowMeta.getFieldIndex("subMatId"));
            }
            // product type "C" marks the main product row
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if ("C".equals(productType)) {
                mainRow = row;
            }
        }
        // An empty group produces no output.
        if (allRows.isEmpty()) {
            return;
        }
        // Without a main row there is no amount to split. An error record names the cost object,
        // sub-element and material, and the whole group is dropped: nothing is collected.
        if (mainRow == null) {
            // Names are loaded only for the message; each lookup may return null, in which case an
            // empty string is used in its place.
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject", "costcenter,name");
            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "number,name");
            DynamicObject subMatDyo = BusinessDataServiceHelper.loadSingleFromCache(subMatId, "bd_material", "number,name");
            String errStr = String.format(ResManager.loadKDString("计算分项明细时，主产品无投入明细，成本对象【%1$s】，子要素【%2$s】，物料【%3$s】。", "ActCalcSubItemReviseDataFunction_0", "macc-aca-algox", new Object[0]), costObjectDyo != null ? costObjectDyo.getString("name") : "", (subElementDyo != null ? (subElementDyo.getString("number") + subElementDyo.getString("name")) : ""), (subMatDyo != null ? (subMatDyo.getString("number") + subMatDyo.getString("name")) : ""));
            // The error is filed under the level entry and the cost object's cost center, or under
            // cost center 0 when the cost object can't be loaded.
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), Long.valueOf((costObjectDyo != null) ? costObjectDyo.getLong("costcenter.id") : 0L), errStr);
            return;
        }
        StringBuilder debugMsg = null;
        // Debug text is built only for cost objects selected for debugging, and is sent once per
        // group after revision.
        boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(this.args, mainCostObjectId);
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(String.format("%s-costobjectId %s,subelementId %s,matId %s:%n", ResManager.loadKDString("计算分项数据：", "ActCalcSubItemReviseDataFunction_1", "macc-aca-algox", new Object[0]), mainCostObjectId, subElementId, subMatId));
        }
        // Revision runs when the group has a material id or its sub-element is listed in
        // matSubElementIds. Otherwise the rows pass through with their original finAmt and
        // subjson.
        if (!CadEmptyUtils.isEmpty(subMatId) || (this.matSubElementIds != null && this.matSubElementIds.contains(subElementId))) {
            reviseAndCalcSubDealV2(allRows, mainRow, debugMsg);
        }
        if (debugMsg != null) {
            this.args.getMsgHander().dealInfoMsg(debugMsg.toString());
        }
        // Every buffered row is emitted, revised or not, so the group size is unchanged.
        for (RowX row : allRows) {
            collector.collect(row);
        }
    }

    private void reviseAndCalcSubDealV2(List<RowX> allRows, RowX mainRow, StringBuilder debugMsg) {
        // The flags classify the group. A row counts as fact when its finAmt is non-zero, except
        // that any side row sets isHasSideFactRow whatever its finAmt.
        boolean isHasSideFactRow = false;
        boolean isHasMainFactRow = false;
        boolean isHasJoinRow = false;
        boolean isHasJoinFactRow = false;
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            boolean isFact = (BigDecimal.ZERO.compareTo(finAmt) != 0);
            if ("B".equals(productType)) {
                isHasSideFactRow = true;
                continue;
            }
            if ("A".equals(productType)) {
                isHasJoinRow = true;
                if (isFact)
                    isHasJoinFactRow = true;
                continue;
            }
            if ("C".equals(productType) && isFact) {
                isHasMainFactRow = true;
            }
        }
        // isOnlySideFact means side rows exist but neither the main row nor any joint row has a
        // finished amount. In that case the side amounts are added to the main completed amount
        // rather than subtracted from it.
        boolean isHasFact = (isHasSideFactRow || isHasMainFactRow || isHasJoinFactRow);
        boolean isOnlySideFact = (isHasSideFactRow && !isHasMainFactRow && !isHasJoinFactRow);
        // The main row is revised with no ratio map, so its sub-items are rescaled to the row
        // totals and given ratios from start plus adjustment plus current amount.
        List<ActSubItemRow> mainSubitemRows = reviseRow(mainRow, null);
        if (debugMsg != null) {
            debugMsg.append(String.format("main row ravise data:%s %n", JSON.toJSONString(mainSubitemRows)));
        }
        // Ratios are captured before any side deduction; joint rows whose JSON is empty are later
        // seeded from them.
        Map<String, BigDecimal> subItemRadioMap = getSubItemRadio(mainSubitemRows);
        // With a main or joint finished amount, each main sub-item's totalcomamt and totalcomInAmt
        // are set to its share of the main completed amount. Without one, the parsed values are
        // kept.
        if (!isOnlySideFact && isHasFact)
            calcMainJoinSideFactAmt(mainRow, mainSubitemRows);
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if (!"B".equals(productType))
                continue;
            // Each side row is priced and gets its own subjson even when its finAmt is zero; only
            // non-zero side rows are deducted from the main product.
            List<ActSubItemRow> rowSubitemRows = reviseSideRow(row);
            String json = JSON.toJSONString(rowSubitemRows);
            if (debugMsg != null) {
                debugMsg.append(String.format("ProductType %s row ravise data:%s %n", productType, json));
            }
            row.set(sourceRowMeta.getFieldIndex("subjson"), json);
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            if (BigDecimal.ZERO.compareTo(finAmt) == 0) {
                continue;
            }
            // side item amounts are taken out of the main product's matching sub-elements
            for (int i = 0; i < rowSubitemRows.size(); i++) {
                boolean isFind = false;
                ActSubItemRow sideItemRow = rowSubitemRows.get(i);
                for (ActSubItemRow subitemRow : mainSubitemRows) {
                    if (!subitemRow.getSsubelement().equals(sideItemRow.getSsubelement())) {
                        continue;
                    }
                    isFind = true;
                    // Example: a main sub-item with totalcomInAmt 800 and a side item of 50 on the
                    // same sub-element leaves 750 to share. In the only-side case, the 50 is added
                    // to totalcomamt and nothing is left to share.
                    if (isOnlySideFact) {
                        subitemRow.setTotalcomamt(subitemRow.getTotalcomamt().add(sideItemRow.getSpdcomamt()));
                        subitemRow.setTotalcomInAmt(BigDecimal.ZERO);
                    } else {
                        subitemRow.setTotalcomInAmt(subitemRow.getTotalcomInAmt().subtract(sideItemRow.getSpdcomamt()));
                    }
                    break;
                }
                // A side sub-element absent from the main product is appended to the main items,
                // carrying the side amount as completed (only-side case) or as a negative
                // remainder. Its period and cumulative completed amounts are cleared.
                if (!isFind) {
                    sideItemRow.setSpdyearcomamt(BigDecimal.ZERO);
                    if (isOnlySideFact) {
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
        // Main items are indexed by sub-element id, so a duplicate sub-element keeps only its last
        // item in later steps.
        Map<RowX, Map<Long, ActSubItemRow>> mainJoinItemRowMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, ActSubItemRow> mainItemMap = Maps.newHashMapWithExpectedSize(10);
        for (ActSubItemRow itemrow : mainSubitemRows) {
            mainItemMap.put(itemrow.getSsubelement(), itemrow);
            // End amount = start + start adjustment + current − totalcomamt, e.g. 100 + 0 + 900 −
            // 600 = 400. totalcomamt is then replaced by the amount left for main and joint
            // products.
            itemrow.setSpdendamt(itemrow.getSpdstartamt().add(itemrow.getSpdstartadjamt()).add(itemrow.getSpdcurramt()).subtract(itemrow.getTotalcomamt()));
            itemrow.setTotalcomamt(itemrow.getTotalcomInAmt());
        }
        if (debugMsg != null) {
            debugMsg.append(String.format("ProductType C row ravise data:json:%s %n", JSON.toJSONString(mainSubitemRows)));
        }
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if (!"A".equals(productType))
                continue;
            // Joint rows are revised with the main ratios, so a joint row with empty JSON gets one
            // item per main sub-element.
            List<ActSubItemRow> rowSubitemRows = reviseRow(row, subItemRadioMap);
            // With no finished amount anywhere, joint and main rows keep their revised items as
            // they are, with no split and no change to finAmt.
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
        if (!isHasFact) {
            mainRow.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(mainSubitemRows));
            return;
        }
        // With no joint rows, the main row keeps the whole remaining amount as its completed
        // amount, but only when it has a finished amount itself. setSumAmt then adds the period
        // amounts into the cumulative fields.
        if (!isHasJoinRow) {
            if (isHasMainFactRow) {
                for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    entry.getValue().setSpdcomamt(entry.getValue().getTotalcomamt());
                }
            }
            setSumAmt(mainItemMap.values(), true);
            String json = JSON.toJSONString(mainItemMap.values());
            mainRow.set(sourceRowMeta.getFieldIndex("subjson"), json);
            if (debugMsg != null) {
                debugMsg.append(String.format("ProductType C row ravise data:json:%s %n", json));
            }
            return;
        }
        // split the finished amount between main and joint products by their finished-amount ratio
        Map<RowX, BigDecimal> mainJoinRadioMap = getMainJoinRadioMap(allRows);
        for (RowX row : allRows) {
            BigDecimal radio = mainJoinRadioMap.get(row);
            // Side rows have no ratio entry, and rows with a zero ratio receive nothing, so they
            // are skipped.
            if (radio == null || radio.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // totalcomInAmt starts equal to totalcomamt and each share is subtracted, leaving only
            // the rounding remainder. Example at scale 2: 100.00 split by three ratios of
            // 0.3333333333 gives 33.33 each and a remainder of 0.01.
            if (row == mainRow) {
                for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    ActSubItemRow itemrow = entry.getValue();
                    itemrow.setSpdcomamt(itemrow.getTotalcomamt().multiply(radio).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
                    itemrow.setTotalcomInAmt(itemrow.getTotalcomInAmt().subtract(itemrow.getSpdcomamt()));
                }
                continue;
            }
            Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
            for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                ActSubItemRow mainItemRow = entry.getValue();
                ActSubItemRow joinRow = itemMap.get(entry.getKey());
                // A joint row lacking one of the main sub-elements gets a new item carrying only
                // the element ids and its share.
                if (joinRow == null) {
                    joinRow = new ActSubItemRow();
                    joinRow.setSelement(mainItemRow.getSelement());
                    joinRow.setSsubelement(mainItemRow.getSsubelement());
                    itemMap.put(entry.getKey(), joinRow);
                }
                joinRow.setSpdcomamt(mainItemRow.getTotalcomamt().multiply(radio).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
                mainItemRow.setTotalcomInAmt(mainItemRow.getTotalcomInAmt().subtract(joinRow.getSpdcomamt()));
            }
        }
        // Remainders are settled before totals are summed, so each row's finAmt includes its part
        // of the rounding difference.
        mainItemMapDealDiff(mainItemMap, allRows, mainRow, mainJoinItemRowMap);
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if ("B".equals(productType))
                continue;
            // Each main or joint row's finAmt is replaced by the sum of its sub-items' completed
            // amounts, so the row total always matches its JSON detail.
            BigDecimal totalAmt = BigDecimal.ZERO;
            String json = null;
            if (row == mainRow) {
                for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    totalAmt = totalAmt.add(entry.getValue().getSpdcomamt());
                }
                setSumAmt(mainItemMap.values(), true);
                json = JSON.toJSONString(mainItemMap.values());
            } else {
                Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                if (itemMap == null)
                    continue;
                for (Map.Entry<Long, ActSubItemRow> entry : itemMap.entrySet()) {
                    totalAmt = totalAmt.add(entry.getValue().getSpdcomamt());
                }
                setSumAmt(itemMap.values(), true);
                json = JSON.toJSONString(itemMap.values());
            }
            if (debugMsg != null) {
                // The debug line shows finAmt before it is overwritten, next to the new total.
                BigDecimal finAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"));
                debugMsg.append(String.format("ProductType %s row ravise data:%s-%s,json:%s %n", productType, finAmt, totalAmt, json));
            }
            row.set(sourceRowMeta.getFieldIndex("finAmt"), totalAmt);
            row.set(sourceRowMeta.getFieldIndex("subjson"), json);
        }
    }

    // puts the rounding remainder of each sub-element onto the row with the largest finished amount
    private void mainItemMapDealDiff(Map<Long, ActSubItemRow> mainItemMap, List<RowX> allRows, RowX mainRow, Map<RowX, Map<Long, ActSubItemRow>> mainJoinItemRowMap) {
        for (Map.Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
            if (entry.getValue().getTotalcomInAmt().compareTo(BigDecimal.ZERO) == 0)
                continue;
            ActSubItemRow maxItemRow = null;
            for (RowX row : allRows) {
                String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                if ("B".equals(productType))
                    continue;
                ActSubItemRow actSubItemRow = null;
                if (row == mainRow) {
                    actSubItemRow = entry.getValue();
                } else {
                    Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                    actSubItemRow = itemMap.get(entry.getKey());
                }
                if (actSubItemRow == null || (maxItemRow != null && maxItemRow.getSpdcomamt().compareTo(actSubItemRow.getSpdcomamt()) >= 0)) {
                    continue;
                }
                maxItemRow = actSubItemRow;
            }
            if (maxItemRow != null) {
                maxItemRow.setSpdcomamt(maxItemRow.getSpdcomamt().add(entry.getValue().getTotalcomInAmt()));
            }
        }
    }

    /**
     * Completed amount = start + start adjustment + current − inAmt. Each sub-item gets the same
     * ratio of its own start + adjustment + current, rounded. Example: 1000 − 200 = 800, ratio
     * 0.8, sub-items 600 and 400 become 480 and 320.
     */
    private void calcMainJoinSideFactAmt(RowX mainRow, List<ActSubItemRow> mainSubitemRows) {
        BigDecimal curAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdStartAmt")));
        curAmt = curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("startadjamt"))));
        curAmt = curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount"))));
        BigDecimal inAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("inAmt")));
        BigDecimal comAmt = curAmt.subtract(inAmt);
        BigDecimal comRadio = BigDecimal.ZERO;
        // A zero current amount leaves the ratio at zero, so totalcomamt keeps its parsed value
        // and is only copied into totalcomInAmt.
        if (BigDecimal.ZERO.compareTo(curAmt) != 0)
            comRadio = comAmt.divide(curAmt, 10, RoundingMode.HALF_UP);
        if (comRadio.compareTo(BigDecimal.ZERO) != 0) {
            ActSubItemRow maxRow = null;
            BigDecimal comDiffAmt = comAmt;
            for (ActSubItemRow row : mainSubitemRows) {
                BigDecimal subCurAmt = row.getSpdstartamt().add(row.getSpdstartadjamt()).add(row.getSpdcurramt());
                row.setTotalcomamt(subCurAmt.multiply(comRadio).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
                comDiffAmt = comDiffAmt.subtract(row.getTotalcomamt());
                if (maxRow == null || maxRow.getTotalcomamt().compareTo(row.getTotalcomamt()) < 0)
                    maxRow = row;
            }
            // The rounding difference goes to the first sub-item with the largest completed
            // amount, so the sub-items always add up to comAmt.
            if (maxRow != null && comDiffAmt.compareTo(BigDecimal.ZERO) != 0)
                maxRow.setTotalcomamt(maxRow.getTotalcomamt().add(comDiffAmt));
        }
        for (ActSubItemRow itemrow : mainSubitemRows)
            itemrow.setTotalcomInAmt(itemrow.getTotalcomamt());
    }

    /**
     * Adds the period completed amount onto cumulative and year-to-date completed amounts. When
     * isSumInput is set, it does the same with the current input amount. In the first period,
     * year-to-date values are reset to the period value instead; each call adds once.
     */
    private void setSumAmt(Collection<ActSubItemRow> itemRows, boolean isSumInput) {
        for (ActSubItemRow row : itemRows) {
            row.setSpdsumcomamt(row.getSpdcomamt().add(row.getSpdsumcomamt()));
            if (isSumInput)
                row.setSpdsumamt(row.getSpdsumamt().add(row.getSpdcurramt()));
            if (this.args.isFirstPeriod()) {
                row.setSpdyearcomamt(row.getSpdcomamt());
                if (isSumInput)
                    row.setSpdyearsumamt(row.getSpdcurramt());
                continue;
            }
            row.setSpdyearcomamt(row.getSpdcomamt().add(row.getSpdyearcomamt()));
            if (isSumInput)
                row.setSpdyearsumamt(row.getSpdcurramt().add(row.getSpdyearsumamt()));
        }
    }

    /**
     * A single-row group has only the main row, which takes the whole amount. Otherwise each
     * non-side row's ratio is its finAmt over the non-side total, to 10 places; e.g. 600 and 400
     * give 0.6 and 0.4.
     */
    private Map<RowX, BigDecimal> getMainJoinRadioMap(List<RowX> allRows) {
        Map<RowX, BigDecimal> mainJoinRadioMap = new HashMap<>(10);
        if (allRows.size() == 1) {
            mainJoinRadioMap.put(allRows.get(0), BigDecimal.ONE);
        } else {
            BigDecimal totalFinAmt = BigDecimal.ZERO;
            int size = 0;
            for (RowX row : allRows) {
                String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                if (!"B".equals(productType)) {
                    BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                    if (BigDecimal.ZERO.compareTo(finAmt) != 0)
                        size++;
                    totalFinAmt = totalFinAmt.add(finAmt);
                }
            }
            // When finAmt values cancel to zero, each non-side row gets an equal share based on
            // the count of non-zero rows. For example, 5 and −5 give 0.5 each, and all-zero rows
            // give 0.
            if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal mainJoinRadio = BigDecimal.ZERO;
                if (size != 0)
                    mainJoinRadio = BigDecimal.ONE.divide(new BigDecimal(size), 10, RoundingMode.HALF_UP);
                for (RowX row : allRows) {
                    String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                    if (!"B".equals(productType))
                        mainJoinRadioMap.put(row, mainJoinRadio);
                }
            } else {
                for (RowX row : allRows) {
                    String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                    if (!"B".equals(productType)) {
                        BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                        BigDecimal mainJoinRadio = finAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
                        mainJoinRadioMap.put(row, mainJoinRadio);
                    }
                }
            }
        }
        return mainJoinRadioMap;
    }

    /**
     * Keys are element@subelement, the same format setAllocRadio parses back; a repeated key keeps
     * the last ratio.
     */
    private Map<String, BigDecimal> getSubItemRadio(List<ActSubItemRow> subitemRows) {
        Map<String, BigDecimal> subItemRadioMap = Maps.newHashMapWithExpectedSize(10);
        for (ActSubItemRow subItemRow : subitemRows) {
            subItemRadioMap.put(String.format("%s@%s", subItemRow.getSelement(), subItemRow.getSsubelement()), subItemRow.getRadio());
        }
        return subItemRadioMap;
    }

    private List<ActSubItemRow> reviseSideRow(RowX row) {
        // The side row's result is found under its main cost object. Each cost center with a
        // finished quantity contributes prices for this sub-element, multiplied by that quantity.
        Long mainCostObjectId = row.getLong(this.sourceRowMeta.getFieldIndex("mainCostObjectId"));
        Long costObjectId = row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId"));
        Long subElementId = row.getLong(this.sourceRowMeta.getFieldIndex("subElementId"));
        Map<Long, ProextraPriceVo> sidePriceMap = new HashMap<>(10);
        Map<Long, AcaResultFinalResultVO> resultVOMap = this.calcCostobjectFinalResultMap.get(mainCostObjectId);
        if (resultVOMap != null && resultVOMap.containsKey(costObjectId)) {
            AcaResultFinalResultVO resultVo = resultVOMap.get(costObjectId);
            if (resultVo.getCostcenterFinQtyMap() != null)
                for (Map.Entry<Long, BigDecimal> csEntry : resultVo.getCostcenterFinQtyMap().entrySet()) {
                    // The price lookup keys on material, version and auxiliary id joined with @,
                    // the cost center id, and the manufacturing org passed as "0".
                    String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
                    String manuOrg = "0";
                    Long costcenterId = csEntry.getKey();
                    List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(this.args, this.args
                            .getCurrCropOrgId(), this.args.getCurrCropCostActId(), this.proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg, resultVo
                            .getKeycol());
                    if (sidePriceDyo != null)
                        for (ProextraPriceVo vo : sidePriceDyo) {
                            if (subElementId.equals(vo.getSubelement())) {
                                // A price entry with its own item element list contributes each
                                // listed item instead of itself.
                                if (vo.getItemElementList() != null) {
                                    for (ProextraPriceVo subVo : vo.getItemElementList())
                                        addItemPrice(sidePriceMap, subVo, csEntry.getValue());
                                    continue;
                                }
                                addItemPrice(sidePriceMap, vo, csEntry.getValue());
                            }
                        }
                }
        }
        List<ActSubItemRow> subItemRows = new ArrayList<>();
        // Priced sub-elements become items whose completed amount is the priced total. Ratios come
        // from those amounts, or are equal when they sum to zero, and the three completed fields
        // are then rescaled to the row totals.
        if (!sidePriceMap.isEmpty()) {
            for (Map.Entry<Long, ProextraPriceVo> entry : sidePriceMap.entrySet()) {
                ActSubItemRow subItemRow = new ActSubItemRow();
                subItemRow.setSelement(entry.getValue().getElement());
                subItemRow.setSsubelement(entry.getValue().getSubelement());
                subItemRow.setSpdcomamt(entry.getValue().getPrice());
                subItemRows.add(subItemRow);
            }
            boolean flag = calcRadio(subItemRows, 3);
            if (!flag)
                calcAvgRadio(subItemRows);
            Map<String, BigDecimal> subItemRadioMap = getSubItemRadio(subItemRows);
            reviseFieldAmt(row, subItemRows, 3, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 7, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 8, subItemRadioMap);
        } else {
            // With no price found, the side row is represented by a single item copied from its
            // own totals.
            subItemRows.add(getCompRowItem(row));
        }
        // Only completed amounts are accumulated for side rows; input sums are left as revised.
        setSumAmt(subItemRows, false);
        return subItemRows;
    }

    /**
     * Amounts are merged by sub-element, rounding each product before adding. Example: price 2.5 ×
     * qty 4 = 10.00, and another cost center at qty 2 brings it to 15.00. New entries are fresh
     * objects, so the looked-up prices are not changed.
     */
    private void addItemPrice(Map<Long, ProextraPriceVo> sidePriceMap, ProextraPriceVo subVo, BigDecimal qty) {
        ProextraPriceVo existsVo = sidePriceMap.get(subVo.getSubelement());
        if (existsVo != null) {
            existsVo.setPrice(existsVo.getPrice().add(subVo.getPrice().multiply(qty).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP)));
        } else {
            ProextraPriceVo newVo = new ProextraPriceVo();
            newVo.setElement(subVo.getElement());
            newVo.setSubelement(subVo.getSubelement());
            newVo.setSubelementType(subVo.getSubelementType());
            newVo.setPrice(subVo.getPrice().multiply(qty).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
            sidePriceMap.put(newVo.getSubelement(), newVo);
        }
    }

    private List<ActSubItemRow> reviseRow(RowX row, Map<String, BigDecimal> subItemRadioMap) {
        String productType = row.getString(this.sourceRowMeta.getFieldIndex("productType"));
        String json = row.getString(this.sourceRowMeta.getFieldIndex("subjson"));
        List<ActSubItemRow> subItemRows = null;
        // Empty JSON starts from no items. Without a ratio map this becomes one item mirroring the
        // row; with a map, one item per mapped sub-element holding its ratio and no amounts.
        if (StringUtils.isEmpty(json)) {
            subItemRows = new ArrayList<>();
        } else {
            subItemRows = JSON.parseArray(json, ActSubItemRow.class);
        }
        if (subItemRows.isEmpty())
            if (CadEmptyUtils.isEmpty(subItemRadioMap)) {
                subItemRows.add(getCompRowItem(row));
            } else {
                setAllocRadio(subItemRows, subItemRadioMap);
            }
        // The main row has its start, adjustment, current, end adjustment and input sum fields
        // rescaled. Every row also has its cumulative and year completed amounts rescaled; finAmt
        // is not rescaled here.
        if ("C".equals(productType)) {
            reviseFieldAmt(row, subItemRows, 0, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 1, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 2, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 4, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 5, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 6, subItemRadioMap);
        }
        reviseFieldAmt(row, subItemRows, 7, subItemRadioMap);
        reviseFieldAmt(row, subItemRows, 8, subItemRadioMap);
        // A single item always takes ratio 1. A main row with several items is re-rated by start +
        // adjustment + current, falling back to equal ratios when that sums to zero.
        if (subItemRows.size() == 1) {
            subItemRows.get(0).setRadio(BigDecimal.ONE);
        } else if ("C".equals(productType) &&
                !calcRadio(subItemRows, 99)) {
            calcAvgRadio(subItemRows);
        }
        return subItemRows;
    }

    /**
     * Builds one item equal to the whole row, with the row's inAmt stored as the item's end
     * amount.
     */
    private ActSubItemRow getCompRowItem(RowX row) {
        ActSubItemRow subItemRow = new ActSubItemRow();
        subItemRow.setSelement(row.getLong(this.sourceRowMeta.getFieldIndex("elementId")));
        subItemRow.setSsubelement(row.getLong(this.sourceRowMeta.getFieldIndex("subElementId")));
        subItemRow.setSpdstartamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdStartAmt")));
        subItemRow.setSpdstartadjamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("startadjamt")));
        subItemRow.setSpdcurramt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount")));
        subItemRow.setSpdcomamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("finAmt")));
        subItemRow.setSpdendamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inAmt")));
        subItemRow.setSpdendadjamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("endadjamt")));
        subItemRow.setSpdsumamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdSumAmt")));
        subItemRow.setSpdyearsumamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("yearSumInputAmt")));
        subItemRow.setSpdsumcomamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("sumComAmt")));
        subItemRow.setSpdyearcomamt(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("yearSumFinishAmt")));
        return subItemRow;
    }

    // re-spreads the row's field total over the sub-items when their sum differs from it
    private void reviseFieldAmt(RowX row, List<ActSubItemRow> subItemRows, int type, Map<String, BigDecimal> subItemRadioMap) {
        String field = getCalcCompField(type);
        BigDecimal compAmt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex(field));
        BigDecimal sumAmt = BigDecimal.ZERO;
        ActSubItemRow maxRow = null;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = getCalcRadioAmt(subitemrow, type);
            sumAmt = sumAmt.add(currAmt);
            if (maxRow == null || getCalcRadioAmt(maxRow, type).compareTo(currAmt) < 0)
                maxRow = subitemrow;
        }
        if (compAmt.compareTo(sumAmt) == 0)
            return;
        if (!calcRadio(subItemRows, type))
            if (subItemRadioMap != null) {
                setAllocRadio(subItemRows, subItemRadioMap);
            } else if (!calcRadio(subItemRows, 99)) {
                calcAvgRadio(subItemRows);
            }
        // Example: a row total of 100 over three items of 30 gives ratios of 0.3333333333 and
        // 33.33 each. The leftover 0.01 goes to the first item with the largest original amount.
        BigDecimal diff = compAmt;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal amt = subitemrow.getRadio().multiply(compAmt).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP);
            setCalcRadioAmt(subitemrow, type, amt);
            diff = diff.subtract(amt);
        }
        if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            BigDecimal currAmt = getCalcRadioAmt(maxRow, type);
            setCalcRadioAmt(maxRow, type, currAmt.add(diff));
        }
    }

    /**
     * All ratios are reset first, so items whose key is not in the map end with ratio zero. Mapped
     * keys with no item are appended as items carrying only element ids and the ratio.
     */
    private void setAllocRadio(List<ActSubItemRow> subItemRows, Map<String, BigDecimal> subItemRadioMap) {
        for (ActSubItemRow subitemRow : subItemRows)
            subitemRow.setRadio(BigDecimal.ZERO);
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
     * Ratio = amount / total, to 10 places. If the amounts cancel to zero but the largest is
     * non-zero, that largest amount is used as the divisor, e.g. 5 and −5 give 1 and −1. Returns
     * false for an empty list or all-zero amounts.
     */
    private boolean calcRadio(List<ActSubItemRow> subItemRows, int type) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal maxAmt = null;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = getCalcRadioAmt(subitemrow, type);
            if (maxAmt == null || maxAmt.compareTo(currAmt) < 0)
                maxAmt = currAmt;
            totalAmt = totalAmt.add(currAmt);
        }
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0 && maxAmt != null)
            totalAmt = maxAmt;
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0)
            return false;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = getCalcRadioAmt(subitemrow, type);
            subitemrow.setRadio(currAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
        }
        return true;
    }

    /**
     * Types 0–8 match getCalcRadioAmt and getCalcCompField; any other type is ignored.
     */
    private void setCalcRadioAmt(ActSubItemRow subitemrow, int type, BigDecimal amt) {
        switch (type) {
            case 0:
                subitemrow.setSpdstartamt(amt);
                return;
            case 1:
                subitemrow.setSpdstartadjamt(amt);
                return;
            case 2:
                subitemrow.setSpdcurramt(amt);
                return;
            case 3:
                subitemrow.setSpdcomamt(amt);
                return;
            case 4:
                subitemrow.setSpdendadjamt(amt);
                return;
            case 5:
                subitemrow.setSpdsumamt(amt);
                return;
            case 6:
                subitemrow.setSpdyearsumamt(amt);
                return;
            case 7:
                subitemrow.setSpdsumcomamt(amt);
                return;
            case 8:
                subitemrow.setSpdyearcomamt(amt);
                return;
        }
    }

    // any other type (e.g. 99) yields start + start adjustment + current amount
    private BigDecimal getCalcRadioAmt(ActSubItemRow subitemrow, int type) {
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
        }
        return subitemrow.getSpdstartamt().add(subitemrow.getSpdstartadjamt()).add(subitemrow.getSpdcurramt());
    }

    /**
     * Maps a type to the row field holding its total. Type 99 and other unmapped types throw, so
     * reviseFieldAmt may only be called with 0–8.
     */
    private String getCalcCompField(int type) {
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
        }
        throw new KDBizException("get field error!" + type);
    }

    /**
     * Equal ratio of 1/n to 10 places, e.g. 0.3333333333 for three items.
     */
    private void calcAvgRadio(List<ActSubItemRow> subItemRows) {
        BigDecimal evRadio = BigDecimal.ONE.divide(new BigDecimal(subItemRows.size()), 10, RoundingMode.HALF_UP);
        for (ActSubItemRow subitemrow : subItemRows)
            subitemrow.setRadio(evRadio);
    }
}
