/*
 * Drives NetBoostProviderImpl.execute end to end against a freshly built home directory, then
 * checks the text it returns and the files it leaves behind. Before each test, layOutHome wipes
 * the directory named by NETBOOST_ALG_HOME, recreates its four subdirectories, copies netboost.m
 * in and makes a new provider. Every test goes through the private execute helper, which builds
 * the two-layer request with fixed run settings, so tests differ only in their models and edge
 * list. Failures are expected as RemoteException with one fixed message.
 */
package edu.columbia.geworkbench.cagrid.netboost.service.globus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.columbia.geworkbench.cagrid.netboost.stubs.ExecuteRequest;
import edu.columbia.geworkbench.cagrid.netboost.stubs.ExecuteRequestNetBoostParameters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import types.NetBoostParameters;
import types.NetBoostResults;

/**
 * Runs the service as its container does, on the stand-in algorithm and Octave. Surefire points
 * NETBOOST_ALG_HOME at target/netboost-home, which each test lays out anew. A run that never
 * ends, as when MATLAB waits on its standard input, fails on the timeout.
 */
public class NetBoostProviderImplTest {

	/**
	 * Covers every test, so a run that never returns fails after 60 seconds instead of blocking
	 * the suite.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(60);

	/**
	 * Read once per test instance; the class cannot be built when the variable is unset.
	 */
	private final Path home = Paths.get(System.getenv("NETBOOST_ALG_HOME"));

	private NetBoostProviderImpl provider;

	@Before
	public void layOutHome() throws Exception {
		// Reverse order visits files and subdirectories before their parents, because File.delete
		// cannot remove a directory that still has entries.
		if (Files.exists(home))
			Files.walk(home).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		for (String dir : new String[] {"src/matlab", "data", "logs", "output_dir"})
			Files.createDirectories(home.resolve(dir));
		// The source path is relative, so tests must run from the module directory; without the
		// wipe above, a leftover copy would make Files.copy throw.
		Files.copy(Paths.get("../stubs/netboost/src/matlab/netboost.m"), home.resolve("src/matlab/netboost.m"));
		provider = new NetBoostProviderImpl();
	}

	/**
	 * Uses one-element arrays of 20 training examples, 4 boosting iterations and 5 folds, and
	 * passes any RemoteException on to the caller.
	 */
	private NetBoostResults execute(String models, String edgelist) throws RemoteException {
		NetBoostParameters parameters = new NetBoostParameters();
		parameters.setSelectedModels(models);
		// The apostrophe and newline check that this value reaches the log unchanged, as the first
		// test asserts.
		parameters.setSubgraphCounting("it's\nwalks");
		parameters.setTrainingEx(new int[] {20});
		parameters.setBoostingIter(new int[] {4});
		parameters.setCrossValidFolds(new int[] {5});
		parameters.setEdgelist(edgelist);
		ExecuteRequestNetBoostParameters holder = new ExecuteRequestNetBoostParameters();
		holder.setNetBoostParameters(parameters);
		ExecuteRequest request = new ExecuteRequest();
		request.setNetBoostParameters(holder);
		return provider.execute(request).getNetBoostResults();
	}

	@Test
	public void runsTheSelectedModelsAndReadsBackTheResults() throws Exception {
		// Blank and unknown entries are mixed in; the assertions expect rows only for LPA, RDS and
		// DMC, in request order.
		NetBoostResults results = execute("LPA, ,FOO,RDS,DMC", "1 2\n2 3\n3 1\n3 4");

		String[] scores = results.getClassScoreTarget().split("\n");
		assertEquals(3, scores.length);
		assertTrue(scores[0].startsWith("LPA(N,m,LPA_offset)\t"));
		assertTrue(scores[1].startsWith("RDS(N,m,RDS_isdirected)\t"));
		assertTrue(scores[2].startsWith("DMC(N,m,rand)\t"));
		// Three models give a three-row matrix with tab-separated cells.
		assertArrayEquals(new String[] {"17\t2\t2", "2\t17\t2", "2\t2\t17"}, results.getConfusion().split("\n"));
		// Four lines are expected, the same count as the boosting iterations set in execute.
		assertEquals(4, results.getTrainTestLoss().split("\n").length);
		assertEquals("", results.getErrorMessage());
		// The run must leave output_dir empty after its results are read.
		assertEquals(0, home.resolve("output_dir").toFile().list().length);
		// Only the first matching log is read, and logs[0] needs at least one match.
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.startsWith("matlab.log."));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("it's\nwalks"));
	}

	@Test
	public void twoRequestsAtOnceEachGetTheirOwnResults() throws Exception {
		// A second request runs on its own thread against the same provider and home, and each
		// call must get back scores for its own model.
		FutureTask<NetBoostResults> other = new FutureTask<>(() -> execute("RDS", "1 2"));
		new Thread(other).start();

		assertTrue(execute("LPA", "1 2").getClassScoreTarget().startsWith("LPA("));
		assertTrue(other.get().getClassScoreTarget().startsWith("RDS("));
	}

	@Test
	public void anEdgeListTheAlgorithmRejectsFailsTheCall() {
		try {
			// An empty edge list must make the call fail with the fixed message.
			execute("LPA", "");
			fail("the empty edge list ran");
		} catch (RemoteException e) {
			assertEquals("Error creating NetBoostResults.", e.getMessage());
		}
	}

	@Test
	public void aHomeWithoutTheAlgorithmFailsTheCall() throws Exception {
		// Removes the script after setup, so the run has nothing to execute.
		Files.delete(home.resolve("src/matlab/netboost.m"));

		try {
			execute("LPA", "1 2");
			fail("ran without netboost.m");
		} catch (RemoteException e) {
			assertEquals("Error creating NetBoostResults.", e.getMessage());
		}
		// A failed call must also leave no files in data.
		assertEquals(0, home.resolve("data").toFile().list().length);
	}
}
