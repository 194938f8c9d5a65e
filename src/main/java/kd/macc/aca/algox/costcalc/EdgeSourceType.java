/*
 * Kinds of edge source: material allocation, assembly or disassembly cost groups.
 */
package kd.macc.aca.algox.costcalc;

public enum EdgeSourceType {
	
    /** 物料分配 */
    MATERIAL_ALLOC,
    
    /** 组装成本组 */
    ASSEMBLY_GROUP,
    
    /** 拆卸成本组 */
    DISASSEMBLY_GROUP
}
