/*
 * Adapts the stub-level execute call to one NetBoostImpl, created by the constructor and shared by
 * every call: the request is unwrapped, passed to the implementation, and its result is boxed into
 * a response.
 */
package edu.columbia.geworkbench.cagrid.netboost.service.globus;

import edu.columbia.geworkbench.cagrid.netboost.service.NetBoostImpl;
import edu.columbia.geworkbench.cagrid.netboost.stubs.ExecuteRequest;
import edu.columbia.geworkbench.cagrid.netboost.stubs.ExecuteResponse;

import java.rmi.RemoteException;

public class NetBoostProviderImpl{
	
	NetBoostImpl impl;
	
	
	public NetBoostProviderImpl() throws RemoteException {
		impl = new NetBoostImpl();
	}
	

  public ExecuteResponse execute(ExecuteRequest params) throws RemoteException {
    ExecuteResponse boxedResult = new ExecuteResponse();
    // The parameters are nested twice; a null at either level throws NullPointerException before
    // the implementation runs.
    boxedResult.setNetBoostResults(impl.execute(params.getNetBoostParameters().getNetBoostParameters()));
    return boxedResult;
  }
  

}
