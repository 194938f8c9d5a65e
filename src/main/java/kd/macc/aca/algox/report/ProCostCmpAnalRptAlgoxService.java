/*
 * Builds a report dataset that compares each product's actual completed cost with its standard
 * cost. getDataSetResult stores three display flags on the instance, then queries actual cost rows
 * from aca_calcresult and standard rows from cad_calcsimulationresult, adding rows from
 * cad_calcpurprices when that query succeeds. Both sets go to one of two AlgoX pipelines, chosen
 * by whether the cost account has key columns: one matches standard rows by keycolid, the other by
 * product, auxiliary property and version. Each pipeline merges actual and standard amounts per
 * row key, can add per-product summary rows, drops all-zero rows, sorts, and reads the committed
 * result back as a DataSet.
 */
package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.function.ProCostCmpAnalCalFunction;
import kd.macc.aca.algox.report.function.ProCostCmpAnalDealMatKcFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品实际/标准成本对比分析
 */
public class ProCostCmpAnalRptAlgoxService {
    /**
     * Records how long the query phase and the AlgoX phase take, and logs errors from the purchase
     * price query.
     */
    private static final Log logger = LogFactory.getLog(ProCostCmpAnalRptAlgoxService.class);

    /**
     * Builds the query key from the runtime class name and the given method name, so a subclass
     * reports its own class name.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * When true, actual rows carry the id and bill number of their related cost object; when false
     * both are the constants 0L and '', so all cost objects of a product fall into one group. The
     * three flags are overwritten at the start of every getDataSetResult call and read by every
     * query and pipeline method that runs after it.
     */
    private Boolean SHOW_COST_OBJECT = Boolean.FALSE;
    /**
     * When true, element and subelement columns come from the entries; when false they are
     * constants, so a product's amounts are not split by element, and second-level items are never
     * read.
     */
    private Boolean SHOW_SUBELEMENT = Boolean.FALSE;
    /**
     * When true, sub-material columns, consumption quantity and price are queried and the WBS
     * parameter decides subkeycolid; when false those columns are constants and the pipelines add
     * zero convqty, cmpcomuse and cmpprice columns themselves.
     */
    private Boolean SHOW_MAT_DETAIL = Boolean.FALSE;

    /**
     * Returns the comparison rows for the given org and cost account. endCostQueryFilter filters
     * actual results as passed in; stdCostQueryFilter filters standard results and has filters
     * appended to it by the simulation query. On the actual side viewSubitem matters only when
     * showSubelement is also true, while on the standard side it always picks the allowed entry
     * datatype set.
     */
    public DataSet getDataSetResult(Long orgId, Long costAccountId, List<QFilter> endCostQueryFilter, List<QFilter> stdCostQueryFilter,
        Boolean showCostObject, Boolean showSubelement, Boolean showMaterialDetail, boolean viewSubitem){
        // The flags must be set before any query below runs, because each query builds its column
        // list from them.
        this.SHOW_COST_OBJECT = showCostObject;
        this.SHOW_SUBELEMENT = showSubelement;
        this.SHOW_MAT_DETAIL = showMaterialDetail;
        long time = System.currentTimeMillis();

        // 查询结果表
        DataSet dataSetInfo = getProCostDataSetInfo(endCostQueryFilter, viewSubitem);
        // Runs after the actual query. It appends the datatype and ismaindata filters to
        // stdCostQueryFilter itself, so the list that reaches the price-table query below already
        // holds them.
        DataSet dataSetCostType = this.getQueryDataSetCostType(stdCostQueryFilter, viewSubitem);
        // Receives the same, now extended, filter list but keeps only filters on a fixed set of
        // properties, so the two appended filters are not applied to the price table.
        DataSet purDataSetCostType = this.getQueryPurDataSetCostType(stdCostQueryFilter, viewSubitem);
        if(purDataSetCostType != null){
            // Both standard queries end in a select over the same column list, built from the same
            // flags, so their rows line up for the union. A null from a failed price-table query
            // leaves only the simulation rows.
            dataSetCostType = dataSetCostType.union(purDataSetCostType);
        }
        logger.info("产品实际/标准成本对比分析获取结果集耗时：{}ms", System.currentTimeMillis() - time);
        // The timer is reset so the second log line measures only the AlgoX processing.
        time = System.currentTimeMillis();

        // 结果处理
        DataSet dataSetResult = null;
        // The key columns configured for this org and cost account under "aca" decide how standard
        // cost is matched: by product, auxiliary property and version when there are none, and by
        // keycolid when there are any.
        Set<String> calcKeys = CalcKeycolHelper.getCostaccountReductKeyCols(orgId, costAccountId, "aca");
        if(CadEmptyUtils.isEmpty(calcKeys)){
            dataSetResult = resultDataDeal(dataSetInfo, dataSetCostType);
        }else{
            dataSetResult = resultDataDealForKc(dataSetInfo, dataSetCostType);
        }

        // The logged time covers building the session, committing it and reading the result back.
        logger.info("产品实际/标准成本对比分析algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);
        return dataSetResult;
    }

    /**
     * 成本账簿配置了核算维度时，按核算维度（keycolid）匹配的结果数据处理
     */
    private DataSet resultDataDealForKc(DataSet dataSetInfo, DataSet dataSetCostType) {
        // Every DataSetX below belongs to this session, and the output registered near the end is
        // read back only after the session's commit.
        JobSession session = AlgoX.createSession("ProCostCmpAnal_rDD"); // 创建session

        // 初始化数据集
        DataSetX inputProCostDs = session.fromInput(new DataSetInput(dataSetInfo));
        DataSetX inputCostTypeDs = session.fromInput(new DataSetInput(dataSetCostType));

        DataSetX resultDs = null;
        // Without material detail the queries produce no convqty, cmpcomuse or cmpprice columns,
        // so zero-valued columns are added here. The groupBy, select and union steps below name
        // these columns and need them on both sides.
        if(!SHOW_MAT_DETAIL){
            // 当不显示子项物料明细时，手动增补数据列
            inputProCostDs = inputProCostDs.addFields(
                new Field[]{new Field("convqty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO}
            );
            inputCostTypeDs = inputCostTypeDs.addFields(
                new Field[]{new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO}
            );
        }

        // The first grouping keeps billno and convproqty in the key, so each bill's completed
        // quantity stays with its own rows while repeated detail lines are summed. proQtyDs then
        // keeps one row per bill and product key with its quantity and sums those rows across
        // bills: for example, bill A with quantity 10 on three detail rows plus bill B with
        // quantity 5 gives 15. proCostKcDs regroups the raw actual rows down to subkeycolid and is
        // used only to look up subkeycolid for fallback standard rows.
        DataSetX proCostDs = inputProCostDs.groupBy(new String[]{
                "billno", "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname", "submaterial", "materialnumber",
                "matbaseunit", "matversion", "matauxpty", "subkeycolid", "convproqty"
            })
            .sum("convamt")
            .sum("convqty");
        // 产品实际完工数量
        DataSetX proQtyDs = proCostDs.distinct(new String[]{
                "billno", "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
                "convproqty"
            })
            .groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber"
            })
            .sum("convproqty");

        // 实际成本拍平
        DataSetX proCostKcDs = inputProCostDs.groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matbaseunit", "matversion", "matauxpty", "subkeycolid"
            })
            .sum("convproqty");
        // The second grouping drops billno and convproqty and sums actual amount and quantity per
        // product, cost object, element and material. The standard-side columns start at zero so
        // the later union can add the standard values in.
        proCostDs = proCostDs.groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty", "subkeycolid"
            })
            .sum("convamt")
            .sum("convqty")
            .addFields(
                new Field[]{new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpconvamt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}
            );

        // 关联标准成本
        DataSetX costTypeDs = proQtyDs.leftJoin(inputCostTypeDs)
            .on("keycolid", "keycolid")
            .select(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber"
            },new String[]{
                "id", "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty", "subkeycolid",
                "cmpcomuse", "cmpprice", "cmpconvamt"
            });
        // The left join of proQtyDs to the standard rows on keycolid gives one row per product key
        // and matching standard row. Where no standard row has that keycolid, it gives a single
        // row with a null id. Rows that have an id keep the standard row's material and
        // subkeycolid unchanged.
        DataSetX matchCostTypeDs = costTypeDs.filter("id is not null").select(new String[]{
            "amtprecision", "priceprecision", "product", "productnumber", "auxpty",
            "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
            "element", "elementnumber", "subelementid", "subelement", "subelementname", "submaterial",
            "materialnumber", "matversion", "matbaseunit", "matauxpty", "subkeycolid",
            "cmpcomuse", "cmpprice", "cmpconvamt"
        });
        // 对于按核算维度匹配不上的标准成本
        DataSetX costTypeMatDs = costTypeDs.filter("id is null");
        // Rows with no keycolid match start with matkeycolid 0L and pass through
        // ProCostCmpAnalDealMatKcFunction. Only their left-side product columns and matkeycolid
        // matter afterwards, because their standard columns are null.
        costTypeMatDs = costTypeMatDs.addFields(
            new Field[]{new Field("matkeycolid", DataType.LongType)},
            new Object[]{0L}
        ).map(new ProCostCmpAnalDealMatKcFunction());
        // Inner join: a fallback row survives only when its matkeycolid equals the keycolid of
        // some standard row. It then takes that row's element, material and amounts under the
        // product's own keycolid. subkeycolid is not taken from the standard side; the left join
        // below fills it from actual rows with the same keycolid and submaterial, and leaves it
        // null when no such row exists.
        DataSetX noMatchCostTypeDs = costTypeMatDs.join(inputCostTypeDs)
            .on("matkeycolid", "keycolid")
            .select(new String[]{
                    "amtprecision", "priceprecision", "product", "productnumber",
                    "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber"
                },new String[]{
                    "element", "elementnumber", "subelementid", "subelement", "subelementname",
                    "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty",
                    "cmpcomuse", "cmpprice", "cmpconvamt"
                });
        // 关联实际成本拍平数据，补充子项核算维度
        noMatchCostTypeDs = noMatchCostTypeDs
            .leftJoin(proCostKcDs).on("keycolid", "keycolid").on("submaterial", "submaterial")
            .select(
                noMatchCostTypeDs.getRowMeta().getFieldNames(),
                new String[]{"subkeycolid"}
            );
        // The join with proCostKcDs yields one copy of each standard row per flattened actual row
        // with the same keycolid and submaterial. Distinct over all columns collapses those
        // copies, so the later sum does not multiply cmpconvamt. Rows whose subkeycolid differs
        // stay separate.
        noMatchCostTypeDs = noMatchCostTypeDs.distinct(
            noMatchCostTypeDs.getRowMeta().getFieldNames()
        );
        // Standard rows matched by keycolid and fallback standard rows are merged into one set
        // with the same columns.
        costTypeDs = DataSetXHelper.union(noMatchCostTypeDs, matchCostTypeDs);
        // Standard rows with the same key are summed: for example, two rows for one material with
        // cmpconvamt 3 and 2 give 5. convamt and convqty are added as zero so these rows fit next
        // to the actual rows. The union below then groups actual and standard rows on the same key
        // columns, so each key takes its actual amounts from one side and its standard amounts
        // from the other, with zeros where a side has no row.
        DataSetX costTypeDsx = costTypeDs.groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty", "subkeycolid"
            })
            .sum("cmpcomuse")
            .sum("cmpprice")
            .sum("cmpconvamt")
            .addFields(
                new Field[]{new Field("convamt", DataType.BigDecimalType), new Field("convqty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO}
            );

        // 合并数据集
        resultDs = DataSetXHelper.union(proCostDs, costTypeDsx)
            .groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty", "subkeycolid"
            })
            .sum("cmpcomuse")
            .sum("cmpprice")
            .sum("cmpconvamt")
            .sum("convamt")
            .sum("convqty")
            .addFields(
                // 补充排序、显示及差异计算字段
                new Field[]{
                    new Field("ordernum", DataType.IntegerType), new Field("convamtshow", DataType.BigDecimalType), new Field("cmpconvamtshow", DataType.BigDecimalType),
                    new Field("alldiffshow", DataType.BigDecimalType), new Field("matqtydiff", DataType.BigDecimalType), new Field("matamtdiff", DataType.BigDecimalType),
                    new Field("alldiff", DataType.BigDecimalType), new Field("alldiffrate", DateType.StringType), new Field("comuse", DataType.BigDecimalType),
                    new Field("price", DataType.BigDecimalType), new Field("cmpconvqty", DataType.BigDecimalType)
                },
                new Object[]{1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ONE}
            );
        // The inner join on keycolid and cost object attaches the summed completed quantity
        // convproqty to every merged row. Each row's pair of values comes either from proQtyDs or
        // from the same actual input that proQtyDs was built from.
        resultDs = resultDs.join(proQtyDs)
            .on("keycolid", "keycolid")
            .on("costobject", "costobject")
            .select(resultDs.getRowMeta().getFieldNames(), new String[]{"convproqty"});

        // When subelements or material detail are shown, rows are marked "detail" and a "sum" row
        // per product is added below; otherwise each row already is the product total and is
        // marked "sum".
        Boolean isFlag = SHOW_SUBELEMENT || SHOW_MAT_DETAIL;
        String datatype = isFlag ? "detail" : "sum";
        resultDs = resultDs.addFields(
            new Field[]{new Field("datatype", DataType.StringType)},
            new Object[]{datatype}
        );
        // Each row passes through ProCostCmpAnalCalFunction once datatype is set, before any
        // summary row exists.
        resultDs = resultDs.map(new ProCostCmpAnalCalFunction());

        // datatype=detail 时，isFlag=true; datatype=sum时，isFlag=false
        if(isFlag){
            // Summary rows group the mapped detail rows per product, key column, cost object and
            // completed quantity, summing convamt, cmpconvamt, matqtydiff and matamtdiff; for
            // example, detail convamt 40 and 60 give 100. Every other column gets a blank value,
            // datatype "sum" and ordernum 0, and the rows are mapped again. The added field list
            // must match the detail rows' remaining columns, subkeycolid included, for the union
            // to line up.
            DataSetX resultSumDs = resultDs.groupBy(new String[]{
                    "amtprecision", "priceprecision", "product", "productnumber",
                    "auxpty", "version", "baseunit", "baseunithide", "precision", "keycolid", "costobject", "costobjectnumber", "convproqty"
                })
                .sum("convamt")
                .sum("cmpconvamt")
                .sum("matqtydiff")
                .sum("matamtdiff")
                .addFields(
                    new Field[]{
                        new Field("convqty", DataType.BigDecimalType),  new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType),
                        new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType), new Field("subelementid", DataType.LongType),
                        new Field("subelement", DataType.StringType), new Field("subelementname", DataType.StringType), new Field("submaterial", DataType.LongType),
                        new Field("materialnumber", DataType.StringType), new Field("matversion", DataType.LongType), new Field("matbaseunit", DataType.LongType),
                        new Field("matauxpty", DataType.LongType), new Field("datatype", DataType.StringType), new Field("ordernum", DataType.IntegerType),
                        new Field("convamtshow", DataType.BigDecimalType), new Field("cmpconvamtshow", DataType.BigDecimalType), new Field("alldiffshow", DataType.BigDecimalType),
                        new Field("alldiff", DataType.BigDecimalType), new Field("alldiffrate", DateType.StringType), new Field("comuse", DataType.BigDecimalType),
                        new Field("price", DataType.BigDecimalType), new Field("cmpconvqty", DataType.BigDecimalType), new Field("subkeycolid", DataType.LongType)
                    },
                    new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        0L, "", 0L,
                        "", "", 0L,
                        "", 0L, 0L,
                        0L, "sum", 0,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ONE, 0L
                    }
                ).map(new ProCostCmpAnalCalFunction());
            // The orderBy below sorts by ordernum after product number, auxpty, version, keycolid
            // and cost object number, so each summary row with ordernum 0 comes before its detail
            // rows with ordernum 1.
            resultDs = DataSetXHelper.union(resultDs, resultSumDs);
        }

        // 按产品编码、辅助属性、版本、核算维度、成本对象、要素、费用项目、物料排序，且需要去除金额为0的行
        resultDs = resultDs.filter("convamt!=0 or cmpconvamt!=0")
            .orderBy(new String[]{
                "productnumber asc", "auxpty asc", "version asc", "keycolid asc", "costobjectnumber asc",
                "ordernum asc","elementnumber asc","subelement asc", "materialnumber asc"
            });

        // Rows whose convamt and cmpconvamt are both 0 are dropped just before the sort. That
        // filter runs after the summary rows were built, so it does not change their totals. The
        // output is registered under an id before commit so it can be read back afterwards.
        DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
        String RESULT_ID = resultSet.getId();
        resultDs.output(resultSet);

        try {
            // The job gets up to 60 minutes. Commit and running timeouts are rethrown unchanged to
            // the caller.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        // Reads the committed output by the id captured before the output call.
        return session.readDataSet(RESULT_ID);
    }

    /**
     * 成本账簿未配置核算维度时，按产品、辅助属性、版本匹配的结果数据处理
     */
    private DataSet resultDataDeal(DataSet dataSetInfo, DataSet dataSetCostType) {
        // Session setup matches the keycolid pipeline; here keycolid and subkeycolid are never
        // part of any key, so both columns disappear from the result.
        JobSession session = AlgoX.createSession("ProCostCmpAnal_rDD"); // 创建session

        // 初始化数据集
        DataSetX inputProCostDs = session.fromInput(new DataSetInput(dataSetInfo));
        DataSetX inputCostTypeDs = session.fromInput(new DataSetInput(dataSetCostType));

        DataSetX resultDs = null;
        // Adds the same zero columns as the keycolid pipeline, for the same reasons.
        if(!SHOW_MAT_DETAIL){
            // 当不显示子项物料明细时，手动增补数据列
            inputProCostDs = inputProCostDs.addFields(
                new Field[]{new Field("convqty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO}
            );
            inputCostTypeDs = inputCostTypeDs.addFields(
                new Field[]{new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO}
            );
        }

        // Uses the same two-step quantity handling as the keycolid pipeline, but without keycolid
        // and subkeycolid. Completed quantity is kept per bill here, then summed in proQtyDs per
        // product, auxiliary property, version and cost object.
        DataSetX proCostDs = inputProCostDs.groupBy(new String[]{
                "billno", "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname", "submaterial", "materialnumber",
                "matbaseunit", "matversion", "matauxpty", "convproqty"
            })
            .sum("convamt")
            .sum("convqty");
        // 产品实际完工数量
        DataSetX proQtyDs = proCostDs.distinct(new String[]{
                "billno", "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber",
                "convproqty"
            })
            .groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber"
            })
            .sum("convproqty");

        // Actual rows are summed per product, cost object, element and material, with the standard
        // columns set to zero.
        proCostDs = proCostDs.groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty"
            })
            .sum("convamt")
            .sum("convqty")
            .addFields(
                new Field[]{new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpconvamt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}
            );

        // 关联标准成本
        DataSetX costTypeDs = proQtyDs.join(inputCostTypeDs)
            .on("product", "product")
            .on("auxpty", "auxpty")
            .on("version", "version")
            .select(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber"
            },new String[]{
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty",
                "cmpcomuse", "cmpprice", "cmpconvamt"
            });
        // The inner join of proQtyDs to the standard rows on product, auxiliary property and
        // version drops standard rows for products that have no actual quantity. It also copies
        // each standard row once per matching proQtyDs row, so when cost objects are shown, every
        // cost object of a product gets the full standard. The grouping sums per key and adds zero
        // actual columns.
        DataSetX costTypeDsx = costTypeDs.groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty"
            })
            .sum("cmpcomuse")
            .sum("cmpprice")
            .sum("cmpconvamt")
            .addFields(
                new Field[]{new Field("convamt", DataType.BigDecimalType), new Field("convqty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO}
            );

        // 合并数据集
        resultDs = DataSetXHelper.union(proCostDs, costTypeDsx)
            .groupBy(new String[]{
                "amtprecision", "priceprecision", "product", "productnumber",
                "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber",
                "element", "elementnumber", "subelementid", "subelement", "subelementname",
                "submaterial", "materialnumber", "matversion", "matbaseunit", "matauxpty"
            })
            .sum("cmpcomuse")
            .sum("cmpprice")
            .sum("cmpconvamt")
            .sum("convamt")
            .sum("convqty")
            .addFields(
                // 补充排序、显示及差异计算字段
                new Field[]{
                    new Field("ordernum", DataType.IntegerType), new Field("convamtshow", DataType.BigDecimalType), new Field("cmpconvamtshow", DataType.BigDecimalType),
                    new Field("alldiffshow", DataType.BigDecimalType), new Field("matqtydiff", DataType.BigDecimalType), new Field("matamtdiff", DataType.BigDecimalType),
                    new Field("alldiff", DataType.BigDecimalType), new Field("alldiffrate", DateType.StringType), new Field("comuse", DataType.BigDecimalType),
                    new Field("price", DataType.BigDecimalType), new Field("cmpconvqty", DataType.BigDecimalType)
                },
                new Object[]{1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ONE}
            );
        // The inner join on product, auxiliary property, version and cost object attaches
        // completed quantity to each merged row.
        resultDs = resultDs.join(proQtyDs)
            .on("product", "product")
            .on("auxpty", "auxpty")
            .on("version", "version")
            .on("costobject", "costobject")
            .select(resultDs.getRowMeta().getFieldNames(), new String[]{"convproqty"});

        // As in the keycolid pipeline, detail rows get a per-product sum row only when subelements
        // or material detail are shown.
        Boolean isFlag = SHOW_SUBELEMENT || SHOW_MAT_DETAIL;
        String datatype = isFlag ? "detail" : "sum";
        resultDs = resultDs.addFields(
            new Field[]{new Field("datatype", DataType.StringType)},
            new Object[]{datatype}
        );
        resultDs = resultDs.map(new ProCostCmpAnalCalFunction());

        // datatype=detail 时，isFlag=true; datatype=sum时，isFlag=false
        if(isFlag){
            // The summary grouping has no keycolid, and the added field list has no subkeycolid
            // because rows in this pipeline carry neither.
            DataSetX resultSumDs = resultDs.groupBy(new String[]{
                    "amtprecision", "priceprecision", "product", "productnumber",
                    "auxpty", "version", "baseunit", "baseunithide", "precision", "costobject", "costobjectnumber", "convproqty"
                })
                .sum("convamt")
                .sum("cmpconvamt")
                .sum("matqtydiff")
                .sum("matamtdiff")
                .addFields(
                    new Field[]{
                        new Field("convqty", DataType.BigDecimalType),  new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType),
                        new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType), new Field("subelementid", DataType.LongType),
                        new Field("subelement", DataType.StringType), new Field("subelementname", DataType.StringType), new Field("submaterial", DataType.LongType),
                        new Field("materialnumber", DataType.StringType), new Field("matversion", DataType.LongType), new Field("matbaseunit", DataType.LongType),
                        new Field("matauxpty", DataType.LongType), new Field("datatype", DataType.StringType), new Field("ordernum", DataType.IntegerType),
                        new Field("convamtshow", DataType.BigDecimalType), new Field("cmpconvamtshow", DataType.BigDecimalType), new Field("alldiffshow", DataType.BigDecimalType),
                        new Field("alldiff", DataType.BigDecimalType), new Field("alldiffrate", DateType.StringType), new Field("comuse", DataType.BigDecimalType),
                        new Field("price", DataType.BigDecimalType), new Field("cmpconvqty", DataType.BigDecimalType)
                    },
                    new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        0L, "", 0L,
                        "", "", 0L,
                        "", 0L, 0L,
                        0L, "sum", 0,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ONE
                    }
                ).map(new ProCostCmpAnalCalFunction());
            // Within each product and cost object, summary rows sort ahead of detail rows because
            // their ordernum is 0 and the detail rows' ordernum is 1.
            resultDs = DataSetXHelper.union(resultDs, resultSumDs);
        }

        // 按产品编码、辅助属性、版本、成本对象、要素、费用项目、物料排序，且需要去除金额为0的行
        resultDs = resultDs.filter("convamt!=0 or cmpconvamt!=0")
            .orderBy(new String[]{
                "productnumber asc", "auxpty asc", "version asc", "costobjectnumber asc",
                "ordernum asc","elementnumber asc","subelement asc", "materialnumber asc"
            });

        // Follows the same output, 60-minute commit and read-back sequence as the keycolid
        // pipeline.
        DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
        String RESULT_ID = resultSet.getId();
        resultDs.output(resultSet);

        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(RESULT_ID);
    }

    /**
     * 查询卷算结果中的标准成本
     */
    private DataSet getQueryDataSetCostType(List<QFilter> queryFilter, boolean viewSubitem) {
        // The select list is built in pieces that each end in ", " except the last, so the
        // branches must append in this order: product columns, element columns, material columns.
        // The entry's stdprice becomes cmpconvamt.
        String selectFlelds = "id,material.id product, auxproperty auxpty, matvers version, keycolid, entryentity.stdprice cmpconvamt, ";
        // Without subelements, the element columns are constants, so all entries for one product
        // and material add up in one group.
        if(SHOW_SUBELEMENT){
            selectFlelds += "entryentity.element.id element, entryentity.element.number elementnumber, entryentity.subelement.id subelementid, "
                + "entryentity.subelement.number subelement, entryentity.subelement.name subelementname, ";
        }else{
            selectFlelds += "0L element, '' elementnumber, 0L subelementid, '' subelement, '' subelementname, ";
        }
        // Fixes the column order and replaces a null submaterial, materialnumber or matbaseunit
        // with 0L or ''. The actual-side query applies the same expressions, so missing materials
        // on both sides group under the same key.
        String queryFs = "id,product,auxpty,version,keycolid,cmpconvamt,element,elementnumber,subelementid,subelement,subelementname,case when submaterial is null then 0L else submaterial end submaterial,case when materialnumber is null then '' else materialnumber end materialnumber,case when matbaseunit is null then 0L else matbaseunit end matbaseunit,matversion,matauxpty,subkeycolid";
        // Only in this branch are cmpcomuse and cmpprice queried and added to the projection;
        // otherwise the pipelines add them as zeros.
        if(SHOW_MAT_DETAIL){
            // 显示子项物料明细
            selectFlelds += "entryentity.submaterial submaterial, entryentity.submaterial.number materialnumber, entryentity.submatvers matversion, "
                + "entryentity.submaterial.baseunit matbaseunit, entryentity.subauxproperty matauxpty, "
                + "entryentity.qty cmpcomuse, entryentity.price cmpprice";
            queryFs += ",cmpcomuse,cmpprice";
            // 是否显示项目WBS
            String showProjectWbs = CadBgParamUtils.getCadBgParamForString("showsubprojectwbs", "1");
            // The background parameter showsubprojectwbs, defaulting to "1", decides whether
            // subkeycolid comes from the entry or is 0L. The actual query and the price-table
            // query read the same parameter.
            if ("1".equals(showProjectWbs)) {
                selectFlelds += ",entryentity.subkeycolid subkeycolid";
            } else {
                selectFlelds += ",0L subkeycolid";
            }
        }else{
            // 不显示子项物料明细
            selectFlelds += "0L submaterial, '' materialnumber, 0L matversion, 0L matbaseunit, 0L matauxpty,0L subkeycolid";
        }

        // The allowed entry datatype values depend only on viewSubitem. These filters and
        // ismaindata = 1 are appended to the caller's list rather than to a copy.
        if (viewSubitem) {
            // 查看子费用项明细
            queryFilter.add(new QFilter("entryentity.datatype", "in", new String[] {"2", "3"}));
        } else {
            // 不查看子费用项明细
            queryFilter.add(new QFilter("entryentity.datatype", "in", new String[] {"2", "4"}));
        }
        // 主数据
        queryFilter.add(new QFilter("ismaindata", "=", 1));

        // The returned rows carry the header id, which the keycolid pipeline tests for null after
        // its left join to find products without a keycolid match.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getQueryDataSetCostType"), "cad_calcsimulationresult",
            selectFlelds, queryFilter.toArray(new QFilter[]{}), null);
        return dataSet.select(queryFs.split(","));
    }

    /**
     * 物料标准价目表，查询异常时返回null
     */
    private DataSet getQueryPurDataSetCostType(List<QFilter> queryFilter, boolean viewSubitem) {
        // Any exception while building or running the price-table query is caught below, so the
        // report still runs on simulation results alone.
        try {
            // Price-table rows use header fields: amount becomes cmpconvamt, and with material
            // detail the product is its own sub-material, with consumption 1.0 and the entry
            // price.
            String selectFlelds = "id,material.id product, auxpty, matversion version, keycolid, amount cmpconvamt, ";
            if (SHOW_SUBELEMENT) {
                selectFlelds += "entryentity.element.id element, entryentity.element.number elementnumber, "
                        + "entryentity.subelement.id subelementid, entryentity.subelement.number subelement, entryentity.subelement.name subelementname, ";
            } else {
                selectFlelds += "0L element, '' elementnumber, 0L subelementid, '' subelement, '' subelementname, ";
            }
            // Uses the same projection as the simulation query, so the union in getDataSetResult
            // lines up column by column.
            String queryFs = "id,product,auxpty,version,keycolid,cmpconvamt,element,elementnumber,subelementid,subelement,subelementname,case when submaterial is null then 0L else submaterial end submaterial,case when materialnumber is null then '' else materialnumber end materialnumber,case when matbaseunit is null then 0L else matbaseunit end matbaseunit,matversion,matauxpty,subkeycolid";
            if (SHOW_MAT_DETAIL) {
                // 显示子项物料明细
                selectFlelds += "material submaterial, material.number materialnumber, matversion matversion, material.baseunit matbaseunit, "
                        + "auxpty matauxpty, 1.0 cmpcomuse, entryentity.price cmpprice";
                queryFs += ",cmpcomuse,cmpprice";
                // 是否显示项目WBS
                String showProjectWbs = CadBgParamUtils.getCadBgParamForString("showsubprojectwbs", "1");
                if ("1".equals(showProjectWbs)) {
                    // With the parameter at "1", the price-table row's own keycolid also serves as
                    // its subkeycolid.
                    selectFlelds += ",keycolid subkeycolid";
                } else {
                    selectFlelds += ",0L subkeycolid";
                }
            } else {
                // 不显示子项物料明细
                selectFlelds += "0L submaterial, '' materialnumber, 0L matversion, 0L matbaseunit, 0L matauxpty,0L subkeycolid";
            }

            // Only filters on cost type, material, configured code, track number, project, lot and
            // keycolid.wbs are passed on. Any other filter in the list, including those the
            // simulation query appended, is not applied here.
            List<QFilter> filterList = new ArrayList<>();
            for (QFilter filter : queryFilter) {
                if ("costtype".equals(filter.getProperty())) {
                    // 成本类型
                    filterList.add(filter);
                } else if ("material".equals(filter.getProperty())) {
                    // 物料
                    filterList.add(filter);
                } else if ("configuredcode".equals(filter.getProperty())) {
                    // 配置号
                    filterList.add(filter);
                } else if ("tracknumber".equals(filter.getProperty())) {
                    // 跟踪号
                    filterList.add(filter);
                } else if ("project".equals(filter.getProperty())) {
                    // 项目
                    filterList.add(filter);
                } else if ("lot".equals(filter.getProperty())) {
                    // 批号
                    filterList.add(filter);
                } else if ("keycolid.wbs".equals(filter.getProperty())) {
                    // WBS
                    filterList.add(filter);
                }
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getQueryDataSetCostType"), "cad_calcpurprices", selectFlelds,
                filterList.toArray(new QFilter[]{}), null);
            return dataSet.select(queryFs.split(","));
        } catch (Exception e) {
            // The error is logged with its stack trace and null is returned; getDataSetResult
            // checks for null before the union.
            logger.error("查询卷算物料标准价目表异常。", e);
        }
        return null;
    }

    // 获取实际成本结果集：明细行关联完工结果行的完工数量
    private DataSet getProCostDataSetInfo(List<QFilter> queryFilter, boolean viewSubitem){
        // Each row is one aca_calcresult entry. The entry type separates detail rows, which carry
        // amounts, from finalResult rows, which carry the completed quantity. currcomamount
        // becomes convamt, and the related cost object's calckeycol becomes keycolid.
        String selectDetailFields = "billno,entryentity.type type,entryentity.relacostobject relacostobject,currency.amtprecision amtprecision, currency.priceprecision priceprecision, "
            + "entryentity.relacostobject.material product,entryentity.relacostobject.material.number productnumber,"
            + "entryentity.auxpty auxpty,entryentity.matversion version,entryentity.relacostobject.material.baseunit baseunit,"
            + "entryentity.relacostobject.material.baseunit baseunithide,entryentity.relacostobject.material.baseunit.precision precision,"
            + "entryentity.relacostobject.calckeycol keycolid,entryentity.currcomqty currcomqty,entryentity.currcomamount convamt,";
        // relacostobject is selected unconditionally for the join at the end, even when costobject
        // is the constant 0L.
        if(SHOW_COST_OBJECT){
            selectDetailFields += "entryentity.relacostobject costobject, entryentity.relacostobject.billno costobjectnumber, ";
        }else{
            selectDetailFields += "0L costobject, '' costobjectnumber, ";
        }
        if(SHOW_SUBELEMENT){
            selectDetailFields += "entryentity.element element, entryentity.element.number elementnumber, entryentity.subelement subelementid, "
                + "entryentity.subelement.number subelement, entryentity.subelement.name subelementname, ";
            // Second-level fields are selected only when subelements are shown, which is why the
            // replacement below checks both flags.
            if(viewSubitem){
                // 当选择"查看子费用项明细"时，查询二级费用项目
                selectDetailFields += "entryentity.subdetail.selement selement, entryentity.subdetail.selement.number selementnumber, "
                    + "entryentity.subdetail.ssubelement ssubelementid, entryentity.subdetail.ssubelement.number ssubelement, "
                    + "entryentity.subdetail.ssubelement.name ssubelementname, entryentity.subdetail.spdcomamt sconvamt, ";
            }
        }else{
            // With no subelement columns, viewSubitem has no effect on actual rows.
            selectDetailFields += "0L element, '' elementnumber, 0L subelementid, '' subelement, '' subelementname, ";
        }
        String queryFs = "billno,type,relacostobject,amtprecision,priceprecision,product,productnumber,auxpty,version,keycolid,baseunit,baseunithide,"
            + "precision,currcomqty,convamt,costobject,costobjectnumber,"
            + "element,elementnumber,subelementid,subelement,subelementname,case when submaterial is null then 0L else submaterial end submaterial,case when materialnumber is null then '' else materialnumber end materialnumber,case when matbaseunit is null then 0L else matbaseunit end matbaseunit,matversion,matauxpty,"
            + "subkeycolid";
        // convqty is read from currcomqty, the same entry field as currcomqty. A detail row's own
        // quantity and the finalResult row's completed quantity therefore come from one column,
        // read from different row types.
        if(SHOW_MAT_DETAIL){
            // 显示子项物料明细
            selectDetailFields += "entryentity.submaterial submaterial, entryentity.submaterial.number materialnumber, "
                + "entryentity.submaterial.baseunit matbaseunit, entryentity.submatversion matversion, "
                + "entryentity.subauxpty matauxpty, entryentity.currcomqty convqty";
            queryFs += ",convqty";
            // 是否显示项目WBS
            String showProjectWbs = CadBgParamUtils.getCadBgParamForString("showsubprojectwbs", "1");
            // subkeycolid comes from the entry's calckeycol when showsubprojectwbs is "1", and is
            // 0L otherwise.
            if("1".equals(showProjectWbs)){
                selectDetailFields += ",entryentity.calckeycol subkeycolid";
            }else{
                selectDetailFields += ",0L subkeycolid";
            }
        }else{
            // 不显示子项物料明细
            selectDetailFields += "0L submaterial, '' materialnumber, 0L matbaseunit, 0L matversion, 0L matauxpty, 0L subkeycolid";
        }

        DataSet dataSet= QueryServiceHelper.queryDataSet(
            getAlgoKey("getProCostDataSetInfo"),
            "aca_calcresult",
            selectDetailFields,
            queryFilter.toArray(new QFilter[]{}),
            null
        );
        if(viewSubitem && SHOW_SUBELEMENT){
            // 当选择了”查看子费用项明细“时，使用二级项数据替换原来一级费用项明细数据
            List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
            // The first-level and second-level columns and both amounts are removed, then added
            // back as case expressions under the first-level names, so the rest of the code sees
            // the usual columns.
            fieldNames.removeAll(
                Arrays.asList(new String[]{
                    "element", "elementnumber","subelementid","subelement","subelementname",
                    "selement", "selementnumber","ssubelementid","ssubelement","ssubelementname",
                    "convamt", "sconvamt"}
                )
            );
            // 当二级费用项有数据时使用二级费用项，否则用一级费用项
            fieldNames.add("case when ssubelementid>0 then selement else element end element");
            // A row whose ssubelementid is above 0 takes every second-level value, including
            // sconvamt as its amount. Any other row keeps its first-level element and convamt; for
            // example, a row with ssubelementid 0 and convamt 100 stays at 100.
            fieldNames.add("case when ssubelementid>0 then selementnumber else elementnumber end elementnumber");
            fieldNames.add("case when ssubelementid>0 then ssubelementid else subelementid end subelementid");
            fieldNames.add("case when ssubelementid>0 then ssubelement else subelement end subelement");
            fieldNames.add("case when ssubelementid>0 then ssubelementname else subelementname end subelementname");
            fieldNames.add("case when ssubelementid>0 then sconvamt else convamt end convamt");
            // The columns added back at the end are returned to their usual positions by the
            // select over queryFs below.
            dataSet = dataSet.select(fieldNames.toArray(new String[]{}));
        }

        // Fixes the column order and maps null material columns to 0L or '', as on the standard
        // side.
        dataSet = dataSet.select(queryFs.split(","));
        DataSet detailDataSet = dataSet.filter("type = 'detail'");
        // finalResult rows are cut down to their join keys and completed quantity, renamed
        // convproqty.
        DataSet finalDataSet = dataSet.filter("type = 'finalResult'").select(new String[]{"billno","relacostobject","product","currcomqty convproqty"});
        // Inner join on bill number and related cost object: each detail row gets its bill's
        // completed quantity for that cost object, and detail rows without a matching finalResult
        // row drop out. finish() turns the join into a DataSet.
        DataSet result = detailDataSet.join(finalDataSet)
            .on("billno", "billno")
            .on("relacostobject", "relacostobject")
            .select(detailDataSet.getRowMeta().getFieldNames(), new String[]{"convproqty"})
            .finish();
        // type and relacostobject stay in the result; the pipelines' groupBy lists leave them out.
        return result;
    }

}
