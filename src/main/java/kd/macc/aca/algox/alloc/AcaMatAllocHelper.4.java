package kd.macc.aca.algox.alloc;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class AcaMatAllocHelper {

	private static DataSet getOutAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
		String selectFields = "id,org,costcenter,entryentity.costobject costobject,material,"
				+ "entryentity.qty,sourcebillentry";
		QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?", new Object[] {
				allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate")});
		filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
		andCostaccountFilter(filter, (Long)allocMap.get("costaccount"), "cad_factnedoutputbill");
		filter.and(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		filter.and("entryentity.costobject.isoutsource", "=", true);
		filter.and(new QFilter("appnum", "=", "aca"));
		DataSet finishInput = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", "cad_factnedoutputbill",
				selectFields, new QFilter[] { filter }, null);
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		// Iterate a copy so that finishInput can still be used in the join below, because a
		// DataSet can be read only once.
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		// If no source entry ids were collected, the "in" filter matches nothing, and the inner
		// join below returns no rows.
		DataSet finiBillData = QueryServiceHelper.queryDataSet("ll", "im_mdc_omcmplinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
				new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// The inner join drops finished-output rows whose source entry is not on a completion
		// in-bill. The quantity used comes from the source bill's qtyunit2nd, not from
		// entryentity.qty.
		DataSet joinData = finishInput
				.join(finiBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		// Quantities are summed per cost object. For example, two entries of 3 and 5 for the same
		// org, costcenter, costobject and material give one row with value 8.
		joinData = joinData.groupBy(new String[] {"org","costcenter","costobject","material"})
				.sum("value").finish();
		return joinData;
	}
	
	private static DataSet getReWorkAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
		String selectFields = "id,org,costcenter,entryentity.costobject costobject,material,"
				+ "entryentity.qty,sourcebillentry";
		QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?", new Object[] {
				allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate")});
		filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
		andCostaccountFilter(filter, (Long)allocMap.get("costaccount"), "cad_factnedoutputbill");
		filter.and(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		filter.and(new QFilter("entryentity.costobject.isrework", "=", true));
		filter.and(new QFilter("appnum", "=", "aca"));
		DataSet finishInput = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", "cad_factnedoutputbill",
				selectFields, new QFilter[] { filter }, null);
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		DataSet finiBillData = QueryServiceHelper.queryDataSet("ll", "im_mdc_mftmanuinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
				new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		DataSet prodBillData = QueryServiceHelper.queryDataSet("ll", "im_productinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
				new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// A source entry can sit on either a manufacture in-bill or a product in-bill, so both are
		// unioned to cover both cases in one join.
		DataSet srcBillData = finiBillData.union(prodBillData);
		DataSet joinData = finishInput
				.join(srcBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org","costcenter","costobject","material"})
				.sum("value").finish();
		return joinData;
	}
	
	private static DataSet getEndInProduceQtyOnCostObject(Map<String, Object> allocMap) {
        WipCostCheckService wcService = new WipCostCheckService();
        // The costcenter is passed through String.valueOf and parseLong, so it may be held as a
        // Long or as a numeric String. A missing costcenter throws NumberFormatException.
        DataSet endOnProduct = wcService.loadWipCostCheckDataSet((Long)allocMap.get("org"),0L,(Long)allocMap.get("costaccount"),
    			Sets.newHashSet(Long.parseLong(String.valueOf(allocMap.get("costcenter")))),
    			(Long)allocMap.get("periodId"));
		endOnProduct = endOnProduct
				.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"})
				.sum("endproducting").finish();
		// Every row gets the same fixed costdriver value, and the summed closing work-in-process
		// quantity is exposed as value.
		return endOnProduct.select("844090490004888586L as costdriver,org,manuorg,costcenter,costobject,material,"
				+ "endproducting value");
	}

	private static DataSet getMftStockFactCostobjectDs(Map<String, Object> allocMap, Set<Long> pomBillIds,
			Set<Long> omBillIds, Set<Long> propBillIds) {
		Long orgId = (Long) allocMap.get("org");
		Long costaccountId = (Long) allocMap.get("costaccount");
		// The default "0" selects cost objects from this period's finished-output bills for the
		// costcenter. "1" widens the range to the previous period's open results plus this
		// period's planned and finished bills for the org.
		String mftStockCbRange  = CadBgParamUtils.getCadBgParamForString(orgId, "mftStockCbRange","0");
		Long periodId = (Long) allocMap.get("periodId");
		DynamicObject period = 
				 BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "begindate,enddate");
		// Returns null when the period cannot be loaded, and callers treat null as no data.
		if(period == null) {
			return null;
		}
		DataSet mftStockBillInfo = null;
		DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
		if("1".equals(mftStockCbRange)) {
			QFilter filter = new QFilter("org","=", orgId);
			filter.and("costaccount","=",costaccountId);
			// With no previous period, the filter uses period 0.
			filter.and("period","=",prePeriod == null?0:prePeriod.getLong("id"));
			filter.and("entryentity.type","=","finalResult");
			filter.and("entryentity.relaproducttype","=","C");
			DataSet calcresultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "aca_calcresult",
					"entryentity.relacostobject costobject,entryentity.pdendqty pdendqty,entryentity.endadjqty endadjqty",
					filter.toArray(), null);
			// Keeps cost objects whose closing quantity from the previous period, pdendqty plus
			// endadjqty, is above zero.
			calcresultDs = calcresultDs.filter("pdendqty+endadjqty>0").select("costobject");
			
			filter = new QFilter("bizdate",">=",period.getDate("begindate"));
			filter.and("bizdate","<=",period.getDate("enddate"));
			filter.and("billstatus","=","C");
			filter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_plannedoutputbill"));
			filter.and("costobject.producttype","=","C");
			DataSet planDs = QueryServiceHelper.queryDataSet("mftstock_plan", "cad_plannedoutputbill",
					"costobject", filter.toArray(), null);
			
			filter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,"cad_factnedoutputbill");
			filter.and("billstatus","=","C");
			filter.and("entryentity.costobject.producttype","=",'C');
			filter.and("appnum","=","aca");
			filter.and("bookdate",">=",period.getDate("begindate"));
			filter.and("bookdate","<=",period.getDate("enddate"));
			DataSet factDs = QueryServiceHelper.queryDataSet("mftstock_fact", "cad_factnedoutputbill", "entryentity.costobject costobject",
					filter.toArray(), null);
			calcresultDs = calcresultDs.union(planDs,factDs);
			// The three sources can repeat a cost object, and collecting the ids into a set
			// removes the duplicates.
			Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(calcresultDs, "costobject",false);
			
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_costobject",
					"org,id costobject,probill,material,isoutsource,sotype",
					new QFilter("id","in",costobjectIds).toArray(), null);
			// Classification order matters. sotype PPB goes to propBillIds even when the object is
			// outsourced, other outsourced objects go to omBillIds, and everything else goes to
			// pomBillIds. The three sets belong to the caller and are filled here.
			cbResultDs.copy().forEach(s ->{
				if("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				}else if(s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("probill"));
				}else {
					pomBillIds.add(s.getLong("probill"));
				} 
			});
			// cad_costobject has no costcenter, so the allocation's costcenter is added as a
			// constant, or "0" when it is absent.
			return cbResultDs
					.addField(allocMap.get("costcenter") == null?"0":allocMap.get("costcenter").toString(), "costcenter");
		}
		List<QFilter> filters = new ArrayList<>();
		QFilter orgFilter = new QFilter("org", "=", orgId);
		orgFilter.and("costcenter", "=", allocMap.get("costcenter"));
		orgFilter.and(getCostaccountFilter(costaccountId, "cad_factnedoutputbill"));
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", "aca");
		QFilter bookDateFilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
		bookDateFilter.and("bookdate", "<=", period.getDate("enddate"));
		filters.add(orgFilter);
		filters.add(bookDateFilter);
		filters.add(baseFilter);
		mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
				"org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,"
				+ "entryentity.costobject.probill as probill,entryentity.costobject.mainproobj mainproobj,"
				+ "entryentity.costobject.isoutsource as isoutsource,entryentity.costobject.sotype sotype",
				filters.toArray(new QFilter[0]), null).distinct();
		// Rows that have a main product object are resolved through that object's probill below.
		// The other rows are classified directly.
		Set<Long> mainproobjIds = new HashSet<>(1024);
		mftStockBillInfo.copy().forEach(s ->{
			Long mainproobj = s.getLong("mainproobj");
			if(!CadEmptyUtils.isEmpty(mainproobj)) {
				mainproobjIds.add(mainproobj);
			}else {
				if("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				}else if(s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("probill"));
				}else {
					pomBillIds.add(s.getLong("probill"));
				} 
			}
		});
		if(!mainproobjIds.isEmpty()) {
			QFilter cbFilter = new QFilter("id","in",mainproobjIds);
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_costobject",
					"id,probill as mainprobill,material mainmaterial,isoutsource,sotype",cbFilter.toArray(), null);
			cbResultDs.copy().forEach(s -> {
				if("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("mainprobill"));
				}else if(s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("mainprobill"));
				}else {
					pomBillIds.add(s.getLong("mainprobill"));
				} 
			});
			mftStockBillInfo = mftStockBillInfo.select("org,costcenter,costobject,material,probill,mainproobj");
			// The left join keeps rows that have no main object. For those rows id is null, and
			// the case expressions fall back to the row's own values.
			mftStockBillInfo = mftStockBillInfo.leftJoin(cbResultDs).on("mainproobj", "id")
					.select(new String[] {"org", "costcenter", "costobject", "material", "probill"},
							new String[] {"id", "mainmaterial", "mainprobill"}).finish();
			// A row for cost object X with main object M is reported as M, with M's material and
			// probill. Distinct then merges rows that became identical.
			mftStockBillInfo = mftStockBillInfo
					.select("org,costcenter,case when id is not null then id else costobject end costobject,"
							+ "case when id is not null then mainmaterial else material end material,"
							+ "case when id is not null then mainprobill else probill end probill").distinct();
		}
		return mftStockBillInfo;
	}
	
	/**
	 * Selecting iscannegative only when the entity defines it keeps the query valid on entities
	 * that lack this field.
	 */
	private static boolean isContainsProperty(String meta,String property) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(meta);
		IDataEntityProperty per = mainEntityType.findProperty(property);
		return per != null;
	}
	
	/**
	 * Flips the sign of value where iscannegative is true and drops the flag column. For example,
	 * value 5 with the flag set becomes -5.
	 */
	private static DataSet dealNegativeQty(DataSet ds) {
		List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
		fieldNames.remove("value");
		fieldNames.remove("iscannegative");
		fieldNames.add("case when iscannegative=true then -value else value end as value");
		return ds.select(fieldNames.toArray(new String[0]));
	}
	
	private static DataSet getMftStockAssemblyDataSet(Long materialId, Long auxptyId, Set<Long> pomBillIds,
			Set<Long> omBillIds, Set<Long> propBillIds, String key) {
		QFilter materialFilter =
				new QFilter("stockentry.materialid.masterid", "=", materialId);
		materialFilter.and(new QFilter("billstatus", "=", 'C'));
		// The auxiliary property filter is applied only when one is given.
		if(!CadEmptyUtils.isEmpty(auxptyId)) {
			materialFilter.and(new QFilter("stockentry.childauxpropertyid", "=", auxptyId));
		}
		DataSet assemblyDataSet = null;
		// Each stock source is queried only when its bill id set is non-empty. When all three are
		// empty the result stays null.
		if(!CadEmptyUtils.isEmpty(pomBillIds)) {
			// The value field can be configured per source through a parameter named with the key
			// suffix. A blank setting falls back to stockentry.demandqty.
			String mftValueField = CadBgParamUtils.getCadBgParamForString("mftstockfield"+key, "stockentry.demandqty");
			if(CadEmptyUtils.isEmpty(mftValueField)) {
				mftValueField = "stockentry.demandqty";
			}
			String selectSql = "stockentry.materialid.masterid as material,"
					+ mftValueField +" AS value,orderentryid";
			boolean ne = isContainsProperty("pom_mftstock", "iscannegative");
			if(ne) {
				selectSql += ",stockentry.iscannegative iscannegative";
			}
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock", "pom_mftstock", selectSql,
					new QFilter[] { orderEntryQf, materialFilter }, null);
			if(ne) {
				assemblyDataSet = dealNegativeQty(assemblyDataSet);
			}
		}
		if(!CadEmptyUtils.isEmpty(omBillIds)) {
			String omMftValueField = CadBgParamUtils.getCadBgParamForString("ommftstockfield"+key,"stockentry.demandqty");
			if(CadEmptyUtils.isEmpty(omMftValueField)) {
				omMftValueField = "stockentry.demandqty";
			}
			String selectSql = "stockentry.materialid.masterid as material,"+omMftValueField+" AS value,orderentryid";
			boolean ne = isContainsProperty("om_mftstock", "iscannegative");
			if(ne) {
				selectSql += ",stockentry.iscannegative iscannegative";
			}
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock", "om_mftstock", selectSql,new QFilter[] { omOrderEntryQf,materialFilter},null);
			if(ne) {
				omAssemblyDataSet = dealNegativeQty(omAssemblyDataSet);
			}
			if(assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			}else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}
		if(!CadEmptyUtils.isEmpty(propBillIds)) {
			String propMftValueField = CadBgParamUtils.getCadBgParamForString("propmftstockfield"+key,"stockentry.demandqty");
			if(CadEmptyUtils.isEmpty(propMftValueField)) {
				propMftValueField = "stockentry.demandqty";
			}
			String selectSql = "stockentry.materialid.masterid as material,"+propMftValueField+" AS value,orderentryid";
			boolean ne = isContainsProperty("prop_mftstock", "iscannegative");
			if(ne) {
				selectSql += ",stockentry.iscannegative iscannegative";
			}
			QFilter propOrderEntryQf = new QFilter("orderentryid", "in", propBillIds);
			DataSet propAssemblyDataSet = QueryServiceHelper.queryDataSet("getpropmftStock", "prop_mftstock", selectSql,
					new QFilter[] { propOrderEntryQf, materialFilter }, null);
			if(ne) {
				propAssemblyDataSet = dealNegativeQty(propAssemblyDataSet);
			}
			if(assemblyDataSet == null) {
				assemblyDataSet = propAssemblyDataSet;
			}else {
				assemblyDataSet = assemblyDataSet.union(propAssemblyDataSet);
			}
		}
		return assemblyDataSet;
	}
	
	private static DataSet getMftStockOnCostObject(Map<String, Object> allocMap, boolean isComplex){
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		Set<Long> propBillIds = new HashSet<>(1024);
		DataSet mftStockBillInfo = getMftStockFactCostobjectDs(allocMap, pomBillIds, omBillIds, propBillIds);
		if(mftStockBillInfo == null) {
			return null;
		}
		Long materialId = (Long) allocMap.get("material");
		Long auxptyId = (Long) allocMap.get("auxpty");
		DataSet assemblyDataSet = getMftStockAssemblyDataSet(materialId, auxptyId, pomBillIds, omBillIds, propBillIds, "");
		// Close the bill info before returning null so its resources are released.
		if(assemblyDataSet == null) {
			mftStockBillInfo.close();
			return null;
		}
		mftStockBillInfo = mftStockBillInfo
				.join(assemblyDataSet, JoinType.INNER)
				.on("probill", "orderentryid")
				.select(new String[]{"org","costcenter","costobject","material"},new String[] {"value"})
				.finish();
		mftStockBillInfo = mftStockBillInfo
				.groupBy(new String[] {"org","costcenter","costobject","material"})
				.sum("value").finish();
		return mftStockBillInfo;
	}
	
	private static DataSet getMftStockBaseQtyDs(Map<String, Object> allocMap){
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		Set<Long> propBillIds = new HashSet<>(1024);
		DataSet mftStockBillInfo = getMftStockFactCostobjectDs(allocMap, pomBillIds, omBillIds, propBillIds);
		if(mftStockBillInfo == null) {
			return null;
		}
		// Returns null when either the bill info or the stock data is missing.
		DataSet stockDs = buildComAssemblyDataSet(pomBillIds, omBillIds, propBillIds);
		if(stockDs == null) {
			mftStockBillInfo.close();
			return null;
		}
		Long materialId = (Long) allocMap.get("material");
		Long auxptyId = (Long) allocMap.get("auxpty");
		DataSet assemblyDataSet = getMftStockAssemblyDataSet(materialId, auxptyId, pomBillIds, omBillIds,
				propBillIds, "bq");
		if(assemblyDataSet == null) {
			mftStockBillInfo.close();
			return null;
		}
		// Demand is summed per order entry before it is divided. For example, demand 20 over a
		// stockqty of 4 gives 5. A stockqty of zero or less gives 0 instead of a division by zero.
		assemblyDataSet = assemblyDataSet.groupBy(new String[] {"orderentryid"}).sum("value").finish();
		assemblyDataSet = assemblyDataSet.join(stockDs)
				.on("orderentryid", "entryid")
				.select(new String[] {"orderentryid", "value"}, new String[] {"stockqty"})
				.finish();
		assemblyDataSet = assemblyDataSet.select("orderentryid,case when stockqty>0 then value/stockqty else 0 end value");
		
		// Unlike getMftStockOnCostObject, no groupBy follows, so one cost object can yield several
		// rows.
		mftStockBillInfo = mftStockBillInfo
				.join(assemblyDataSet, JoinType.INNER)
				.on("probill", "orderentryid")
				.select(new String[]{"org","costcenter","costobject","material"},new String[] {"value"})
				.finish();

		return mftStockBillInfo;
	}
}
