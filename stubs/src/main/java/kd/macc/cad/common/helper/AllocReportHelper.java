// Stand-in for the sibling module's kd.macc.cad.common.helper.AllocReportHelper: builds an allocation report and
// saves it into the store as a report header aca_calcreport (billtype = report type, one entry per check item) and
// one aca_calcreportdetail per check item with problems (same id as the entry).
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

public class AllocReportHelper {

    public static AllocReport initReport(Long orgId, Long costaccountId, Long periodId, Long currencyId, String type,
            String appnum) {
        AllocReport report = new AllocReport();
        report.setOrgId(orgId == null ? 0L : orgId);
        report.setCostaccountId(costaccountId == null ? 0L : costaccountId);
        report.setPeriodId(periodId == null ? 0L : periodId);
        report.setCurrencyId(currencyId);
        report.setType(type);
        return report;
    }

    /** Adds the heading of check item key (first text wins). */
    public static void addCheckItem(AllocReport report, String key, String text) {
        report.getCheckItems().putIfAbsent(key, text);
    }

    /** Adds a problem line under check item key (null = general error). */
    public static void addCheckDatail(AllocReport report, String key, Long costCenterId, String text) {
        report.getCheckDetails().add(new Object[] {key, costCenterId, text});
    }

    public static void saveReport(AllocReport report) {
        Map<String, String> items = new LinkedHashMap<>(report.getCheckItems());
        for (Object[] d : report.getCheckDetails()) {
            if (!items.containsKey((String) d[0])) {
                items.put((String) d[0], d[0] == null ? "error" : String.valueOf(d[0]));
            }
        }
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("aca_calcreport");
        long reportId = DBServiceHelper.genGlobalLongId();
        header.set("id", reportId);
        header.set("org", report.getOrgId());
        header.set("costaccount", report.getCostaccountId());
        header.set("period", report.getPeriodId());
        header.set("executor", RequestContext.get().getCurrUserId());
        header.set("calcdate", TimeServiceHelper.now());
        header.set("billtype", report.getType());
        header.set("type", report.getStatus());
        header.set("progress", 100);
        DynamicObjectCollection entries = header.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, String> item : items.entrySet()) {
            long entryId = DBServiceHelper.genGlobalLongId();
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
            DynamicObjectCollection lines = detail.getDynamicObjectCollection("entryentity");
            for (Object[] d : report.getCheckDetails()) {
                if (item.getKey() == null ? d[0] == null : item.getKey().equals(d[0])) {
                    DynamicObject line = lines.addNew();
                    line.set("seq", lines.size());
                    line.set("entrycostcenter", d[1]);
                    line.set("checkdetail", d[2]);
                }
            }
            DynamicObject entry = entries.addNew();
            entry.set("id", entryId);
            entry.set("seq", entries.size());
            entry.set("item", item.getValue());
            entry.set("result", lines.isEmpty() ? "1" : "2");
            if (!lines.isEmpty()) {
                detail.set("id", entryId);
                detail.set("org", report.getOrgId());
                detail.set("costaccount", report.getCostaccountId());
                detail.set("period", report.getPeriodId());
                detail.set("currency", report.getCurrencyId());
                detail.set("calcdate", header.get("calcdate"));
                detail.set("checkitemdesc", item.getValue());
                SaveServiceHelper.save(new DynamicObject[] {detail});
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {header});
        report.setReportId(reportId);
    }
}
