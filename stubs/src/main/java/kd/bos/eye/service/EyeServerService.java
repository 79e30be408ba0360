// Stand-in for the platform's monitoring service: this single node is the only live instance.
package kd.bos.eye.service;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;

public final class EyeServerService {

    private EyeServerService() {
    }

    public static List<String> getAllInstanceNodes() {
        return Collections.singletonList(Instance.getInstanceId());
    }
}
