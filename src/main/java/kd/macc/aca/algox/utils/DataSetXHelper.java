/*
 * Static helpers that stack one DataSetX under another and append constant-valued columns. The
 * union methods reorder the second data set's columns to the first's field order before calling
 * union. unionIfRowDiff first adds to the second set each field of the first that it lacks, filled
 * with a default chosen by data type. The add methods fill parallel arrays of Field definitions
 * and default values, then make a single addFields call.
 */
package kd.macc.aca.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;

public class DataSetXHelper {
	
	/*
	 合并两个si相同的表
	 */
    public static DataSetX union(DataSetX dataSet1,DataSetX dataSet2){
    		// Selecting by the first set's field names puts the columns in the same order; the
    		// second set must contain every one of those names.
    		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1 = dataSet1.union(dataSet2);
        return dataSet1;
    }
    
    public static DataSetX unionIfRowDiff(DataSetX dataSet1,DataSetX dataSet2){
    	return unionIfRowDiff(dataSet1,dataSet2,null);
    }
    public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX dataSet1,DataSetX dataSet2){
    		return unionIfRowDiff(dataSet1,dataSet2,"");
    }
    public static DataSetX unionIfRowDiff(DataSetX dataSet1,DataSetX dataSet2,String defaultString){
    		// Fields of dataSet1 left after removeAll against dataSet2's fields are the ones added
    		// to dataSet2 with defaults. Fields present only in dataSet2 are later dropped by the
    		// select.
    		List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
    		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
    		srcFileds.removeAll(destFields);
    		// Entries stay null for types not matched below, so a missing column of such a type is
    		// filled with null.
    		Object[] values = new Object[srcFileds.size()];
    		for(int i = 0;i < srcFileds.size();i++) {
    			DataType dt = srcFileds.get(i).getDataType();
    			if(dt.equals(DataType.BigDecimalType)) {
    				values[i] = BigDecimal.ZERO;
    			}else if(dt.equals(DataType.BooleanType)) {
    				values[i] = false;
    			} else if(dt.equals(DataType.DoubleType)) {
    				values[i] = 0.0;
    			}else if(dt.equals(DataType.IntegerType)) {
    				values[i] = 0;
    			}else if(dt.equals(DataType.LongType)) {
    				values[i] = 0L;
    			}else if(dt.equals(DataType.StringType)) {
    				// A null defaultString gives a single space, while
    				// unionIfRowDiffStrDefaultEmpty passes "" instead.
    				if(defaultString!=null) {
    					values[i] = defaultString;
    				}else {
    					values[i] = " ";
    				}
    			}else if(dt.equals(DataType.TimestampType)) {
    				// Every row gets the same timestamp, the time this method runs.
    				values[i] = new Date();
    			}
    		}
    		// addFields is called only when at least one field is missing.
    		if(srcFileds.size() > 0) {
    			dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[0]), values);
    		}
    		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
    		dataSet1 = dataSet1.union(dataSet2);
    		return dataSet1;
    }
    
    public static DataSetX addBigDecimalFields(DataSetX srcDataSetX,String[] fields){
    		// A null or empty name array returns the input unchanged; otherwise each named column
    		// is added with value zero.
    		if(fields == null || fields.length == 0)
    			return srcDataSetX;
    		int length = fields.length;
        Field[] dsfields = new Field[length];
        Object[] defaultValues = new Object[length];
        for(int i=0;i<fields.length;i++){
            dsfields[i]=new Field(fields[i],DataType.BigDecimalType);
            defaultValues[i]= BigDecimal.ZERO;
        }
        return srcDataSetX.addFields(dsfields,defaultValues);
    }

    public static DataSetX addBigDecimalAndDefFields(DataSetX srcDataSetX,String[] fields,Object[] defFields){
        if(fields == null || fields.length == 0)
            return srcDataSetX;
        // A null or mismatched default array returns the input unchanged without error, unlike the
        // exception in addFields.
        if(defFields == null || defFields.length != fields.length)
            return srcDataSetX;

        int length = fields.length;
        Field[] dsfields = new Field[length];
        Object[] defaultValues = new Object[length];
        for(int i=0;i<fields.length;i++){
            dsfields[i]=new Field(fields[i],DataType.BigDecimalType);
            defaultValues[i]= defFields[i];
        }
        return srcDataSetX.addFields(dsfields,defaultValues);
    }

    public static DataSetX addFields(DataSetX srcDataSetX, String[] bgFields, String[] longFields, String[] strFields,String[] strDefVals){
    		// The total sets the array sizes. For example, two decimal, one long and three string
    		// names give six slots, and the string columns fill slots 3 to 5.
    		int length = (bgFields != null ?bgFields.length : 0)+(longFields != null ? longFields.length : 0)+(strFields != null ?strFields.length : 0);
    		if(length == 0)
    			return srcDataSetX;
        // Default values are required only when string fields are given, one value per name.
        if(strFields != null && (strDefVals == null || strFields.length != strDefVals.length))
        	throw new RuntimeException("strFields and defVals size not equals");
        Field[] dsfields = new Field[length];
        Object[] defaultValues = new Object[length];
        int index = 0;
        if(bgFields != null) {
	        for(int i=0;i<bgFields.length;i++){
	            dsfields[i]=new Field(bgFields[i],DataType.BigDecimalType);
	            defaultValues[i]= BigDecimal.ZERO;
	        }
	        // Advancing index makes the long and string blocks start after the decimal block.
	        index+=bgFields.length;
        }
        if(longFields != null) {
        	for(int i=0;i<longFields.length;i++){
	            dsfields[index+i]=new Field(longFields[i],DataType.LongType);
	            defaultValues[index+i]= 0L;
	        }
        	index += longFields.length;
        }
        if(strFields != null) {
        	for(int i=0;i<strFields.length;i++){
	            dsfields[index+i]=new Field(strFields[i],DataType.StringType);
	            // The default for each string column is taken from strDefVals at the same position
	            // as its name.
	            defaultValues[i+index]= strDefVals[i];
	        }
        }
        return srcDataSetX.addFields(dsfields,defaultValues);
    }

}
