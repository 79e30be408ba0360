// Stand-in for the platform's elector factory: one single-node elector per name.
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ElectFactory {

    private static final Map<String, Elector> electors = new ConcurrentHashMap<>();

    private ElectFactory() {
    }

    public static Elector getElector(String name) {
        return electors.computeIfAbsent(name, n -> new Elector());
    }
}
