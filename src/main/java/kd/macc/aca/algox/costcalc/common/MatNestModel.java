/*
 * Holds one parent-to-child consumption edge, as ids and as numbers, together with the paths along
 * which it was reached and the ids of the bills that create it. getMaterialKey identifies the
 * edge, and toString prints the same key, so log output and map keys look alike.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One edge of the nested-material graph: the parent material consumes the material. Bills behind
 * the edge collect in billNos. Used for cycle search and cycle breaking (ActNestMatAutoReworkAction).
 */
public class MatNestModel {

    /** 被耗用的物料（子） */
    private Long materialId;
    private String materinalNum;
    /** 耗用的物料（父） */
    private Long parentId;
    private String parentNum;
    /** 路径，如 "-a-b-c-" */
    private String path;
    /** 编码路径，如 "A---B---C" */
    private String numberPath;
    /** 该边对应的单据id */
    private final Set<Long> billNos = new LinkedHashSet<>();

    /**
     * The edge key "parentId@materialId", the same as the key of the edge map.
     */
    public String getMaterialKey() {
        // %s prints each Long through toString: parent 10 and material 20 give "10@20", and a null
        // id appears as "null".
        return String.format("%s@%s", parentId, materialId);
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterinalNum() {
        return materinalNum;
    }

    public void setMaterinalNum(String materinalNum) {
        this.materinalNum = materinalNum;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNumberPath() {
        return numberPath;
    }

    public void setNumberPath(String numberPath) {
        this.numberPath = numberPath;
    }

    /** The live set of bill ids behind this edge. */
    public Set<Long> getBillNos() {
        return billNos;
    }

    @Override
    public String toString() {
        return getMaterialKey();
    }
}
