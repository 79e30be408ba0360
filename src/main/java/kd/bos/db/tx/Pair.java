/*
 * Mutable holder for two values with package-private access; TXHandle.close uses one from
 * TXContext.end to get a parent context and a failure.
 */
package kd.bos.db.tx;

final class Pair<K, V> {

    private K key;

    private V value;

    Pair() {
    }

    Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    K getKey() {
        return key;
    }

    void setKey(K key) {
        this.key = key;
    }

    V getValue() {
        return value;
    }

    void setValue(V value) {
        this.value = value;
    }
}
