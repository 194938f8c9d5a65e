/*
 * Holds seven read-only sets of material and cost-object ids: the sccMatIds set plus, for each of
 * two sub-layers, product materials, price materials and cost objects. The constructor copies each
 * input into a new TreeSet and wraps it read-only. Getters therefore return ascending,
 * unmodifiable views that later changes to the caller's sets cannot reach. toString reports only
 * the set sizes.
 */
package kd.macc.aca.algox.costcalc;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class SubLayerPartition {

    private final Set<Long> sccMatIds;
    private final Set<Long> subLayer1ProductMats;
    private final Set<Long> subLayer1PriceMats;
    private final Set<Long> subLayer1CostObjects;
    private final Set<Long> subLayer2ProductMats;
    private final Set<Long> subLayer2PriceMats;
    private final Set<Long> subLayer2CostObjects;

    public SubLayerPartition(Set<Long> sccMatIds,
                             Set<Long> subLayer1ProductMats,
                             Set<Long> subLayer1PriceMats,
                             Set<Long> subLayer1CostObjects,
                             Set<Long> subLayer2ProductMats,
                             Set<Long> subLayer2PriceMats,
                             Set<Long> subLayer2CostObjects) {
        this.sccMatIds = unmodifiableTreeSet(sccMatIds);
        this.subLayer1ProductMats = unmodifiableTreeSet(subLayer1ProductMats);
        this.subLayer1PriceMats = unmodifiableTreeSet(subLayer1PriceMats);
        this.subLayer1CostObjects = unmodifiableTreeSet(subLayer1CostObjects);
        this.subLayer2ProductMats = unmodifiableTreeSet(subLayer2ProductMats);
        this.subLayer2PriceMats = unmodifiableTreeSet(subLayer2PriceMats);
        this.subLayer2CostObjects = unmodifiableTreeSet(subLayer2CostObjects);
    }

    /**
     * A null source becomes an empty set. Elements are copied into natural order, so {7, 3}
     * iterates as 3, 7. A null element makes the TreeSet throw NullPointerException.
     */
    private static Set<Long> unmodifiableTreeSet(Set<Long> source) {
        return Collections.unmodifiableSet(new TreeSet<Long>(source == null ? Collections.<Long>emptySet() : source));
    }

    public Set<Long> getSccMatIds() {
        return sccMatIds;
    }

    public Set<Long> getSubLayer1ProductMats() {
        return subLayer1ProductMats;
    }

    public Set<Long> getSubLayer1PriceMats() {
        return subLayer1PriceMats;
    }

    public Set<Long> getSubLayer1CostObjects() {
        return subLayer1CostObjects;
    }

    public Set<Long> getSubLayer2ProductMats() {
        return subLayer2ProductMats;
    }

    public Set<Long> getSubLayer2PriceMats() {
        return subLayer2PriceMats;
    }

    public Set<Long> getSubLayer2CostObjects() {
        return subLayer2CostObjects;
    }

    @Override
    public String toString() {
        // Prints counts only. For example, two SCC materials and empty sub-layers give "sccMats=2,
        // sub1Product=0, ..." with no ids.
        return "SubLayerPartition{"
                + "sccMats=" + sccMatIds.size()
                + ", sub1Product=" + subLayer1ProductMats.size()
                + ", sub1Price=" + subLayer1PriceMats.size()
                + ", sub1Cos=" + subLayer1CostObjects.size()
                + ", sub2Product=" + subLayer2ProductMats.size()
                + ", sub2Price=" + subLayer2PriceMats.size()
                + ", sub2Cos=" + subLayer2CostObjects.size()
                + '}';
    }
}
