package edu.columbia.geworkbench.cagrid.netboost.service.globus;

import edu.columbia.geworkbench.cagrid.netboost.stubs.ExecuteRequest;
import edu.columbia.geworkbench.cagrid.netboost.stubs.ExecuteRequestNetBoostParameters;

import java.nio.file.Files;
import java.nio.file.Paths;

import types.NetBoostParameters;
import types.NetBoostResults;

/**
 * A short example that plays the part of the web-service container, which no registry serves: it
 * wraps the parameters from its command line into an ExecuteRequest, hands it to
 * NetBoostProviderImpl, and prints the results.
 * 
 * Arguments: edge-list file, selected models (such as LPA,RDS,DMC), subgraph counting, training
 * examples, boosting iterations, cross validation folds.
 */
public class NetBoostExample {

	public static void main(String[] args) throws Exception {
		NetBoostParameters parameters = new NetBoostParameters();
		parameters.setEdgelist(new String(Files.readAllBytes(Paths.get(args[0]))));
		parameters.setSelectedModels(args[1]);
		parameters.setSubgraphCounting(args[2]);
		parameters.setTrainingEx(new int[] {Integer.parseInt(args[3])});
		parameters.setBoostingIter(new int[] {Integer.parseInt(args[4])});
		parameters.setCrossValidFolds(new int[] {Integer.parseInt(args[5])});
		ExecuteRequestNetBoostParameters holder = new ExecuteRequestNetBoostParameters();
		holder.setNetBoostParameters(parameters);
		ExecuteRequest request = new ExecuteRequest();
		request.setNetBoostParameters(holder);

		NetBoostResults results = new NetBoostProviderImpl().execute(request).getNetBoostResults();
		System.out.println("Class scores:\n" + results.getClassScoreTarget());
		System.out.println("Confusion matrix:\n" + results.getConfusion());
		System.out.println("Train/test loss:\n" + results.getTrainTestLoss());
		System.out.println("Error message: " + results.getErrorMessage());
	}
}
