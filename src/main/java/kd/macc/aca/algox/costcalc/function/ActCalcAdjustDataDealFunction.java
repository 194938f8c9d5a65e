/*
 * Fills gaps in each adjustment row in place and returns it with its input layout unchanged. Three
 * setAmt calls copy a fallback column into inSubAdjAmt, endadjamt and startadjamt when those are
 * null. Then isMfg is set from subMatId, and a null subMatUnitPrecision becomes 0. Each step runs
 * only when its columns exist in sourceRowMeta.
 */
package kd.macc.aca.algox.costcalc.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 调整单
 */
public class ActCalcAdjustDataDealFunction extends MapFunction {

	/**
     * 将inSubAdjAmt/endadjamt/startadjamt字段，空值设置为inAdjAmt/endProAdjamt/startProAdjamt值
     * 同时判断制造行和采购行
     */
    @Override
    public RowX map(RowX rowX) {

        //入库调整
        setAmt(rowX, "inSubAdjAmt", "inAdjAmt");
        //期末调整
        setAmt(rowX, "endadjamt", "endProAdjamt");
        //期初调整
        setAmt(rowX, "startadjamt", "startProAdjamt");

        int subMatIdIndex = sourceRowMeta.getFieldIndex("subMatId", false);
        if(subMatIdIndex >= 0) {
            Long subMatId = rowX.getLong(subMatIdIndex);
            // isMfg becomes 1 when CadEmptyUtils finds subMatId empty and 0 otherwise; whenever
            // subMatId exists, the isMfg column must exist too.
            if(CadEmptyUtils.isEmpty(subMatId)) {
                //无子物料视为制造行
                rowX.set(sourceRowMeta.getFieldIndex("isMfg"), 1);
            }else{
                rowX.set(sourceRowMeta.getFieldIndex("isMfg"), 0);
            }
        }
        //防止出现单位精度为null的数据，默认取0精度
        int subMatUnitPrecisionIndex = sourceRowMeta.getFieldIndex("subMatUnitPrecision", false);
        if(subMatUnitPrecisionIndex >= 0) {
            Integer subMatUnitPrecision = rowX.getInteger(subMatUnitPrecisionIndex);
            if (subMatUnitPrecision == null) {
                rowX.set(subMatUnitPrecisionIndex, 0);
            }
        }
        return rowX;
    }

    private void setAmt(RowX rowX, String nullField, String nextField) {
        int inSubAdjAmtIndex = sourceRowMeta.getFieldIndex(nullField, false);
        int inAdjAmtIndex = sourceRowMeta.getFieldIndex(nextField, false);
        // Only a null target is overwritten, so an explicit zero is kept; the fallback is copied
        // even when it is null as well.
        if(inSubAdjAmtIndex >= 0 && inAdjAmtIndex >= 0 && rowX.get(inSubAdjAmtIndex) == null) {
            rowX.set(inSubAdjAmtIndex, rowX.get(inAdjAmtIndex));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

}
