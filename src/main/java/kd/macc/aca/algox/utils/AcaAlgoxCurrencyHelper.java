/*
 * Loads a currency by id, answering null for a null or 0 id so callers need no check of their own.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency look-ups (bd_currency).
 */
public class AcaAlgoxCurrencyHelper {

    private AcaAlgoxCurrencyHelper() {
    }

    /**
     * The currency with its amount and price precision (amtprecision, priceprecision), or null.
     */
    public static DynamicObject getCurrency(Long currencyId) {
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(currencyId)) {
            return null;
        }
        // A cached load, so repeated look-ups of one currency are served from the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
    }
}
