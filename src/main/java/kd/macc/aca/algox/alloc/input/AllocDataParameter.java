package kd.macc.aca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Carries the lookup maps and switches for one allocation run. Defaults: allocor 1, allocStatus
 * "1", rework self-allocation on, empty-dimension filtering on, zero-quantity filtering on, and
 * carry-over of responsibility center expenses off. Getters return the stored collection itself,
 * and setters keep the reference passed in without copying. Changes made through either one are
 * therefore seen by everyone holding this object.
 */
public class AllocDataParameter implements Serializable {
    /**
     * Changing this value stops instances serialized with the current value from being read back.
     * Every value placed in the maps must also be serializable when the object is serialized.
     */
    private static final long serialVersionUID = 7415985582689550562L;
    // 采集集合 <动因值体id,<成本中心，<动因值说明表体id>>>
    private Map<Long,Map<Long,Set<String>>> collDataMap = null;
    // 成本中心面的成本要素范围的<成产成本要素id，<成本要素id>>
    private Map<Long,Set<String>> collSocpeMap = null;
    // 采集分配标准值
    private Map<String,Map<String,BigDecimal>> allocStdValueColls = null;
    // 物料成本预设置源数据(上上期按物料汇总后数据) <校验成本中心，<采集核算对象，[数量，上期成本，上上期成本]>>
    private Map<String, Map<String, List<BigDecimal>>> matCostDataMap = null;

    // 分配标准值集合 <成本中心id，<生产订单|生产指令id，分配标准值>>
    private Map<Long,Map<Long,BigDecimal>> allocStdValueMap = new HashMap<>(16);
    // 生产要素集合 <成本中心id，<采集核算对象|采集明细id,动因要素id>>
    private Map<Long,Map<String,Long>> allocElementMap = new HashMap<>(16);
    // 成本动因集合 <采集核算对象id，动因要素id>
    private Map<Long,Long> costDriverMap = new HashMap<>(16);
    // 采集成本中心 <动因值体id,成本中心>
    private Map<Long,Long> costCenterMap = new HashMap<>(16);
    // 上游分配不需要分配或无分配标准,下游不分配的成品id
    private List<Long> emptyProductList = new ArrayList<>(10);
    // 分配对象Map <产品id,生产订单>
    private Map<Long,DynamicObject> allocCostObjectMap = new HashMap<>(16);
    // 配比关系集合
    private Map<Long,Map<Long,Long[]>> matIdToPairMap = new HashMap<>(16);
    // 产品群组物料集合
    private Map<Long,Set<String>> productGroupMatSet = new HashMap<>(16);
    // 正在处理分配的核算维度（自由维度用）
    private String processingAllocEntity = null;
    // 分配人
    private Long allocor = 1L;
    // 分配状态
    private String allocStatus = "1";
    // 返工分配时，是否对自身进行重分配
    private boolean isReworkAllocSelf = true;
    // 需要分配的核算维度
    private Set<String> allocDims = null;// 所有需要分配的核算维度字段
    // 是否过滤本期为空的核算维度
    private boolean filterEmptyDim = true;
    // 是否过滤数量为0的成本对象
    private boolean filterQtyZero =true;
    // 所有分配时，本期是否结转责任中心费用
    private boolean profitCenterCostAccount;
    // 工序分配，成本动因Map <生产订单，工序分配标准>
    private Map<Long,Long> processCostDriverMap = null;

    /**
     * Returns null until setProcessCostDriverMap is called, so callers must check for null before
     * reading.
     */
    public Map<Long, Long> getProcessCostDriverMap() {
        return processCostDriverMap;
    }

    public void setProcessCostDriverMap(Map<Long, Long> processCostDriverMap) {
        this.processCostDriverMap = processCostDriverMap;
    }

    /**
     * Has no setter. Page parameters are added through the map returned by getPageParamMap, which
     * starts empty and is never null.
     */
    private Map<String,Object> pageParamMap = new HashMap<>(16);

    /**
     * Starts as an empty map and stays non-null unless a null is passed to the setter.
     */
    public Map<Long, DynamicObject> getAllocCostObjectMap() {
        return allocCostObjectMap;
    }

    public void setAllocCostObjectMap(Map<Long, DynamicObject> allocCostObjectMap) {
        this.allocCostObjectMap = allocCostObjectMap;
    }

    /**
     * Starts as an empty list and stays non-null unless a null is passed to the setter.
     */
    public List<Long> getEmptyProductList() {
        return emptyProductList;
    }

    public void setEmptyProductList(List<Long> emptyProductList) {
        this.emptyProductList = emptyProductList;
    }
    /**
     * Getter method for "Map<Long, Map<Long, BigDecimal>> allocStdValueMap".
     *
     * @return the allocStdValueMap
     */
    public Map<Long, Map<Long, BigDecimal>> getAllocStdValueMap() {
        return allocStdValueMap;
    }

    /**
     * Setter method for property<code>allocStdValueMap</code>.
     * @param allocStdValueMap <成本中心id，<生产订单|生产指令id，分配标准值>>
     */
    public void setAllocStdValueMap(Map<Long, Map<Long, BigDecimal>> allocStdValueMap) {
        this.allocStdValueMap = allocStdValueMap;
    }

    /**
     * Getter method for "Map<Long, Map<String, Long>> allocElementMap".
     *
     * @return the allocElementMap
     */
    public Map<Long, Map<String, Long>> getAllocElementMap() {
        return allocElementMap;
    }

    /**
     * Setter method for property<code>allocElementMap</code>.
     * @param allocElementMap <成本中心id，<采集核算对象|采集明细id,动因要素id>>
     */
    public void setAllocElementMap(Map<Long, Map<String, Long>> allocElementMap) {
        this.allocElementMap = allocElementMap;
    }

    /**
     * Getter method for "Map<Long, Long> costDriverMap".
     *
     * @return the costDriverMap
     */
    public Map<Long, Long> getCostDriverMap() {
        return costDriverMap;
    }

    /**
     * Setter method for property<code>costDriverMap</code>.
     * @param costDriverMap <采集核算对象id，动因要素id>
     */
    public void setCostDriverMap(Map<Long, Long> costDriverMap) {
        this.costDriverMap = costDriverMap;
    }

    /**
     * Returns null until setCollDataMap is called.
     */
    public Map<Long, Map<Long, Set<String>>> getCollDataMap() {
        return collDataMap;
    }

    public void setCollDataMap(Map<Long, Map<Long, Set<String>>> collDataMap) {
        this.collDataMap = collDataMap;
    }

    /**
     * Returns null until setCollSocpeMap is called.
     */
    public Map<Long, Set<String>> getCollSocpeMap() {
        return collSocpeMap;
    }

    public void setCollSocpeMap(Map<Long, Set<String>> collSocpeMap) {
        this.collSocpeMap = collSocpeMap;
    }

    /**
     * Returns null until setAllocStdValueColls is called.
     */
    public Map<String, Map<String, BigDecimal>> getAllocStdValueColls() {
        return allocStdValueColls;
    }

    public void setAllocStdValueColls(Map<String, Map<String, BigDecimal>> allocStdValueColls) {
        this.allocStdValueColls = allocStdValueColls;
    }

    /**
     * Getter method for "String processingAllocEntity".
     *
     * @return the processingAllocEntity
     */
    public String getProcessingAllocEntity() {
        return processingAllocEntity;
    }

    /**
     * Setter method for property<code>processingAllocEntity</code>.
     * @param processingAllocEntity processingAllocEntity
     */
    public void setProcessingAllocEntity(String processingAllocEntity) {
        this.processingAllocEntity = processingAllocEntity;
    }

    /**
     * Getter method for "Long allocor".
     *
     * @return the allocor
     */
    public Long getAllocor() {
        return allocor;
    }

    /**
     * Setter method for property<code>allocor</code>.
     * @param allocor allocor
     */
    public void setAllocor(Long allocor) {
        this.allocor = allocor;
    }

    /**
     * Getter method for "Map<String, Map<String, List<BigDecimal>>> matCostDataMap".
     *
     * @return the matCostDataMap
     */
    public Map<String, Map<String, List<BigDecimal>>> getMatCostDataMap() {
        // Returns null until setMatCostDataMap is called. Each list is read by position, so its
        // order must stay as described on the field.
        return matCostDataMap;
    }

    /**
     * Setter method for property<code>matCostDataMap</code>.
     * @param matCostDataMap <校验成本中心number，<采集核算对象number，[数量，上期成本，上上期成本]>>
     */
    public void setMatCostDataMap(Map<String, Map<String, List<BigDecimal>>> matCostDataMap) {
        this.matCostDataMap = matCostDataMap;
    }

    /**
     * Getter method for "String allocStatus".
     *
     * @return the allocStatus
     */
    public String getAllocStatus() {
        return allocStatus;
    }

    /**
     * Setter method for property<code>allocStatus</code>.
     * @param allocStatus allocStatus
     */
    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    /**
     * Getter method for "Map<Long, Long> costCenterMap".
     *
     * @return the costCenterMap
     */
    public Map<Long, Long> getCostCenterMap() {
        return costCenterMap;
    }

    /**
     * Setter method for property<code>costCenterMap</code>.
     * @param costCenterMap <动因值体id,成本中心>
     */
    public void setCostCenterMap(Map<Long, Long> costCenterMap) {
        this.costCenterMap = costCenterMap;
    }

    /**
     * Getter method for "Map<Long, Map<Long, Long[]>> matIdToPairMap".
     *
     * @return the matIdToPairMap
     */
    public Map<Long, Map<Long, Long[]>> getMatIdToPairMap() {
        // The Long[] arrays are returned as stored, so writing into them changes this parameter's
        // data.
        return matIdToPairMap;
    }

    /**
     * Setter method for property<code>matIdToPairMap</code>.
     * @param matIdToPairMap <成本中心,<产品物料id,配比关系>>
     */
    public void setMatIdToPairMap(Map<Long, Map<Long, Long[]>> matIdToPairMap) {
        this.matIdToPairMap = matIdToPairMap;
    }

    /**
     * Getter method for "Map<Long, Set<String>> productGroupMatSet".
     *
     * @return the productGroupMatSet
     */
    public Map<Long, Set<String>> getProductGroupMatSet() {
        return productGroupMatSet;
    }

    /**
     * Setter method for property<code>productGroupMatSet</code>.
     * @param productGroupMatSet <产品群组，物料集合>
     */
    public void setProductGroupMatSet(Map<Long, Set<String>> productGroupMatSet) {
        this.productGroupMatSet = productGroupMatSet;
    }

    /**
     * Getter method for "boolean isReworkAllocSelf".
     *
     * @return the isReworkAllocSelf
     */
    public boolean isReworkAllocSelf() {
        return isReworkAllocSelf;
    }

    /**
     * Setter method for property<code>isReworkAllocSelf</code>.
     * @param isReworkAllocSelf isReworkAllocSelf
     */
    public void setReworkAllocSelf(boolean isReworkAllocSelf) {
        this.isReworkAllocSelf = isReworkAllocSelf;
    }

    /**
     * Getter method for "Set<String> allocDims".
     *
     * @return the allocDims
     */
    public Set<String> getAllocDims() {
        // Returns null until setAllocDims is called, which is different from an empty set of
        // dimensions.
        return allocDims;
    }

    /**
     * Setter method for property<code>allocDims</code>.
     * @param allocDims allocDims
     */
    public void setAllocDims(Set<String> allocDims) {
        this.allocDims = allocDims;
    }

    /**
     * Getter method for "Map<String, Object> pageParamMap".
     *
     * @return the pageParamMap
     */
    public Map<String, Object> getPageParamMap() {
        return pageParamMap;
    }

    /**
     * 是否过滤无值核算维度
     * @return filterEmptyDim
     */
    public boolean isFilterEmptyDim() {
        // Defaults to true. Set it to false to keep the dimensions that have no value in the
        // current period.
        return filterEmptyDim;
    }

    /**
     * 是否过滤无值核算维度
     * @param filterEmptyDim filterEmptyDim
     */
    public void setFilterEmptyDim(boolean filterEmptyDim) {
        this.filterEmptyDim = filterEmptyDim;
    }

    /**
     * Getter method for "boolean profitCenterCostAccount".
     *
     * @return the profitCenterCostAccount
     */
    public boolean isProfitCenterCostAccount() {
        // Defaults to false because the field has no initializer.
        return profitCenterCostAccount;
    }

    /**
     * Setter method for property<code>profitCenterCostAccount</code>.
     * @param profitCenterCostAccount profitCenterCostAccount
     */
    public void setProfitCenterCostAccount(boolean profitCenterCostAccount) {
        this.profitCenterCostAccount = profitCenterCostAccount;
    }

    /**
     * Getter method for "boolean filterQtyZero".
     *
     * @return the filterQtyZero
     */
    public boolean isFilterQtyZero() {
        // Defaults to true. Set it to false to keep cost objects whose quantity is zero.
        return filterQtyZero;
    }

    /**
     * Setter method for property<code>filterQtyZero</code>.
     * @param filterQtyZero filterQtyZero
     */
    public void setFilterQtyZero(boolean filterQtyZero) {
        this.filterQtyZero = filterQtyZero;
    }
}
