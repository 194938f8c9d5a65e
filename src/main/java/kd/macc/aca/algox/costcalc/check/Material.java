/*
 * Node of the nested material-issue walk, built as a value type for hash-based sets and maps.
 * Because equals and hashCode ignore path, two nodes for the same parent, child and cost center
 * collapse into one set element, even when they were reached along different chains.
 */
package kd.macc.aca.algox.costcalc.check;

/**
 * 嵌套领料检查的领料关系节点：父物料（领用方）领用子物料，path 记录遍历到该节点的物料链
 * （形如 "@父@子@"）。相等性只看领料关系本身（父、子、成本中心），不看 path。
 */
public class Material {

    /** consuming material */
    private long parentId;
    /** consumed material */
    private long materialId;
    private long costCenterId;
    /** material chain of the current walk, e.g. "@1@2@3@" */
    private String path;

    public long getParentId() {
        return parentId;
    }

    /**
     * A null id is stored as 0, so a missing parent and parent 0 compare equal.
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId == null ? 0L : parentId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId == null ? 0L : materialId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Material)) {
            return false;
        }
        Material other = (Material) o;
        return parentId == other.parentId && materialId == other.materialId && costCenterId == other.costCenterId;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int the way Long.hashCode does and weights the three fields by
        // 31 squared, 31 and 1. It uses exactly the fields that equals compares, so equal nodes
        // always hash alike.
        return (int) (parentId ^ (parentId >>> 32)) * 31 * 31 + (int) (materialId ^ (materialId >>> 32)) * 31
            + (int) (costCenterId ^ (costCenterId >>> 32));
    }
}
