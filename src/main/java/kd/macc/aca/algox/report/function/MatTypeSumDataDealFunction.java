/*
 * Maps each row's material group to the deepest ancestor listed in matTypeMap. It tries longnumber
 * prefixes from the full number down to the first segment. Rows with no longnumber, an empty map
 * or no matching prefix pass through unchanged.
 */
package kd.macc.aca.algox.report.function;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 产品汇总成本：把每行的物料分组换成它在所选层级上的上级分组（按长编码前缀匹配），
 * 以便按该层级的品种类别汇总。行结构不变。
 */
public class MatTypeSumDataDealFunction extends MapFunction {

    private static final long serialVersionUID = -2755412239612218367L;

    /** longnumber of the groups at the requested level (or shallower leaves) → "number / id" */
    private final Map<String, String> matTypeMap;
    private final String longNumberDLM;

    public MatTypeSumDataDealFunction(Map<String, String> matTypeMap, String longNumberDLM) {
        this.matTypeMap = matTypeMap;
        this.longNumberDLM = longNumberDLM;
    }

    @Override
    public RowX map(RowX row) {
        int lnIndex = sourceRowMeta.getFieldIndex("longnumber");
        String longNumber = row.getString(lnIndex);
        if (longNumber == null || matTypeMap == null || matTypeMap.isEmpty()) {
            return row;
        }
        // deepest ancestor (or the group itself) that is in the map
        String[] parts = longNumber.split(Pattern.quote(longNumberDLM));
        // For "01.02.03" with delimiter ".", the keys tried are "01.02.03", then "01.02", then
        // "01". The first hit wins.
        for (int len = parts.length; len > 0; len--) {
            StringBuilder prefix = new StringBuilder(parts[0]);
            for (int i = 1; i < len; i++) {
                prefix.append(longNumberDLM).append(parts[i]);
            }
            String value = matTypeMap.get(prefix.toString());
            if (value != null) {
                // The value is split at its last " / ". The text before it becomes the group
                // number and the text after it the group id, so a number that itself contains " /
                // " still parses.
                int sep = value.lastIndexOf(" / ");
                row.set(sourceRowMeta.getFieldIndex("materialgroup"), Long.valueOf(value.substring(sep + 3).trim()));
                row.set(sourceRowMeta.getFieldIndex("materialgroupnumber"), value.substring(0, sep));
                // longnumber is set to the matched prefix so that it agrees with the row's new
                // group.
                row.set(lnIndex, prefix.toString());
                break;
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
