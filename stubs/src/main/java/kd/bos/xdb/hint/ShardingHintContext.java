// Stand-in for the platform's kd.bos.xdb.hint.ShardingHintContext (routes queries to table shards; here a plain handle, the store is not sharded).
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
