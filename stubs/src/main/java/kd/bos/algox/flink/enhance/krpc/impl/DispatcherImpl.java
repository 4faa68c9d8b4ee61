// Stand-in for the platform's DispatcherImpl: only its static log, which the project's files write to.
package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatcherImpl {
    public static final Log log = LogFactory.getLog(DispatcherImpl.class);
}
