/*
 * Writes a fallback key-column id to each row's matkeycolid. The id is taken from
 * cad_calcsimulationresult main-data rows with the same product, aux property and version,
 * excluding the row's own keycolid. The smallest qualifying non-zero id wins, so the choice is
 * deterministic. Answers are cached per instance, and a row without a product gets 0.
 */
package kd.macc.aca.algox.report.function;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品实际/标准成本对比（按核算维度匹配）：产品的核算维度找不到标准成本时，按产品、辅助属性、
 * 版本在卷算结果中找一个有标准成本的核算维度，填入 matkeycolid 作为回退匹配键（找不到为 0）。
 */
public class ProCostCmpAnalDealMatKcFunction extends MapFunction {

    private static final long serialVersionUID = 3563004452181230011L;

    /** "product@auxpty@version" → fallback keycolid, filled lazily per function instance */
    private transient Map<String, Long> cache;

    @Override
    public RowX map(RowX row) {
        Long product = row.getLong(sourceRowMeta.getFieldIndex("product"));
        Long auxpty = row.getLong(sourceRowMeta.getFieldIndex("auxpty"));
        Long version = row.getLong(sourceRowMeta.getFieldIndex("version"));
        Long ownKeycol = row.getLong(sourceRowMeta.getFieldIndex("keycolid"));
        if (cache == null) {
            cache = new HashMap<>(16);
        }
        // The row's own keycolid is part of the key because it is excluded from the search. Two
        // rows that differ only in it can therefore get different answers.
        String key = product + "@" + auxpty + "@" + version + "@" + ownKeycol;
        Long matKeycol = cache.get(key);
        // findKeycol never returns null, so a 0 answer is cached too and each unmatched
        // combination is queried only once.
        if (matKeycol == null) {
            matKeycol = findKeycol(product, auxpty, version, ownKeycol);
            cache.put(key, matKeycol);
        }
        row.set(sourceRowMeta.getFieldIndex("matkeycolid"), matKeycol);
        return row;
    }

    /** smallest keycolid of the standard cost of the same product, aux and version (0 if none) */
    private static Long findKeycol(Long product, Long auxpty, Long version, Long ownKeycol) {
        if (product == null || product == 0L) {
            return 0L;
        }
        QFilter filter = new QFilter("material", "=", product);
        // A null aux property or version is matched as 0.
        filter.and("auxproperty", "=", auxpty == null ? 0L : auxpty);
        filter.and("matvers", "=", version == null ? 0L : version);
        filter.and("ismaindata", "=", 1);
        long best = 0L;
        try (DataSet ds = QueryServiceHelper.queryDataSet(ProCostCmpAnalDealMatKcFunction.class.getName(),
            "cad_calcsimulationresult", "keycolid", filter.toArray(), null)) {
            for (Row r : ds) {
                Long k = r.getLong("keycolid");
                // Example: keycolids 30, 12 and 0 with own keycolid 12 skip 12 and 0, so the
                // result is 30.
                if (k != null && k != 0L && !k.equals(ownKeycol) && (best == 0L || k < best)) {
                    best = k;
                }
            }
        }
        return best;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
