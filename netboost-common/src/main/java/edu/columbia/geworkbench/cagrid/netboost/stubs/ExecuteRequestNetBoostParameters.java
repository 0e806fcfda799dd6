/*
 * Middle layer of a request: keeps one NetBoostParameters reference, stored without copying and
 * returned as is, null until the setter runs.
 */
package edu.columbia.geworkbench.cagrid.netboost.stubs;

import types.NetBoostParameters;

public class ExecuteRequestNetBoostParameters {

	private NetBoostParameters netBoostParameters;

	public NetBoostParameters getNetBoostParameters() {
		return netBoostParameters;
	}

	public void setNetBoostParameters(NetBoostParameters netBoostParameters) {
		this.netBoostParameters = netBoostParameters;
	}
}
