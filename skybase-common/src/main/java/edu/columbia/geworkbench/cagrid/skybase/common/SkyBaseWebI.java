/*
 * Declares three remote operations, each throwing RemoteException, so every caller must handle a
 * failed remote call.
 */
package edu.columbia.geworkbench.cagrid.skybase.common;

import java.rmi.RemoteException;

public interface SkyBaseWebI {

	public boolean sendFile(String fileID, String fileType, String fileString) throws RemoteException;
	public String submitJob(String analysis) throws RemoteException;
	public boolean isJobDone(String jobID) throws RemoteException;
}
