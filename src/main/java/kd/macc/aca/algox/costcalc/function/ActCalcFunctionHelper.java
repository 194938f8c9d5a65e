/*
 * Static helpers for activity-based cost calculation that do three jobs: write check messages as
 * rows of t_aca_calcdetailentry through the "cal" route, look up configured values (by-product
 * prices, cost object equivalents, allocation standards and main/joint standards) in string-keyed
 * maps, and total or test product group cost objects by product type "A" or "B". Each lookup
 * builds "@"-joined keys and tries them from the most specific to the least, with 0 or "0"
 * standing for an unmatched dimension, so map keys must be built in the same format. The insert
 * overloads all end in the two four-argument versions, and outputCalcMsg feeds each message
 * through them.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 方法助手
 */
public class ActCalcFunctionHelper {

	private static final Log logger = LogFactory.getLog(ActCalcFunctionHelper.class);
	/**
	 * The five placeholders are bound by position from each Object[] row, so row arrays must keep
	 * the order parent id, new entry id, cost center, message, status.
	 */
	private static final String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO t_aca_calcdetailentry (FId,FEntryId,fentrycostcenterid,fcheckdetail,fstatus) VALUES (?,?,?,?,?)";

	/**
	 * 校验状态已失败状态为默认值
	 */
	public static final String CALC_CHECK_STATUS_ERROR = "2";
	/**
	 * 校验状态有警告状态
	 */
	public static final String CALC_CHECK_STATUS_WARN = "1";

	/**
	 * 插入成本计算异常信息（默认为错误状态）
	 *
	 * @param levelEntryId
	 * @param costcenter
	 * @param errorInfo
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, String errorInfo) {
		// Delegates with status "2", so a message recorded through this overload is stored as an
		// error.
		insertCalcErrorInfo(levelEntryId, costcenter, errorInfo, CALC_CHECK_STATUS_ERROR);
	}

	/**
	 * 插入成本计算异常信息
	 *
	 * @param levelEntryId
	 * @param costcenter
	 * @param errorInfo
	 * @param status
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, String errorInfo, String status) {
		// Without a level entry id or a message nothing is written and no error is raised.
		if(CadEmptyUtils.isEmpty(levelEntryId)) {
            return;
        }
		if(StringUtils.isEmpty(errorInfo)) {
            return;
        }
		// A missing cost center is stored as 0 rather than left null.
		if (costcenter == null) {
			costcenter = 0L;
		}
		// Messages are cut to their first 255 characters; a 300-character message keeps characters
		// 0 to 254.
		if (errorInfo.length() > 255) {
			errorInfo = errorInfo.substring(0, 255);
		}
		List<Object[]> entrys = new ArrayList<>();
		// Each row gets a fresh id from ID.genLongId, while levelEntryId goes into FId and links
		// the row to its level entry.
		Object[] entry = new Object[] { levelEntryId, ID.genLongId(), costcenter, errorInfo, status };
		entrys.add(entry);
		// A batch holding one row, sent on the "cal" database route.
		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
	}

	/**
	 * 插入成本计算异常信息
	 * @param levelEntryId
	 * @param costcenter
	 * @param errorInfos
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, List<String> errorInfos) {
		insertCalcErrorInfo(levelEntryId, costcenter, errorInfos, CALC_CHECK_STATUS_ERROR);
	}

	/**
	 * 插入成本计算异常信息
	 *
	 * @param levelEntryId
	 * @param costcenter
	 * @param errorInfos
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, List<String> errorInfos, String status) {
		if(CadEmptyUtils.isEmpty(levelEntryId)) {
            return;
        }
		// An empty message list writes nothing.
		if(CadEmptyUtils.isEmpty(errorInfos)) {
            return;
        }
		if (costcenter == null) {
			costcenter = 0L;
		}
		List<Object[]> entrys = new ArrayList<>();
		for (String errorInfo : errorInfos) {
			// Each message is truncated to 255 characters on its own and gets its own entry id,
			// but all rows share the level entry, cost center and status.
			entrys.add(new Object[] { levelEntryId, ID.genLongId(), costcenter, errorInfo.length() > 255 ? errorInfo.substring(0, 255) : errorInfo, status });
		}
		// All messages of the call are written in one batch.
		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
	}

	/**
	 * 获取副产品按共同成本单元存储的prdextraPrice
	 * 优先级：匹配精确匹配 /不匹配工作中心 /匹配工作中心结果
	 *
	 * @param args
	 * @param currCropOrgId
	 * @param currCropCostActId
	 * @param proextraPriceMap
	 * @param matkey
	 * @param costCenterId
	 * @param manuorgId
	 * @param keycolId
	 * @return
	 */
	public static List<ProextraPriceVo> getsidePriceDyo(ActCostCalcArgsVo args, Long currCropOrgId, Long currCropCostActId, Map<String,List<ProextraPriceVo>> proextraPriceMap, String matkey, String costCenterId, String manuorgId,
			Long keycolId) {
		List<ProextraPriceVo> sidePriceDyo = null;
		// Prefix in the form "org@account@", to which the material key is appended before the
		// dimension lookup.
		String accountKey = String.format("%s@%s@", args.getOrgId(), args.getCostAccountId());
		// In group calculation the price is first sought under the run's org and cost account;
		// only if that returns null is the current corporate org and cost account tried, and that
		// second result is returned even when it is null.
		if (args.isGroupCalc()) {
			sidePriceDyo = getsidePriceDyo(proextraPriceMap, accountKey + matkey, costCenterId, manuorgId, keycolId);
			if (sidePriceDyo == null) {
				accountKey = String.format("%s@%s@", currCropOrgId, currCropCostActId);
				sidePriceDyo = getsidePriceDyo(proextraPriceMap, accountKey + matkey, costCenterId, manuorgId, keycolId);
			}
		} else {
			sidePriceDyo = getsidePriceDyo(proextraPriceMap, accountKey + matkey, costCenterId, manuorgId, keycolId);
		}
		return sidePriceDyo;
	}

	/**
	 * 获取副产品价格信息
	 *  价格匹配规则：精确匹配 /不匹配工作中心 /匹配工作中心结果
	 * @param proextraPriceMap
	 * @param key
	 * @param costCenterId
	 * @param manuorgId
	 * @param keycolId
	 * @return
	 */
	public static List<ProextraPriceVo> getsidePriceDyo(Map<String, List<ProextraPriceVo>> proextraPriceMap, String key, String costCenterId, String manuorgId,
			Long keycolId) {
		List<ProextraPriceVo> priceDyo = null;
		// Null dimensions become "0" so they can only match entries stored with a 0 in that
		// position.
		manuorgId = manuorgId == null ? "0" : manuorgId;
		costCenterId = costCenterId == null ? "0" : costCenterId;
		String manuorgKey = key + "@" + manuorgId;
		// Keys have the form key@manuorg@costcenter@keycol. For key K, manuorg 5, cost center 7
		// and keycol 9, the attempts run K@5@7@9, K@5@0@9, K@5@7@0, K@5@0@0, K@0@7@0, K@0@0@0, and
		// the first hit wins.
		priceDyo = proextraPriceMap.get(manuorgKey + "@" + costCenterId + "@" + keycolId);
		if (priceDyo != null) {
            return priceDyo;
        }
		// Second attempt: exact keycol, with any cost center.
		priceDyo = proextraPriceMap.get(manuorgKey + "@0@" + keycolId);
		if (priceDyo != null) {
            return priceDyo;
        }
		// Third attempt: exact cost center, with keycol set to 0.
		priceDyo = proextraPriceMap.get(manuorgKey + "@" + costCenterId + "@0");
		if (priceDyo != null) {
            return priceDyo;
        }
		// This step is skipped when costCenterId is empty or zero; with "0" the key just tried is
		// already manuorgKey@0@0.
		if(!AcaAlgoxEmptyOrZeroUtils.isEmpty(costCenterId)) {
			priceDyo = proextraPriceMap.get(manuorgKey + "@0@0");
			if (priceDyo != null) {
				return priceDyo;
			}
		}
		// Falls back to manufacturing org 0 and repeats only the cost-center tiers with keycol 0;
		// a non-zero keycol is never tried at this level.
		if(!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuorgId)) {
			manuorgKey = key + "@0";
			priceDyo = proextraPriceMap.get(manuorgKey + "@" + costCenterId + "@0");
			if (priceDyo != null) {
				return priceDyo;
			}
			if(!AcaAlgoxEmptyOrZeroUtils.isEmpty(costCenterId)) {
				priceDyo = proextraPriceMap.get(manuorgKey + "@0@0");
				if (priceDyo != null) {
					return priceDyo;
				}
			}
		}
		// Null means no tier matched, and callers must handle it.
		return null;
	}

	/**
	 * 获取成本对象费用系数 规则：1.全匹配 2.成本对象 3.不匹配工作中心 4、不匹配要素 5、默认
	 *
	 * @param equivalentMap
	 * @param costAccountId
	 *            成本账户
	 * @param costCenterId
	 *            资源
	 * @param costObjectId
	 *            成本对象
	 * @param subElementId
	 *            要素
	 * @return
	 */
	public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> equivalentMap, Long costAccountId, Long costCenterId, Long costObjectId,
			Long subElementId) {
		// Six tiers are tried: account@center@object@element, account@center@object,
		// account@center@element, account@center, account@element, then the account alone. The
		// first non-null value is returned.
		String detailKey = String.format("%s@%s@%s@%s", costAccountId, costCenterId, costObjectId, subElementId);
		BigDecimal equivalent = equivalentMap.get(detailKey);
		if (equivalent != null) {
            return equivalent;
        }

		detailKey = String.format("%s@%s@%s", costAccountId, costCenterId, costObjectId);
		equivalent = equivalentMap.get(detailKey);

		if (equivalent != null) {
            return equivalent;
        }

		detailKey = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
		equivalent = equivalentMap.get(detailKey);

		if (equivalent != null) {
            return equivalent;
        }

		detailKey = String.format("%s@%s", costAccountId, costCenterId);
		equivalent = equivalentMap.get(detailKey);

		if (equivalent != null) {
            return equivalent;
        }

		detailKey = String.format("%s@%s", costAccountId, subElementId);
		equivalent = equivalentMap.get(detailKey);

		if (equivalent != null) {
            return equivalent;
        }

		// The last fallback is the account id alone, and it may return null.
		detailKey = String.format("%s", costAccountId);
		equivalent = equivalentMap.get(detailKey);

		return equivalent;
	}

	/**
	 * 获取产品产出标准 规则：1.全匹配 2.不匹配工作中心 3、默认
	 *
	 * @param proallocstdMap
	 * @param costAccountId
	 * @param costCenterId
	 * @return
	 */
	public static String getProductAllocStd(Map<String, String> proallocstdMap, Long costAccountId, Long costCenterId, Long subElementId) {
		// Passing no process info turns off the workstation and operation tiers, leaving
		// account@center@element, account@center, account@0@element and the account alone.
		return getProductProcessAllocStd(proallocstdMap, costAccountId, costCenterId, subElementId, null);
	}

	/**
	 * 获取产品产出标准 增加匹配工序、工作站：1.全匹配 2.不匹配工序工作站 3.不匹配工作中心 4、默认
	 *
	 * @param proallocstdMap
	 * @param costAccountId
	 * @param costCenterId
	 * @param processStructInfo
	 * @return
	 */
	public static String getProductProcessAllocStd(Map<String, String> proallocstdMap, Long costAccountId, Long costCenterId, Long subElementId,
			ProcessStructInfo processStructInfo) {
		// At each tier the process-refined key (tier key plus "@" and a workstation or operation)
		// is tried before the plain tier key.
		String key = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
		String allocStd = getProcessAllocStd(key, proallocstdMap, processStructInfo);
		// StringUtils.isEmpty treats an empty standard the same as a missing one, so both move the
		// search on to the next tier.
		if (!StringUtils.isEmpty(allocStd)) {
			return allocStd;
		}

		allocStd = proallocstdMap.get(key);
		if (StringUtils.isEmpty(allocStd)) {
			key = String.format("%s@%s", costAccountId, costCenterId);
			allocStd = getProcessAllocStd(key, proallocstdMap, processStructInfo);
			if (!StringUtils.isEmpty(allocStd)) {
				return allocStd;
			}
			
			allocStd = proallocstdMap.get(key);
			if (StringUtils.isEmpty(allocStd)) {
				// The cost center is written as a literal 0 here, matching entries that apply to
				// every cost center for this element.
				key = String.format("%s@%s@%s", costAccountId, 0, subElementId);
				allocStd = getProcessAllocStd(key, proallocstdMap, processStructInfo);
				if (!StringUtils.isEmpty(allocStd)) {
					return allocStd;
				}
				
				allocStd = proallocstdMap.get(key);
				if (StringUtils.isEmpty(allocStd)) {
					// The account-only tier has no process refinement, and its value, possibly
					// null, is returned as is.
					key = String.format("%s", costAccountId);
					allocStd = proallocstdMap.get(key);
				}
			}
		}

		return allocStd;
	}

	/**
	 * 获取到工序工作站标准
	 *
	 * @param key
	 * @param proallocstdMap
	 * @param processStructInfo
	 * @return
	 */
	private static String getProcessAllocStd(String key, Map<String, String> proallocstdMap, ProcessStructInfo processStructInfo) {
		// Process refinement needs a process entry id; without one the caller goes straight to the
		// plain keys.
		if (processStructInfo == null || CadEmptyUtils.isEmpty(processStructInfo.getProcessentryid())) {
			return null;
		}
		String allocStd = null;
		// Refinements run in order: workstation id, then operation id, then operation description,
		// each appended as "@value", and the first non-empty one wins.
		if (!CadEmptyUtils.isEmpty(processStructInfo.getWorkstationId())) {
			allocStd = proallocstdMap.get(key + "@" + processStructInfo.getWorkstationId());
		}
		if (!StringUtils.isEmpty(allocStd)) {
			return allocStd;
		}
		if (!CadEmptyUtils.isEmpty(processStructInfo.getOproperationId())) {
			allocStd = proallocstdMap.get(key + "@" + processStructInfo.getOproperationId());
		}
		if (!StringUtils.isEmpty(allocStd)) {
			return allocStd;
		}
		if (!CadEmptyUtils.isEmpty(processStructInfo.getOprdescription())) {
			allocStd = proallocstdMap.get(key + "@" + processStructInfo.getOprdescription());
		}
		// May return null or an empty string when the description tier is absent or unmatched.
		return allocStd;
	}

	/**
	 * 获取成本对象权重值
	 *
	 * @param productGroupCostObjMap
	 * @param allocTypeMap
	 * @param weightMap
	 * @param subElementId
	 * @return
	 */
	public static Map<Long, BigDecimal> getGroupCostObjectWeight(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, Map<String, String> allocTypeMap,
			Map<String, BigDecimal[]> weightMap, Long subElementId) {
		// Builds a weight for each cost object id in the group; "B" products are skipped and get
		// no entry at all.
		Map<Long, BigDecimal> groupCostobjWeightMap = Maps.newHashMapWithExpectedSize(10);
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			BigDecimal weight = BigDecimal.ZERO;
			String key = String.format("%s@%s@%s@%s", entry.getValue().getProductgroupId(), entry.getValue().getMatId(), entry.getValue().getMatVerId(),
					entry.getValue().getMatAuxId());
			String subElementKey = key + "@" + subElementId;
			BigDecimal[] weightArr = weightMap.get(subElementKey);
			// An element-level pair [weight, amount] is used when its amount is zero or its weight
			// is non-zero. A pair like [0, 500] fails both tests and falls through to the
			// allocation type, matching the fixed-amount case picked out by
			// getGroupCostObjectFixedAmt.
			if (weightArr != null && (BigDecimalUtil.compareTo(weightArr[1], BigDecimal.ZERO) == 0
					|| BigDecimalUtil.compareTo(weightArr[0], BigDecimal.ZERO) != 0)) {
				weight = weightArr[0];
			} else {
				// Allocation type "1" uses the object's own weight, defaulting to 1; type "2" uses
				// the pair stored without an element suffix, defaulting to 0. Any other type
				// leaves the weight at zero.
				String allocType = allocTypeMap.get(key);
				// 设定权重
				if ("1".equals(allocType)) {
					weight = entry.getValue().getWeight();
					if (weight == null) {
						weight = BigDecimal.ONE;
					}
				} else if ("2".equals(allocType)) {
					weightArr = weightMap.get(key);
					if (weightArr == null) {
						weight = BigDecimal.ZERO;
					} else {
						weight = weightArr[0];
					}
				}
			}
			groupCostobjWeightMap.put(entry.getKey(), weight);
		}
		return groupCostobjWeightMap;
	}

	/**
	 * 获取主联产品标准 规则：1. 匹配精确维度【核算体系、成本资源、要素】 2. 不匹配具体要素（只匹配核算体系、成本资源）维度
	 * 3、不匹配成本资源(只匹配核算体系、要素) 4、只匹配核算体系
	 *
	 * @param costaccountId
	 *            核算体系
	 * @param costCenterId
	 *            成本资源
	 * @param subElementId
	 *            要素
	 * @return
	 */
	public static String getMainJoinProAllocStd(Long costaccountId, Long costCenterId, Long subElementId, Map<String, String> proJoinStdMap) {
		// containsKey decides the tier, so a key present with a null value ends the search and
		// returns null. The order is account@center@element, account@center, account@element, then
		// the account alone.
		String key = String.format("%s@%s@%s", costaccountId, costCenterId, subElementId);
		if (proJoinStdMap.containsKey(key)) {
            return proJoinStdMap.get(key);
        }

		key = String.format("%s@%s", costaccountId, costCenterId);
		if (proJoinStdMap.containsKey(key)) {
            return proJoinStdMap.get(key);
        }

		key = String.format("%s@%s", costaccountId, subElementId);
		if (proJoinStdMap.containsKey(key)) {
            return proJoinStdMap.get(key);
        }

		return proJoinStdMap.get(String.valueOf(costaccountId));
	}

	/**
	 * 获取主联产品标准
	 * @param allocStd 值
	 * @return
	 */
	public static Tuple2<Long, String> getMainJoinProAllocStdVal(String allocStd) {
		try {
			// The value is expected as "driver@method"; for example "1001@2" gives (1001, "2").
			String[] allocStdArr = allocStd.split("@");
			Long costdriver = Long.valueOf(allocStdArr[0]);
			String calmethod = allocStdArr[1];
			return new Tuple2<>(costdriver, calmethod);
		} catch (Exception ex) {
			// Any parse failure, such as a null string, a missing "@" part or a non-numeric
			// driver, is logged, and the result (0, "0") is returned.
			logger.error("转换主联Std失败", ex);
		}
		return new Tuple2<>(0L, "0");
	}

	/**
	 * 获取固定份额成本对象数据
	 * @param productGroupCostObjMap
	 * @param weightAmtMap
	 * @param subElementId
	 * @return
	 */
	public static Map<Long, BigDecimal[]> getGroupCostObjectFixedAmt(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap,
																	 Map<String, BigDecimal[]> weightAmtMap, Long subElementId) {
		// Returns null, not an empty map, when no weight amounts exist.
		if(CadEmptyUtils.isEmpty(weightAmtMap)) {
            return null;
        }
		Map<Long, BigDecimal[]> groupCostobjFixedAmtMap = Maps.newHashMapWithExpectedSize(10);
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			// Only "A" products can carry a fixed amount.
			if (!"A".equals(entry.getValue().getProductType())) {
				continue;
			}
			String key = String.format("%s@%s@%s@%s", entry.getValue().getProductgroupId(), entry.getValue().getMatId(), entry.getValue().getMatVerId(),
					entry.getValue().getMatAuxId());
			String subElementKey = key + "@" + subElementId;
			// A pair counts as a fixed share only when the amount is non-zero and the weight is
			// zero; for example, [0, 500] is kept, while [3, 500] is weighted instead.
			if (weightAmtMap.containsKey(subElementKey)
					&& BigDecimalUtil.compareTo(weightAmtMap.get(subElementKey)[1], BigDecimal.ZERO) != 0
					&& BigDecimalUtil.compareTo(weightAmtMap.get(subElementKey)[0], BigDecimal.ZERO) == 0) {
				// The stored array is put in the result as is, with the weight first and the
				// amount second.
				groupCostobjFixedAmtMap.put(entry.getKey(), weightAmtMap.get(subElementKey));
			}
		}
		return groupCostobjFixedAmtMap;
	}

	/**
	 * 是否有含有主要联产品
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static boolean isContainsJoinProduct(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
		// Returns at the first "A" product found; an empty map gives false.
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("A".equals(entry.getValue().getProductType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否含有法定产量
	 * @param productGroupCostObjMap
	 * @param productType
	 * @return
	 */
	public static boolean isContainsProductFacted(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, String productType) {
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			// True when a product of the given type has a non-empty map of finished quantities by
			// cost center.
			if (productType.equals(entry.getValue().getProductType()) && !CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 完工产品是否含有法定产量
	 *
	 * @param detailMap
	 * @return
	 */
	public static boolean isContainsProductFactned(Map<Long, AcaResultFinalResultVO> detailMap) {
		// Same test as above, applied to products of any type.
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : detailMap.entrySet()) {
			if (!CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否只有副产品含有法定产量
	 *
	 * @param detailMap
	 * @return
	 */
	public static boolean isOnlySideFactned(Map<Long, AcaResultFinalResultVO> detailMap) {
		// By-products count as having output through a non-empty cost-center quantity map, but
		// other products count through a non-zero finished quantity net of scrap.
		boolean isHasSideFactned = false;
		boolean isHasOtherFactned = false;
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : detailMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				if (!CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
					isHasSideFactned = true;
				}
			} else {
				if (BigDecimal.ZERO.compareTo(entry.getValue().getProFinQtyDealScrapQty()) != 0) {
					// 主联产品
					isHasOtherFactned = true;
				}
			}
		}
		// For example, one "B" with quantities and one "A" with zero net finished quantity gives
		// true; if that "A" has 10, it gives false.
		return isHasSideFactned && !isHasOtherFactned;
	}

	/**
	 * 主联产品完工数量合计
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static BigDecimal getMainAndJoinProFinQty(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
		// Sums net finished quantity over every product other than "B".
		BigDecimal proFinQty = BigDecimal.ZERO;
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			proFinQty = proFinQty.add(entry.getValue().getProFinQtyDealScrapQty());
		}
		return proFinQty;
	}

	/**
	 * 主联产品成本计算数量合计
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static BigDecimal getMainAndJoinProCalcQty(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
		// Same sum as above, over the cost calculation quantity.
		BigDecimal proCalcQty = BigDecimal.ZERO;
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			proCalcQty = proCalcQty.add(entry.getValue().getPdCalcQty());
		}
		return proCalcQty;
	}

	/**
	 * 主联产品期末数量合计
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static BigDecimal getMainAndJoinProEndQty(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
		// Same sum as above, over the period-end quantity.
		BigDecimal proEndQty = BigDecimal.ZERO;
		for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			proEndQty = proEndQty.add(entry.getValue().getPdEndQty());
		}
		return proEndQty;
	}

	/**
	 * 是否是指定调试编码
	 *
	 * @param args
	 * @param costobjectId
	 * @return
	 */
	public static boolean isCostobjectDebug(ActCostCalcArgsVo args, Long costobjectId) {
		// Matches only when the debug column is one of the two cost object column names and the
		// id, turned into a string, equals the configured debug value.
		if (("mainCostObjectId".equals(args.getDebugColName()) || "costObjectId".equals(args.getDebugColName()))
				&& String.valueOf(costobjectId).equals(args.getDebugColVal())) {
			return true;
		}
		return false;
	}

	/**
	 * 获取名称 字段值为name
	 * @param obj
	 * @return
	 */
	public static String getDynName(DynamicObject obj) {
		// A null object yields an empty string instead of a null name.
		if(obj == null) {
            return "";
        }
		return obj.getString("name");
	}

	/**
	 * 获取主联产品成本对象id，如果非联产品则以其本身为主id
	 *
	 * @param calcCostobjectFinalResultMap  主联产品信息
	 * @param costobjectId
	 * @return
	 */
	public static Long getMainCostObjectId(Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
			Long costobjectId) {
		// The outer map is keyed by main cost object id, with the group members as inner keys. An
		// id that is itself an outer key is returned as is; otherwise the first group that
		// contains it gives the main id, and an id in no group is its own main id.
		if(calcCostobjectFinalResultMap.containsKey(costobjectId)) {
            return costobjectId;
        }

		for (Map.Entry<Long, Map<Long, AcaResultFinalResultVO>> entry : calcCostobjectFinalResultMap.entrySet()) {
			if (entry.getValue().containsKey(costobjectId)) {
				return entry.getKey();
			}
		}
		return costobjectId;
	}
	/**
	 * 成本计算错误信息
	 * @param levelEntryId
	 * @param costCenterId
	 * @param errorMsgs
	 * @param warnMsgs
	 */
	public static void outputCalcMsg(Long levelEntryId, Long costCenterId, Set<String> errorMsgs, Set<String> warnMsgs){
		// Errors are written before warnings with status "2", warnings with status "1". Each
		// message is a separate one-row batch, and the Sets drop duplicate texts.
		if (!errorMsgs.isEmpty()) {
			for (String msg : errorMsgs) {
				ActCalcFunctionHelper.insertCalcErrorInfo(levelEntryId, costCenterId, msg);
			}
		}
		if(!warnMsgs.isEmpty()) {
			for (String msg : warnMsgs) {
				ActCalcFunctionHelper.insertCalcErrorInfo(levelEntryId, costCenterId, msg, ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
			}
		}
	}

}
