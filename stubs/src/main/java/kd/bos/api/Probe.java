// Stand-in for the platform's liveness probe: nothing polls it here, so a touch is not kept.
package kd.bos.api;

public final class Probe {

    private Probe() {
    }

    public static void touch(String component) {
    }
}
