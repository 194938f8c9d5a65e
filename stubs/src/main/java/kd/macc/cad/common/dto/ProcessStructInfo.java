// Stand-in for the sibling module's kd.macc.cad.common.dto.ProcessStructInfo: one process (operation) of a cost
// object's process structure, with the quantities of the period.
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessStructInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long costobjectId;
    private Long costcenterId;
    private Long processentryid;
    private Long workstationId;
    private Long oproperationId;
    private String oprdescription;
    private String processseq;
    private String oprno;
    private boolean carryNextForword;
    private Collection<Long> relaProcessIds;
    private List<Long> scrapList;
    /** cost object -> quantities of this process: [0] in-process output, [1] stock (finished) output. */
    private Map<Long, BigDecimal[]> costobjectQty = new HashMap<>();
    private BigDecimal startqty = BigDecimal.ZERO;
    private BigDecimal startAdjQty = BigDecimal.ZERO;
    private BigDecimal currQty = BigDecimal.ZERO;
    private BigDecimal sumqty = BigDecimal.ZERO;
    private BigDecimal qualifyqty = BigDecimal.ZERO;
    private BigDecimal factQty = BigDecimal.ZERO;
    private BigDecimal endqty = BigDecimal.ZERO;
    private BigDecimal endAdjQty = BigDecimal.ZERO;

    public Long getCostobjectId() { return costobjectId; }
    public void setCostobjectId(Long v) { costobjectId = v; }
    public Long getCostcenterId() { return costcenterId; }
    public void setCostcenterId(Long v) { costcenterId = v; }
    public Long getProcessentryid() { return processentryid; }
    public void setProcessentryid(Long v) { processentryid = v; }
    public Long getWorkstationId() { return workstationId; }
    public Long getOproperationId() { return oproperationId; }
    public String getOprdescription() { return oprdescription; }
    public String getProcessseq() { return processseq; }
    public void setProcessseq(String v) { processseq = v; }
    public String getOprno() { return oprno; }
    public void setOprno(String v) { oprno = v; }
    public boolean isCarryNextForword() { return carryNextForword; }
    public Collection<Long> getRelaProcessIds() { return relaProcessIds; }
    public List<Long> getScrapList() { return scrapList; }
    public void setScrapList(List<Long> v) { scrapList = v; }
    public Map<Long, BigDecimal[]> getCostobjectQty() { return costobjectQty; }
    public BigDecimal getStartqty() { return startqty; }
    public BigDecimal getStartAdjQty() { return startAdjQty; }
    public BigDecimal getCurrQty() { return currQty; }
    public void setCurrQty(BigDecimal v) { currQty = v; }
    public BigDecimal getSumqty() { return sumqty; }
    public void setSumqty(BigDecimal v) { sumqty = v; }
    public BigDecimal getQualifyqty() { return qualifyqty; }
    public void setQualifyqty(BigDecimal v) { qualifyqty = v; }
    public BigDecimal getFactQty() { return factQty; }
    public void setFactQty(BigDecimal v) { factQty = v; }
    public BigDecimal getEndqty() { return endqty; }
    public void setEndqty(BigDecimal v) { endqty = v; }
    public BigDecimal getEndAdjQty() { return endAdjQty; }

    /** Same cost object, cost center and process entry. Used as a map key, so hashCode follows. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProcessStructInfo)) {
            return false;
        }
        ProcessStructInfo other = (ProcessStructInfo) o;
        return java.util.Objects.equals(costobjectId, other.costobjectId)
                && java.util.Objects.equals(costcenterId, other.costcenterId)
                && java.util.Objects.equals(processentryid, other.processentryid);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(costobjectId, costcenterId, processentryid);
    }
}
