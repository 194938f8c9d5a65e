/*
 * Serializable holder for one material placed in a low-level-code layer. It carries the material
 * id, number and level, plus auxiliary property, version and cost object as further keys.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;

/**
 * One material of a low-level-code layer (ActCostCalcContext.getMatLvlList()). Objects are moved
 * between layers and their level changes while they sit in hash sets, so equality is identity.
 */
public class ActCalcMaterial implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long materialId;
    private String materialNumber;
    /** 低阶码层级（从0开始） */
    private int level;
    /**
     * Auxiliary property, version and cost object start at 0 rather than null, so readers can
     * unbox them unless a setter was passed null. materialId and materialNumber start as null.
     */
    private Long materialAuxPropId = 0L;
    private Long materialVer = 0L;
    /** 成本核算对象（合成的层级成员为0） */
    private Long costObjectId = 0L;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Only the field changes. Because hashing is by identity, the object stays findable in any
        // hash set while its level changes.
        this.level = level;
    }

    public Long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(Long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public Long getMaterialVer() {
        return materialVer;
    }

    public void setMaterialVer(Long materialVer) {
        this.materialVer = materialVer;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    @Override
    public String toString() {
        // Omits auxiliary property and version, so two objects that print the same can still
        // differ in those keys.
        return "ActCalcMaterial{materialId=" + materialId + ", number=" + materialNumber + ", level=" + level
                + ", costObjectId=" + costObjectId + "}";
    }
}
