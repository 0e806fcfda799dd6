package edu.columbia.geworkbench.cagrid.netboost.common;

import gov.nih.nci.cagrid.metadata.security.ServiceSecurityMetadata;

import java.rmi.RemoteException;

import types.NetBoostParameters;
import types.NetBoostResults;

/**
 * Every operation here can fail remotely, so each declares RemoteException, which callers must
 * catch or propagate.
 */
public interface NetBoostI {

	/**
	 * This method executes the NetBoost service.
	 */
	public types.NetBoostResults execute(types.NetBoostParameters parameters) throws RemoteException;
	
	/**
	 * This method returns the service security metadata for this caGrid service.
	 */
	public ServiceSecurityMetadata getServiceSecurityMetadata() throws RemoteException;

}
