/*
 * Carries one run's outputs as text: class scores, a confusion matrix and train/test loss, each
 * split into rows by newlines, plus an error message that the test expects to be empty on success.
 */
package types;

public class NetBoostResults {

	private String classScoreTarget;
	/**
	 * Rows are split by \n and cells by tabs, as in "17\t2\t2".
	 */
	private String confusion;
	private String trainTestLoss;
	private String errorMessage;

	public String getClassScoreTarget() {
		return classScoreTarget;
	}

	public void setClassScoreTarget(String classScoreTarget) {
		this.classScoreTarget = classScoreTarget;
	}

	public String getConfusion() {
		return confusion;
	}

	public void setConfusion(String confusion) {
		this.confusion = confusion;
	}

	public String getTrainTestLoss() {
		return trainTestLoss;
	}

	public void setTrainTestLoss(String trainTestLoss) {
		this.trainTestLoss = trainTestLoss;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
