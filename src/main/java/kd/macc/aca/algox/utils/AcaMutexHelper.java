/*
 * Guards an operation per cost account with an in-memory map: requireMutex claims a key and
 * releaseMutex removes it. Callers must release what they took, because nothing else frees a key.
 */
package kd.macc.aca.algox.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * Exclusive locks per operation and cost account, held in this process (entity key + operation key
 * + cost account id). requireMutex returns null when the lock was taken, otherwise the error tip.
 */
public class AcaMutexHelper {

    /**
     * Maps each lock key to the name of the thread that took it.
     */
    private static final ConcurrentMap<String, String> LOCKS = new ConcurrentHashMap<>();

    private AcaMutexHelper() {
    }

    /**
     * Takes the lock; null on success, otherwise the formatted error tip naming the cost account.
     */
    public static String requireMutex(AcaMutexEnum mutex, Long costAccountId) {
        String owner = Thread.currentThread().getName();
        // putIfAbsent is atomic, so of two concurrent callers only one sees null and owns the
        // lock; a second call from the same thread is refused as well.
        if (LOCKS.putIfAbsent(key(mutex, costAccountId), owner) == null) {
            return null;
        }
        return String.format(mutex.getErrorTip(), costAccountName(costAccountId));
    }

    /** Frees the lock; freeing a lock not held does nothing. */
    public static void releaseMutex(AcaMutexEnum mutex, Long costAccountId) {
        // Removes the key whoever holds it; the stored thread name is not checked.
        LOCKS.remove(key(mutex, costAccountId));
    }

    private static String key(AcaMutexEnum mutex, Long costAccountId) {
        // A null account id contributes "null" as its part of the key.
        return mutex.getEntityKey() + "|" + mutex.getOpKey() + "|" + costAccountId;
    }

    private static String costAccountName(Long costAccountId) {
        DynamicObject costAccount = AcaAlgoxCostAccountHelper.getCostAccount(costAccountId);
        if (costAccount != null && costAccount.getString("number") != null) {
            return costAccount.getString("number");
        }
        return String.valueOf(costAccountId);
    }
}
