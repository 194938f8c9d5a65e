/*
 * Allocates material consumption bills by running an AllocFunction over their header rows and
 * collecting the diagnostics it emits. allocate takes the bill ids from the keys of the
 * parameter's collected-data map and queries their header columns: the fixed ones plus the profit
 * center and allocation dimensions the entity has. It then groups the rows by id in an AlgoX
 * session and reduces each group with the function. Each output row carries id, checktype,
 * costcenter and msg, and becomes a check detail on the optional report and an entry in the
 * result's reason map. setAllocFunction must be called before allocate.
 */
package kd.macc.aca.algox.alloc;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.function.AllocFunction;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;

/**
 * 材料耗用分配处理器：把分配函数作用到每张材料耗用分配单上（AlgoX 按单据 id 分组），
 * 汇总函数输出的诊断行到检查报告和原因表中。
 */
public class MatAllocProcessor {

    private static final Log logger = LogFactory.getLog(MatAllocProcessor.class);

    /**
     * Header columns of aca_matalloc handed to the function. The first 13 positions are fixed:
     * MatAllocFunction reads 0 id, 6 useqty, 7 amount precision, 8 qty precision, 12 useamount.
     */
    private static final String MAT_ALLOC_FIELD = "id,org,costaccount,costcenter,period,material,useqty,"
        + "currency.amtprecision amtprecision,material.baseunit.precision precision,bizdate,matversion,auxpty,useamount,"
        + "currency.priceprecision priceprecision,allocdim,manuorg,billno,isreturnitem,product,productnum,"
        + "material.number materialNo,productgroup,matcollect,processcostdriver";

    /**
     * Set through setAllocFunction; allocate hands it the parameter before the session runs.
     */
    private AllocFunction allocFunction;

    public void setAllocFunction(AllocFunction allocFunction) {
        this.allocFunction = allocFunction;
    }

    /**
     * Runs the allocation function over the bills named by the parameter (the keys of its
     * collected-data map). Diagnostics go to the report and, keyed by bill id, to the reason map.
     */
    public AllocResult allocate(AllocDataParameter para, AllocReport report) {
        AllocResult result = new AllocResult();
        // The map is attached before the early returns, so every result has one, empty when
        // nothing was processed.
        Map<String, String> reasonMap = new HashMap<>(16);
        result.setReasonMap(reasonMap);
        // No parameter or no bill ids: nothing is queried and the empty result is returned.
        if (para == null || para.getCollDataMap() == null || para.getCollDataMap().isEmpty()) {
            return result;
        }
        Set<Long> allocIds = para.getCollDataMap().keySet();
        // Defaults to aca_matalloc when the parameter names no entity; the field list is checked
        // against the same entity.
        String entity = para.getProcessingAllocEntity() == null ? "aca_matalloc" : para.getProcessingAllocEntity();
        DataSet allocDs = QueryServiceHelper.queryDataSet("kd.macc.aca.algox.alloc.MatAllocProcessor.allocate", entity,
            getSelectFields(entity, para), new QFilter("id", "in", allocIds).toArray(), null);
        if (allocDs.isEmpty()) {
            return result;
        }
        // The function gets the parameter before the session is built, since it runs inside the
        // reduce.
        allocFunction.setPara(para);
        JobSession session = AlgoX.createSession("mat_alloc");
        DataSetX dataSetX = session.fromInput(new DataSetInput(allocDs));
        // Grouping by id hands the function one bill per call.
        DataSetX msgDataSetX = dataSetX.groupBy(new String[] {"id"}).reduceGroup(allocFunction);
        DataSetOutput output = new DataSetOutput(msgDataSetX.getRowMeta());
        // The output id is taken before commit and used to read the rows after it; commit waits up
        // to two hours.
        String outputId = output.getId();
        msgDataSetX.output(output);
        session.commit(2, TimeUnit.HOURS);
        DataSet msgDs = session.readDataSet(outputId);

        // The three check items are added before the details from the loop below.
        if (report != null) {
            AllocReportHelper.addCheckItem(report, "3", ResManager.loadKDString("分配范围或分配标准值不为空。",
                "MatAllocProcessor_0", "macc-aca-algox"));
            AllocReportHelper.addCheckItem(report, "4", ResManager.loadKDString("分配标准值总数大于0。",
                "MatAllocProcessor_1", "macc-aca-algox"));
            AllocReportHelper.addCheckItem(report, "5", ResManager.loadKDString("存在有效的分配标准值及分配明细。",
                "MatAllocProcessor_2", "macc-aca-algox"));
        }
        int msgCount = 0;
        for (Row row : msgDs) {
            String msg = row.getString("msg");
            if (report != null) {
                AllocReportHelper.addCheckDatail(report, row.getString("checktype"), row.getLong("costcenter"), msg);
            }
            String id = String.valueOf(row.getLong("id"));
            String old = reasonMap.get(id);
            // Messages for one bill are joined with ";": "a" then "b" gives "a;b".
            reasonMap.put(id, old == null ? msg : old + ";" + msg);
            msgCount++;
        }
        logger.info("材料耗用分配-处理单据数：{}，问题数：{}", allocIds.size(), msgCount);
        return result;
    }

    /**
     * Fixed header columns, then profit center and the allocation dimensions that exist on the
     * bill, so the function can compare them with the cost objects' values.
     */
    private static String getSelectFields(String entity, AllocDataParameter para) {
        // selected holds each fixed column's alias, or its name when it has none, lower-cased, so
        // "currency.amtprecision amtprecision" gives "amtprecision". Extra columns go after the
        // fixed ones so those positions never move; a dimension already selected, listed twice, or
        // missing from the entity is skipped.
        StringBuilder fields = new StringBuilder(MAT_ALLOC_FIELD);
        Set<String> selected = new LinkedHashSet<>();
        for (String f : MAT_ALLOC_FIELD.split(",")) {
            String[] parts = f.trim().split(" ");
            selected.add(parts[parts.length - 1].toLowerCase());
        }
        Set<String> extra = new LinkedHashSet<>();
        extra.add("profitcenter");
        if (para.getAllocDims() != null) {
            extra.addAll(para.getAllocDims());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (String dim : extra) {
            if (!selected.contains(dim.toLowerCase()) && type != null && type.findProperty(dim) != null) {
                fields.append(',').append(dim);
                selected.add(dim.toLowerCase());
            }
        }
        return fields.toString();
    }
}
