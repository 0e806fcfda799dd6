/*
 * Holds one run's inputs: model names and a subgraph-counting choice as strings, three int arrays
 * of run settings, and the edge list as text. Setters keep the references they are given, so a
 * caller that later changes an array it passed in also changes what this object holds. Each getter
 * returns null until its setter runs.
 */
package types;

public class NetBoostParameters {

	/**
	 * Comma-separated names in one string; the test also passes blank and unknown entries, as in
	 * "LPA, ,FOO,RDS,DMC".
	 */
	private String selectedModels;
	private String subgraphCounting;
	/**
	 * Callers shown here fill each of these three arrays with a single value, such as {20}
	 * training examples.
	 */
	private int[] trainingEx;
	private int[] boostingIter;
	private int[] crossValidFolds;
	/**
	 * The whole edge list as one string, one edge per line, such as "1 2\n2 3".
	 */
	private String edgelist;

	public String getSelectedModels() {
		return selectedModels;
	}

	public void setSelectedModels(String selectedModels) {
		this.selectedModels = selectedModels;
	}

	public String getSubgraphCounting() {
		return subgraphCounting;
	}

	public void setSubgraphCounting(String subgraphCounting) {
		this.subgraphCounting = subgraphCounting;
	}

	public int[] getTrainingEx() {
		return trainingEx;
	}

	public void setTrainingEx(int[] trainingEx) {
		this.trainingEx = trainingEx;
	}

	public int[] getBoostingIter() {
		return boostingIter;
	}

	public void setBoostingIter(int[] boostingIter) {
		this.boostingIter = boostingIter;
	}

	public int[] getCrossValidFolds() {
		return crossValidFolds;
	}

	public void setCrossValidFolds(int[] crossValidFolds) {
		this.crossValidFolds = crossValidFolds;
	}

	public String getEdgelist() {
		return edgelist;
	}

	public void setEdgelist(String edgelist) {
		this.edgelist = edgelist;
	}
}
