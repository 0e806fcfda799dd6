/*
 * Carries one NetBoostResults reference back from a call; the getter returns null until the setter
 * has stored one.
 */
package edu.columbia.geworkbench.cagrid.netboost.stubs;

import types.NetBoostResults;

public class ExecuteResponse {

	private NetBoostResults netBoostResults;

	public NetBoostResults getNetBoostResults() {
		return netBoostResults;
	}

	public void setNetBoostResults(NetBoostResults netBoostResults) {
		this.netBoostResults = netBoostResults;
	}
}
