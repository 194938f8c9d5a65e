/*
 * Turns consumption edges into calculation layers. getMatLevelList reads the rows once and builds
 * a component map per material, the first-seen number and cost object of each material, and the
 * result range in args. computeLevels then levels that map with a ready queue, breaking cycles one
 * member at a time. The levels become ActCalcMaterial sets indexed by level. The map's insertion
 * order, which is row order, decides where a cycle walk starts and how ties in the cut are broken.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/**
 * Low-level codes of the materials of a period. Each input row is an edge: "material" (the cost
 * object's product) consumes "submaterial". A material that consumes nothing has level 0; any other
 * material sits one level above the highest of its components, so a layer is calculated only after
 * all its components. Each material appears in exactly one layer. The cost objects that consume
 * materials (and their cost centers) are handed to the args as the result range: the calculation
 * looks them up by their product material, so they are calculated in the layer of that material.
 */
public class AcaAlgoxMaterialLevelHelper {

    private static final Log logger = LogFactory.getLog(AcaAlgoxMaterialLevelHelper.class);

    private AcaAlgoxMaterialLevelHelper() {
    }

    /**
     * Builds the layers (index = level) from the edge rows (columns material, materialnumber,
     * submaterial, submaterialnumber, costobject). Self-consumption is ignored. A cycle (nested
     * consumption) is cut at the member with the fewest unresolved components, which is then placed
     * above its resolved ones. Empty input gives an empty list. Fills args.getResultCostObjectIds()
     * and args.getResultCostCenterIds() with the consuming cost objects and their cost centers.
     */
    public static List<Set<ActCalcMaterial>> getMatLevelList(ActCostCalcArgs args, DataSet matLvlInput) {
        List<Set<ActCalcMaterial>> layers = new ArrayList<>(16);
        if (matLvlInput == null) {
            return layers;
        }
        // Every material seen, as product or as component, becomes a key, and its set holds its
        // distinct components; insertion order is kept because computeLevels depends on it.
        Map<Long, Set<Long>> subsOf = new LinkedHashMap<>(256);
        Map<Long, String> numbers = new HashMap<>(256);
        Map<Long, Long> costObjects = new HashMap<>(256);
        for (Row row : matLvlInput) {
            Long material = row.getLong("material");
            Long sub = row.getLong("submaterial");
            boolean hasMat = material != null && material > 0L;
            boolean hasSub = sub != null && sub > 0L;
            // A component is registered with an empty set first, so a material that only ever
            // appears as a component ends up at level 0.
            if (hasSub) {
                subsOf.computeIfAbsent(sub, k -> new LinkedHashSet<>(4));
                numbers.putIfAbsent(sub, row.getString("submaterialnumber"));
            }
            if (hasMat) {
                Set<Long> subs = subsOf.computeIfAbsent(material, k -> new LinkedHashSet<>(4));
                numbers.putIfAbsent(material, row.getString("materialnumber"));
                Long costObject = row.getLong("costobject");
                if (costObject != null && costObject > 0L) {
                    // Only the first cost object of a material is kept for its ActCalcMaterial,
                    // while every cost object goes into the result range.
                    costObjects.putIfAbsent(material, costObject);
                    if (args != null) {
                        args.getResultCostObjectIds().add(costObject);
                        Long costCenter = row.getLong("costcenter");
                        if (costCenter != null && costCenter > 0L) {
                            args.getResultCostCenterIds().add(costCenter);
                        }
                    }
                }
                // A row consuming itself adds no edge; otherwise the material would wait on itself
                // and only a cycle cut would release it.
                if (hasSub && !material.equals(sub)) {
                    subs.add(sub);
                }
            }
        }
        Map<Long, Integer> levels = computeLevels(subsOf, args == null ? null : args.getGetLogUniqueKey());
        for (Map.Entry<Long, Integer> entry : levels.entrySet()) {
            int level = entry.getValue();
            // Fills any missing indexes up to this level with empty sets, so layers.get(level) is
            // valid in whatever order the levels arrive.
            while (layers.size() <= level) {
                layers.add(new HashSet<>(64));
            }
            Long materialId = entry.getKey();
            ActCalcMaterial mat = new ActCalcMaterial();
            mat.setMaterialId(materialId);
            mat.setMaterialNumber(numbers.get(materialId));
            mat.setLevel(level);
            mat.setMaterialAuxPropId(0L);
            mat.setMaterialVer(0L);
            Long costObject = costObjects.get(materialId);
            mat.setCostObjectId(costObject == null ? 0L : costObject);
            layers.get(level).add(mat);
        }
        return layers;
    }

    /** Topological levelling (Kahn); cycles are cut as described above. */
    private static Map<Long, Integer> computeLevels(Map<Long, Set<Long>> subsOf, String logKey) {
        // pending counts each material's unresolved components, and usersOf is the reverse edge
        // map. levels starts at 0 for leaves and at 1 for any material with components.
        Map<Long, Integer> pending = new LinkedHashMap<>(subsOf.size());
        Map<Long, List<Long>> usersOf = new HashMap<>(subsOf.size());
        Map<Long, Integer> levels = new LinkedHashMap<>(subsOf.size());
        Deque<Long> ready = new ArrayDeque<>();
        for (Map.Entry<Long, Set<Long>> entry : subsOf.entrySet()) {
            pending.put(entry.getKey(), entry.getValue().size());
            levels.put(entry.getKey(), entry.getValue().isEmpty() ? 0 : 1);
            for (Long sub : entry.getValue()) {
                usersOf.computeIfAbsent(sub, k -> new ArrayList<>(4)).add(entry.getKey());
            }
            if (entry.getValue().isEmpty()) {
                // Leaves seed the queue; with no leaf at all, the first pass resolves nothing and
                // the cycle cut below starts the process.
                ready.add(entry.getKey());
            }
        }
        Set<Long> resolved = new HashSet<>(subsOf.size());
        // Each outer pass drains the queue and then cuts one cycle if materials remain, so the
        // loop ends once every key is resolved.
        while (resolved.size() < subsOf.size()) {
            while (!ready.isEmpty()) {
                Long node = ready.poll();
                if (!resolved.add(node)) {
                    continue;
                }
                int level = levels.get(node);
                List<Long> users = usersOf.get(node);
                if (users == null) {
                    continue;
                }
                for (Long user : users) {
                    if (resolved.contains(user)) {
                        continue;
                    }
                    // A user sits one above its highest resolved component: with A consuming B and
                    // B consuming C, C is 0, B becomes 1 and A becomes 2.
                    levels.put(user, Math.max(levels.get(user), level + 1));
                    int left = pending.get(user) - 1;
                    pending.put(user, left);
                    // A user is queued only when its last component resolves, so its level is
                    // final by the time it is processed.
                    if (left == 0) {
                        ready.add(user);
                    }
                }
            }
            // Every material left has a pending component, so they are all waiting on each other
            // and at least one cycle exists among them.
            if (resolved.size() < subsOf.size()) {
                // nested consumption: cut the cycle at the member with the fewest open components
                Long cut = null;
                Long walk = null;
                for (Long key : pending.keySet()) {
                    if (!resolved.contains(key)) {
                        walk = key;
                        break;
                    }
                }
                List<Long> path = new ArrayList<>();
                // Follows the first unresolved component from material to material. Every
                // unresolved material has one, so the walk must revisit a material, and the path
                // from that material's first visit onward is the cycle.
                while (!path.contains(walk)) {
                    path.add(walk);
                    Long next = null;
                    for (Long sub : subsOf.get(walk)) {
                        if (!resolved.contains(sub)) {
                            next = sub;
                            break;
                        }
                    }
                    walk = next;
                }
                for (Long member : path.subList(path.indexOf(walk), path.size())) {
                    // Strict less-than keeps the earliest path member on a tie. Example: A
                    // consumes B and B consumes A, each with 1 open component, so the cut is A. A
                    // resolves at its starting level 1, and B then becomes 2.
                    if (cut == null || pending.get(member) < pending.get(cut)) {
                        cut = member;
                    }
                }
                logger.warn("[{}] material level: nested consumption, cycle cut at material {}", logKey, cut);
                // Zeroing pending and queueing the cut lets it resolve with only its resolved
                // components counted. Its open components later skip it as a user because it is
                // already resolved.
                pending.put(cut, 0);
                ready.add(cut);
            }
        }
        return levels;
    }
}
