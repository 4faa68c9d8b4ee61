// Stand-in for the platform's IParameterHelperService: where the parameters are kept.
package kd.bos.param.service;

public interface IParameterHelperService {

    /** The org whose parameters stand for the whole system: the root of the org tree. */
    long getParamRootOrgId();
}
