// Stand-in for the sharding engine's endpoint broadcaster: this process is the only endpoint.
package kd.bos.xdb.endpoint;

public final class EndPointValueNotifier {

    private EndPointValueNotifier() {
    }

    /**
     * Delivers the value to every endpoint; the local one skips a value it has already received.
     */
    public static void endPointFireChange(String key, String value) {
        if (!EndPointValueChangeService.hasValue(key, value)) {
            EndPointValueChangeService.receiveValueChange(key, value);
        }
    }
}
