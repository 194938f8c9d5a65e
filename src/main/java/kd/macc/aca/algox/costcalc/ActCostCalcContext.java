/*
 * Carries the state shared across one cost calculation run: input arguments for period-end or
 * real-time calculation, the material levels in calculation order, option flags, cached query
 * results and the data used when levels are solved iteratively. Components read and replace this
 * state through getters and setters. The collections are handed out by reference, so callers fill
 * them in place. The task configuration, the check-warning map and the material sub-element id set
 * are created lazily on first access and then reused for the life of the context.
 */
package kd.macc.aca.algox.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;

/**
 * 核算上下文
 */
public class ActCostCalcContext {

    /**
     * 默认金额精度
     */
    public final static int DEFAULT_AMT_PRECISION = 23;
    /**
     * 默认金额小数位数
     */
    public final static int DEFAULT_AMT_SCALE = 10;


    /**
     * 算法输入参数
     */
    private ActCostCalcArgs inputArgs;

    /**
     * 实时核算算法输入参数
     */
    private RealTimeCostCalcArgs realTimeInputArgs;

    /**
     * 物料层级
     */
    //    每个集合为同层的物料, 按顺序依次确定核算步骤
    private List<Set<ActCalcMaterial>> matLvlList = Lists.newArrayListWithExpectedSize(16);

    /**
     * Null until a caller sets it, so readers must handle a missing set.
     */
    private Set<Long> twoLevelOutStMats = null;

    /**
     * 是否成本差异结转至存货
     */
    private boolean isCarryNotInAmtCalc = true;

    /**
     * Defaults to true; like the other option flags here it is only stored and returned, with no
     * logic in this class.
     */
    private boolean isWipcostinBindCustom = true;

    /**
     * Starts as the string "0" rather than null.
     */
    private String wipcostinAlloc = "0";

    /** 入库方案是否存在核算组织 **/
    private boolean isWipcostinExistOrg = false;

    /**
     * Defaults to true and changes only through setLevelUpdateBal.
     */
    private boolean levelUpdateBal = true;

    /**
     * 缓存的物料分配数据集
     */
    private DataSet cacheMatallocDataSet;

    /**
     * 核算检查未通过数量
     */
    private Integer checkNoPassCount;
    /**
     * 核算检查警告数量
     */
    private Integer checkRemaindCount;
    
    /**
     * Null until setCacheCostObjectFilterIds is called.
     */
    private Set<Long> cacheCostObjectFilterIds;

    // 核算类型
    private ActCalcTaskType taskType = ActCalcTaskType.PeriodEndCalc;
    /**
     * Defaults to period-end calculation when no task type is set.
     */
    private Long taskConfigId;
    /**
     * Filled by getTaskConfig on first call and not cleared when setTaskConfigId changes the id,
     * so the id has to be set before the first read.
     */
    private DynamicObject taskConfig;
    /**
     * Null until getCalcCheckWarnLevelMap first runs.
     */
    private Map<String, String> calcCheckWarnLevelMap = null;

    /**
     * Both ids start at 0 rather than null, so unboxing them before they are set does not throw.
     */
    private Long currCropOrgId = 0L;
    private Long currCropCostAccId = 0L;

    /**
     * Filled once by getMatSubElementIds.
     */
    private Set<Long> matSubElementIds = null;

    // ===== 迭代求解相关字段 =====
    /**
     * 是否启用迭代求解
     */
    private boolean iterationEnabled = false;
    /**
     * 每个层级的层级类型映射 (LevelIndex → LayerType)
     */
    private Map<Integer, LayerType> layerTypeMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 所有强连通分量列表 (每个 SCC 包含若干 matId)
     */
    private List<Set<Long>> sccList = Lists.newArrayListWithExpectedSize(4);
    /**
     * SCC 收敛状态 (SCC index → 是否收敛)
     */
    private Map<Integer, Boolean> sccConvergenceStatus = Maps.newHashMapWithExpectedSize(4);
    /**
     * 层级的物料子分区映射
     */
    private Map<Integer, SubLayerPartition> subLayerPartitionMap = Maps.newHashMapWithExpectedSize(4);

    public ActCostCalcArgs getInputArgs() {
        return this.inputArgs;
    }

    public void setInputArgs(ActCostCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public RealTimeCostCalcArgs getRealTimeInputArgs() {
        return realTimeInputArgs;
    }

    public void setRealTimeInputArgs(RealTimeCostCalcArgs realTimeInputArgs) {
        this.realTimeInputArgs = realTimeInputArgs;
    }

    public ActCalcTaskType getTaskType() {
        return this.taskType;
    }

    public void setTaskType(ActCalcTaskType taskType) {
        this.taskType = taskType;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    /**
     * With no id the method returns null without querying; otherwise the record is loaded once
     * from sca_taskconfig through BusinessDataServiceHelper.loadSingle, and the same object is
     * returned on every later call.
     */
    public DynamicObject getTaskConfig() {
        if (taskConfigId == null)
            return null;
        if (taskConfig == null)
            taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        return taskConfig;
    }

    public List<Set<ActCalcMaterial>> getMatLvlList() {
        return this.matLvlList;
    }

    /**
     * Replaces the whole list; the default is an empty list, so a run that never sets levels
     * iterates over nothing.
     */
    public void setMatLvlList(List<Set<ActCalcMaterial>> matLvlList) {
        this.matLvlList = matLvlList;
    }

    public DataSet getCacheMatallocDataSet() {
        return cacheMatallocDataSet;
    }

    public void setCacheMatallocDataSet(DataSet cacheMatallocDataSet) {
        this.cacheMatallocDataSet = cacheMatallocDataSet;
    }

    public Set<Long> getCacheCostObjectFilterIds() {
        return cacheCostObjectFilterIds;
    }

    public void setCacheCostObjectFilterIds(Set<Long> cacheCostObjectFilterIds) {
        this.cacheCostObjectFilterIds = cacheCostObjectFilterIds;
    }

    public Set<Long> getTwoLevelOutStMats() {
        return this.twoLevelOutStMats;
    }

    public void setTwoLevelOutStMats(Set<Long> twoLevelOutStMats) {
        this.twoLevelOutStMats = twoLevelOutStMats;
    }

    /**
     * Null until set, as is checkRemaindCount, so callers that unbox either count must check
     * first.
     */
    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    /**
     * Creates an empty map on the first call and returns the same instance afterwards, so entries
     * put into the returned map persist in the context.
     */
    public Map<String, String> getCalcCheckWarnLevelMap() {
        if (this.calcCheckWarnLevelMap == null) {
            this.calcCheckWarnLevelMap = Maps.newHashMapWithExpectedSize(10);
        }
        return this.calcCheckWarnLevelMap;
    }

    public boolean isCarryNotInAmtCalc() {
        return isCarryNotInAmtCalc;
    }

    public void setCarryNotInAmtCalc(boolean isCarryNotInAmtCalc) {
        this.isCarryNotInAmtCalc = isCarryNotInAmtCalc;
    }

    public boolean isWipcostinBindCustom() {
        return isWipcostinBindCustom;
    }

    public void setWipcostinBindCustom(boolean isWipcostinBindCustom) {
        this.isWipcostinBindCustom = isWipcostinBindCustom;
    }

    public String getWipcostinAlloc() {
        return wipcostinAlloc;
    }

    public void setWipcostinAlloc(String wipcostinAlloc) {
        this.wipcostinAlloc = wipcostinAlloc;
    }

    public boolean isWipcostinExistOrg() {
        return isWipcostinExistOrg;
    }

    public void setWipcostinExistOrg(boolean isWipcostinExistOrg) {
        this.isWipcostinExistOrg = isWipcostinExistOrg;
    }

    public Long getCurrCropOrgId() {
        return currCropOrgId;
    }

    public void setCurrCropOrgId(Long currCropOrgId) {
        this.currCropOrgId = currCropOrgId;
    }

    public Long getCurrCropCostAccId() {
        return currCropCostAccId;
    }

    public void setCurrCropCostAccId(Long currCropCostAccId) {
        this.currCropCostAccId = currCropCostAccId;
    }

    /**
     * Runs the query only on the first call; later calls return the cached set, so sub-elements
     * added in the meantime are not seen.
     */
    public Set<Long> getMatSubElementIds() {
        if (matSubElementIds == null) {
            matSubElementIds = new HashSet<>(16);
            // Selects sub-elements whose type equals "001" and reads only their id column.
            QFilter matFilter = new QFilter("type", "=", "001");
            DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement","id", new QFilter[] {matFilter});
            for (DynamicObject subElement : subElements) {
                matSubElementIds.add(subElement.getLong("id"));
            }
        }
        return matSubElementIds;
    }
    
	public boolean isLevelUpdateBal() {
		return levelUpdateBal;
	}

	public void setLevelUpdateBal(boolean levelUpdateBal) {
		this.levelUpdateBal = levelUpdateBal;
	}

	// ===== 迭代求解相关 Getter/Setter =====
	public boolean isIterationEnabled() {
		return iterationEnabled;
	}

	public void setIterationEnabled(boolean iterationEnabled) {
		this.iterationEnabled = iterationEnabled;
	}

	/**
	 * Keyed by level index; the getter returns the live map, so callers can add entries directly
	 * rather than through the setter.
	 */
	public Map<Integer, LayerType> getLayerTypeMap() {
		return layerTypeMap;
	}

	public void setLayerTypeMap(Map<Integer, LayerType> layerTypeMap) {
		this.layerTypeMap = layerTypeMap;
	}

	/**
	 * Each set holds the material ids of one strongly connected component, and its position in
	 * this list is the index used as key in sccConvergenceStatus.
	 */
	public List<Set<Long>> getSccList() {
		return sccList;
	}

	public void setSccList(List<Set<Long>> sccList) {
		this.sccList = sccList;
	}

	/**
	 * Maps an SCC index to its convergence flag; an index with no entry gives null from get, not
	 * false.
	 */
	public Map<Integer, Boolean> getSccConvergenceStatus() {
		return sccConvergenceStatus;
	}

	public void setSccConvergenceStatus(Map<Integer, Boolean> sccConvergenceStatus) {
		this.sccConvergenceStatus = sccConvergenceStatus;
	}

	/**
	 * Keyed by level index, like layerTypeMap.
	 */
	public Map<Integer, SubLayerPartition> getSubLayerPartitionMap() {
		return subLayerPartitionMap;
	}

	/**
	 * Replacing the map drops any partitions callers stored in the previous one from this context.
	 */
	public void setSubLayerPartitionMap(Map<Integer, SubLayerPartition> subLayerPartitionMap) {
		this.subLayerPartitionMap = subLayerPartitionMap;
	}

}
