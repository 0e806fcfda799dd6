/*
 * Declares a remote contract with one call that analyzes an array of microarray sets using given
 * parameters.
 */
package edu.columbia.geworkbench.cagrid.anova.common;

import edu.columbia.geworkbench.cagrid.anova.AnovaParameter;
import edu.columbia.geworkbench.cagrid.anova.AnovaResult;
import edu.columbia.geworkbench.cagrid.anova.MicroarraySet;

import java.rmi.RemoteException;

public interface AnovaI {
	
	/**
	 * Callers must handle RemoteException, which signals that the remote call failed.
	 */
	public AnovaResult execute(MicroarraySet[] microArraySet, AnovaParameter analysisParameter) throws RemoteException;

}
