/*
 * Outer layer of a request: one holder reference that the setter stores as given and the getter
 * returns, null until set.
 */
package edu.columbia.geworkbench.cagrid.netboost.stubs;

public class ExecuteRequest {

	private ExecuteRequestNetBoostParameters netBoostParameters;

	public ExecuteRequestNetBoostParameters getNetBoostParameters() {
		return netBoostParameters;
	}

	public void setNetBoostParameters(ExecuteRequestNetBoostParameters netBoostParameters) {
		this.netBoostParameters = netBoostParameters;
	}
}
