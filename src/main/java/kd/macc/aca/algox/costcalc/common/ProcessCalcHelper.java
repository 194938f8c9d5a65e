/*
 * Static helpers for process-based cost calculation: they merge field and name arrays, convert
 * between algo DataSets and RowX lists, group and sum DataSets, read null values as zero, and test
 * a ProcessStructInfo's per-cost-object quantity arrays for output. The quantity tests all walk
 * getCostobjectQty, pass slot 1 of each array through getStockQtyWithScrap, which zeroes cost
 * objects on the scrap list, and use the result-VO map to set product type "B" apart from the
 * rest. The SQL templates and executeBatch supply the statement text and the batch write for
 * result rows.
 */
package kd.macc.aca.algox.costcalc.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessCalcHelper {
	/**
	 * Each template's placeholder count (4, 13 and 16) must match the length and column order of
	 * the Object[] rows passed to executeBatch.
	 */
	public static String PC_ENTRY_SQL = "insert into t_aca_calcresultproentry(fid,fentryid,fpctype,fprorelacostobjectid)"
			+ " values(?,?,?,?)";
	public static String PC_SUB_ENTRY_SQL = "insert into t_aca_calcresultprosub(fentryid,fdetailid,fpcscostcenterid,fpcsprocessentryid,fpcsstartqty,fpcsstartadjqty,"
			+ "fpcscurrqty,fpcssumqty,fpcscarryqty,fpcscomqty,fpcsfactqty,fpcsendqty,fpcsendadjqty)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

	public static String PB_ENTRY_SQL = "insert into t_aca_calcresultentry(fid,fentryid,fseq,ftype,frelacostobjectid,frelaproducttype,"
			+ "fpdstartqty,fstartadjqty,fpdcurrqty,fpdsumqty,fyearpdsumqty,fpdendqty,fendadjqty,fcurrcomqty,fsumcomqty,fyearsumcomqty)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Arrays are joined in the order given and duplicates are kept, so {a,b} and {b} give {a,b,b};
	 * with no arguments the result is null, not an empty array.
	 */
	public static Field[] unionFields(Field[]... fieldArrs) {
		List<Field> fieldList = null;
		for (Field[] arr : fieldArrs) {
			if (fieldList == null) {
				fieldList = new ArrayList<>(Arrays.asList(arr));
			} else {
				fieldList.addAll(new ArrayList<>(Arrays.asList(arr)));
			}
		}
		if (fieldList != null) {
			return fieldList.toArray(new Field[0]);
		}
		return null;
	}

	/**
	 * Names go through a HashSet, so duplicate names collapse and the returned order need not
	 * follow the input order.
	 */
	public static String[] getFieldsArr(Field[]... fieldArrs) {
		Set<String> fieldSet = new HashSet<>(10);
		for (Field[] arr : fieldArrs) {
			for (Field field : arr) {
				fieldSet.add(field.getName());
			}
		}
		return fieldSet.toArray(new String[0]);
	}

	public static String[] unionStringArr(String[]... fieldArrs) {
		Set<String> fieldSet = new HashSet<>(10);
		for (String[] arr : fieldArrs) {
			fieldSet.addAll(Arrays.asList(arr));
		}
		return fieldSet.toArray(new String[0]);
	}

	/**
	 * Values are copied by position for rowmeta's field count, so rowmeta must list ds's columns
	 * in the same order.
	 */
	public static List<RowX> getRowxsFromDs(DataSet ds, RowMeta rowmeta) {
		List<RowX> rowxs = new ArrayList<>(64);
		for (Row row : ds) {
			RowX rowx = new RowX(rowmeta.getFieldCount());
			for (int i = 0; i < rowmeta.getFieldCount(); i++) {
				rowx.set(i, row.get(i));
			}
			rowxs.add(rowx);
		}
		return rowxs;
	}

	/**
	 * Row values are taken by position, so the rowmeta should be the one the rows were built with.
	 */
	public static DataSet getDataSetFromRowx(List<RowX> rowxs, RowMeta rowmeta) {
		List<Object[]> dataList = new ArrayList<>(rowxs.size());
		for (RowX row : rowxs) {
			dataList.add(row.values());
		}
		return Algo.create("ProcessCalcInCalcFunction-cb").createDataSet(dataList.iterator(), rowmeta);
	}

	/**
	 * A null amtFields or maxFields skips that kind of aggregation; every named field adds one sum
	 * or max column to the grouped result.
	 */
	public static DataSet datasetGroupSum(DataSet ds, String[] groupFields, String[] amtFields, String[] maxFields) {
		GroupbyDataSet gpds = ds.groupBy(groupFields);
		if (amtFields != null) {
			for (String amtField : amtFields) {
				gpds = gpds.sum(amtField);
			}
		}
		if (maxFields != null) {
			for (String amtField : maxFields) {
				gpds = gpds.max(amtField);
			}
		}
		return gpds.finish();
	}

	public static BigDecimal getBigDecimalVal(RowX row, RowMeta rowmeta, String field) {
		BigDecimal val = row.getBigDecimal(rowmeta.getFieldIndex(field));
		if (val == null) {
			return BigDecimal.ZERO;
		}
		return val;
	}

	public static Long getLongVal(RowX row, RowMeta rowmeta, String field) {
		Long val = row.getLong(rowmeta.getFieldIndex(field));
		if (val == null) {
			return 0L;
		}
		return val;
	}

	/**
	 * The result is qty1's share of qty1 + qty2 at 10 decimals, rounded half up: 1 and 2 give
	 * 0.3333333333. A zero total returns zero instead of dividing by zero, so 5 and -5 also give
	 * 0.
	 */
	public static BigDecimal getAllocRadio(BigDecimal qty1, BigDecimal qty2) {
		BigDecimal totalQty = qty1.add(qty2);
		if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return qty1.divide(totalQty, 10, RoundingMode.HALF_UP);
	}

	/**
	 * 获取数据包的name属性
	 */
	public static String getDynName(DynamicObject obj) {
		if (obj == null) {
			return "";
		}
		return obj.getString("name");
	}

	/**
	 * Returns true on the first cost object whose slot-1 quantity is nonzero after scrap
	 * exclusion, whatever its product type.
	 */
	public static boolean isContainsProductFactned(ProcessStructInfo currInfo) {
		for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
			BigDecimal[] factQtyArr = entry.getValue();
			BigDecimal factQty = getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
			if (factQty.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否只有副产品的产量
	 */
	public static boolean isOnlySideFactned(ProcessStructInfo currInfo, Map<Long, AcaResultFinalResultVO> detailMap) {
		// Cost objects with no result VO are skipped. The method returns true only when some "B"
		// product has a nonzero quantity and no other type does, so all-zero quantities give
		// false.
		boolean isHasSideFactned = false;
		boolean isHasOtherFactned = false;
		for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
			BigDecimal[] factQtyArr = entry.getValue();
			AcaResultFinalResultVO resultVo = detailMap.get(entry.getKey());
			if (resultVo == null) {
				continue;
			}
			BigDecimal factQty = getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
			if (factQty.compareTo(BigDecimal.ZERO) != 0) {
				if ("B".equals(resultVo.getProductType())) {
					isHasSideFactned = true;
				} else {
					isHasOtherFactned = true;
				}
			}
		}
		return isHasSideFactned && !isHasOtherFactned;
	}

	/**
	 * productType must not be null, since equals is called on it; cost objects missing from the
	 * map never match.
	 */
	public static boolean isContainsProductFacted(ProcessStructInfo currInfo,
			Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, String productType) {
		for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
			BigDecimal[] factQtyArr = entry.getValue();
			AcaResultFinalResultVO resultVo = productGroupCostObjMap.get(entry.getKey());
			if (resultVo == null) {
				continue;
			}
			BigDecimal factQty = getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
			if (productType.equals(resultVo.getProductType()) && factQty.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the other checks, this adds both slots 0 and 1 and applies no scrap exclusion. For
	 * non-"B" entries [3,7] and [0,5] the result is 15.
	 */
	public static BigDecimal getMainJoinFinQty(ProcessStructInfo currInfo, Map<Long, AcaResultFinalResultVO> resultVos) {
		BigDecimal factQty = BigDecimal.ZERO;
		for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
			BigDecimal[] factQtyArr = entry.getValue();
			AcaResultFinalResultVO resultVo = resultVos.get(entry.getKey());
			if (resultVo == null || "B".equals(resultVo.getProductType())) {
				continue;
			}
			factQty = factQty.add(factQtyArr[0]).add(factQtyArr[1]);
		}
		return factQty;
	}

	/**
	 * Same test as isContainsProductFactned, but "B" products and cost objects without a result VO
	 * are left out.
	 */
	public static boolean isMainJoinFact(ProcessStructInfo currInfo, Map<Long, AcaResultFinalResultVO> resultVos) {
		for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
			BigDecimal[] factQtyArr = entry.getValue();
			AcaResultFinalResultVO resultVo = resultVos.get(entry.getKey());
			if (resultVo == null || "B".equals(resultVo.getProductType())) {
				continue;
			}
			BigDecimal factQty = getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
			if (factQty.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty processId, or no match on either the entry id or the related ids, falls back to the
	 * first info. An empty list therefore fails at get(0).
	 */
	public static ProcessStructInfo findProcessInfo(List<ProcessStructInfo> cbinfos, Long processId) {
		if (CadEmptyUtils.isEmpty(processId)) {
			return cbinfos.get(0);
		}
		for (ProcessStructInfo currInfo : cbinfos) {
			if (processId.equals(currInfo.getProcessentryid())) {
				return currInfo;
			}
			if (currInfo.getRelaProcessIds() != null) {
				if (currInfo.getRelaProcessIds().contains(processId)) {
					return currInfo;
				}
			}
		}
		return cbinfos.get(0);
	}

	public static void executeBatch(String sql, List<Object[]> entrys, Long orgId, Long periodId) {
		// The batch runs on the result table's shard for period and org, in a new transaction of
		// its own.
		ActCalcHelper.calcResultExecuteBatch(sql, entrys, orgId, periodId);
	}

	/**
	 * Each outer key is looked up in its own inner map, so only a cost object's own result is
	 * used, and keys without one are omitted. The start quantity is pdStartQty + startAdjQty +
	 * proPlanQty, for example 10 + (-2) + 5 = 13.
	 */
	public static Map<Long, BigDecimal> getCostobjectStartQtyMap(
			Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
		Map<Long, BigDecimal> costobjectStartQtyMap = new HashMap<>(10);
		for (Entry<Long, Map<Long, AcaResultFinalResultVO>> objectInfosEntry : calcCostobjectFinalResultMap
				.entrySet()) {
			AcaResultFinalResultVO info = objectInfosEntry.getValue().get(objectInfosEntry.getKey());
			if (info != null) {
				costobjectStartQtyMap.put(objectInfosEntry.getKey(),
						info.getPdStartQty().add(info.getStartAdjQty()).add(info.getProPlanQty()));
			}
		}
		return costobjectStartQtyMap;
	}

	/**
	 * A null scrap list means nothing is excluded, so stockQty comes back unchanged.
	 */
	public static BigDecimal getStockQtyWithScrap(ProcessStructInfo currInfo, Long costobjectId,
			BigDecimal stockQty) {
		if (currInfo.getScrapList() == null) {
			return stockQty;
		}
		if (currInfo.getScrapList().contains(costobjectId)) {
			return BigDecimal.ZERO;
		}
		return stockQty;
	}

}
