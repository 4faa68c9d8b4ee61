// Stand-in for the platform's ConvertServiceHelper: pushes source bills to new target bills by a convert
// rule.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.stub.Convert;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        return Convert.push(args);
    }
}
