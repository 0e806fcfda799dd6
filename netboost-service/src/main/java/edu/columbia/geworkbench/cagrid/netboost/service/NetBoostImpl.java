/*
 * Runs a NetBoost analysis for a client by writing its data into fixed files under the directory
 * named by the NETBOOST_ALG_HOME environment variable, launching MATLAB on netboost.m, and
 * returning the text of the three result files MATLAB writes. The constructor fixes the OS flag
 * and home path. execute then builds the file paths, writes input_edgelist.txt and the
 * set_parameters.m script (using toMatlabString and findModelCmd), and runs MATLAB while copying
 * its output into timestamped logs. Finally it polls output_dir for the result files, reading and
 * deleting each one. getConfiguration is independent of this flow and lazily caches a JNDI lookup.
 */
package edu.columbia.geworkbench.cagrid.netboost.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.axis.MessageContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import types.NetBoostParameters;
import types.NetBoostResults;

/**
 * Each instance keeps the OS flag and home path fixed at construction; every call to execute
 * reuses them.
 */
public class NetBoostImpl {

	static final Log log = LogFactory.getLog(NetBoostImpl.class);

	/**
	 * Filled on the first successful getConfiguration call and returned from then on; execute does
	 * not read it.
	 */
	private ServiceConfiguration configuration;
	private static final String OS_NAME = "os.name";
	private static final String NETBOOST_HOME = "NETBOOST_ALG_HOME";
	/**
	 * Each of these suffixes begins with a separator and is appended to netboostHome; the Windows
	 * and Linux sets name the same files with different separators.
	 */
	private static final String WINDOWS_NETBOOST_SRC_MATLABDIR = "\\src\\matlab";
	private static final String WINDOWS_NETBOOST_SRC_MATLAB = "\\src\\matlab\\netboost.m";
	private static final String WINDOWS_NETBOOST_DATA_INPUT = "\\data\\input_edgelist.txt";
	private static final String WINDOWS_NETBOOST_DATA_PARAMS = "\\src\\matlab\\set_parameters.m";
	private static final String WINDOWS_NETBOOST_LOGFILE = "\\logs\\matlab.log";
	private static final String WINDOWS_NETBOOST_ERRFILE = "\\logs\\matlab.err.log";
	private static final String WINDOWS_NETBOOST_OUTPUT_DIR = "\\output_dir";
	private static final String WINDOWS_NETBOOST_OUTPUT_CLASSSCORE = "\\output_dir\\classscores_target.txt";
	private static final String WINDOWS_NETBOOST_OUTPUT_CONFUSION = "\\output_dir\\confusion.txt";
	private static final String WINDOWS_NETBOOST_OUTPUT_TRAINTESTLOSS = "\\output_dir\\netboost_traintestloss.txt";
	private static final String LINUX_NETBOOST_SRC_MATLABDIR = "/src/matlab";
	private static final String LINUX_NETBOOST_SRC_MATLAB = "/src/matlab/netboost.m";
	private static final String LINUX_NETBOOST_DATA_INPUT = "/data/input_edgelist.txt";
	private static final String LINUX_NETBOOST_DATA_PARAMS = "/src/matlab/set_parameters.m";
	private static final String LINUX_NETBOOST_LOGFILE = "/logs/matlab.log";
	private static final String LINUX_NETBOOST_ERRFILE = "/logs/matlab.err.log";
	private static final String LINUX_NETBOOST_OUTPUT_DIR = "/output_dir";
	private static final String LINUX_NETBOOST_OUTPUT_CLASSSCORE = "/output_dir/classscores_target.txt";
	private static final String LINUX_NETBOOST_OUTPUT_CONFUSION = "/output_dir/confusion.txt";
	private static final String LINUX_NETBOOST_OUTPUT_TRAINTESTLOSS = "/output_dir/netboost_traintestloss.txt";
	/**
	 * MATLAB call expressions, written one per cmd{i} entry into set_parameters.m; findModelCmd
	 * picks an entry by substring, so "RDG" yields "RDG(N,m)". None contains a single quote, which
	 * lets execute wrap them in '...' unescaped.
	 */
	private static final String NETBOOST_MODELS[] = {
		"LPA(N,m,LPA_offset)",
		"RDG(N,m)",
		"RDS(N,m,RDS_isdirected)",
		"DMC(N,m,rand)",
		"AGV(N,m,rand,1)",
		"SMW(N,m,rand,0)",
		"DMR(N,rand,rand)"				
	};	
	/**
	 * The client's selectedModels string is split on this character, e.g. "RDG,DMC".
	 */
	private static final String NETBOOST_MODEL_DELIMETER = ",";
	private static final String PROCESS_ERROR = "cagrid process error";
	private static final String MATLAB_ERROR = "matlab error";
	
	private boolean isWindows = false;
	private String netboostHome = "";	
	private SimpleDateFormat df = null;
	
	// the maximum waiting time for getting the results back
	private long howLongToWait = 15*60*1000;
	// polling interval for temp output result files
	private long pollingInterval = 10*1000;

	/**
	 * Windows is detected by a case-insensitive "windows" in os.name. A single trailing slash or
	 * backslash is stripped so the separator-led suffixes don't double it, e.g. "C:\nb\" becomes
	 * "C:\nb", giving "C:\nb\src\matlab\netboost.m".
	 */
	public NetBoostImpl() throws RemoteException {
		if (System.getProperty(OS_NAME).toLowerCase().indexOf("windows") >= 0)
			isWindows = true;
		netboostHome = System.getenv(NETBOOST_HOME);		
		if(netboostHome.endsWith("\\") || netboostHome.endsWith("/"))
			netboostHome = netboostHome.substring(0, netboostHome.length()-1);
		// Used to suffix the log and error-log names so each run writes its own pair of log files,
		// e.g. matlab.log.20240101.120000 style names.
		df = new SimpleDateFormat("yyyyMMdd.HHmmss");
	}

	/**
	 * Must be called while an Axis request is in progress, because the JNDI name is built from the
	 * current MessageContext's target service. A null lookup result is not cached, so the next
	 * call retries; any lookup failure is rethrown wrapped with a fixed message.
	 */
	public ServiceConfiguration getConfiguration() throws Exception {
		if (this.configuration != null)
			return this.configuration;

		MessageContext ctx = MessageContext.getCurrentContext();
		String servicePath = ctx.getTargetService();
		String jndiName = "java:comp/env//services/" + servicePath
				+ "/serviceconfiguration";

		try {
			Context initialContext = new InitialContext();
			this.configuration = (ServiceConfiguration) (initialContext
					.lookup(jndiName));
		} catch (Exception e) {
			throw new Exception("Unable to instantiate service configuration.",
					e);
		}
		return this.configuration;
	}
	
	/**
	 * the actual data analysis method
	 * 
	 * @param netBoostParameters NetBoost analysis parameters passed by client
	 * @return results instance of NetBoostResults
	 * @throws RemoteException if anything goes wrong inside
	 * @see NetBoostParameters
	 * @see NetBoostResults
	 */
	public synchronized NetBoostResults execute(NetBoostParameters netBoostParameters) throws RemoteException {
		
		// On each error path below the three result fields are blanked before an exception is
		// thrown.
		NetBoostResults result = new NetBoostResults();
				
        // Every exception raised inside, including the RemoteExceptions thrown deliberately,
        // reaches the catch at the end and is replaced by one RemoteException with a generic
        // message; the specific cause is only printed.
        try {
        	System.out.println("NETBOOST:  Received parameters:");
        	System.out.println("\tselected models=" + netBoostParameters.getSelectedModels());
        	System.out.println("\tsubgraph counting method=" + netBoostParameters.getSubgraphCounting());
        	// Only element 0 of the training, iteration and fold arrays is used; an empty array
        	// fails here and ends in the generic error.
        	System.out.println("\tnumber of training examples=" + netBoostParameters.getTrainingEx()[0]);
        	System.out.println("\tnumber of boosting iterations=" + netBoostParameters.getBoostingIter()[0]);
        	System.out.println("\tnumber of cross validation folds=" + netBoostParameters.getCrossValidFolds()[0]);
        	System.out.println("NETBOOST:  Input data:\n" + netBoostParameters.getEdgelist());
        	
    		String matlabFile = "";
    		String inputFile = "";
    		String paramsFile = "";
    		String logFile = "";
    		String errFile = "";
    		String outputDir = "";
    		String output_classscore = "";
    		String output_confusion = "";
    		String output_traintestloss = "";
    		
    		// Every run reads and writes the same fixed files under netboostHome, so execute is
    		// synchronized: the calls that share this impl run one at a time.
    		if (isWindows) {
    			matlabFile = netboostHome + WINDOWS_NETBOOST_SRC_MATLAB;
    			inputFile = netboostHome + WINDOWS_NETBOOST_DATA_INPUT;
    			paramsFile = netboostHome + WINDOWS_NETBOOST_DATA_PARAMS;
    			logFile = netboostHome + WINDOWS_NETBOOST_LOGFILE;
    			errFile = netboostHome + WINDOWS_NETBOOST_ERRFILE;
    			outputDir = netboostHome + WINDOWS_NETBOOST_OUTPUT_DIR;
    			output_classscore = netboostHome + WINDOWS_NETBOOST_OUTPUT_CLASSSCORE;
    			output_confusion = netboostHome + WINDOWS_NETBOOST_OUTPUT_CONFUSION;
    			output_traintestloss = netboostHome + WINDOWS_NETBOOST_OUTPUT_TRAINTESTLOSS;
    		}
    		else {
    			matlabFile = netboostHome + LINUX_NETBOOST_SRC_MATLAB;
    			inputFile = netboostHome + LINUX_NETBOOST_DATA_INPUT;
    			paramsFile = netboostHome + LINUX_NETBOOST_DATA_PARAMS;
    			logFile = netboostHome + LINUX_NETBOOST_LOGFILE;
    			errFile = netboostHome + LINUX_NETBOOST_ERRFILE;
    			outputDir = netboostHome + LINUX_NETBOOST_OUTPUT_DIR;
    			output_classscore = netboostHome + LINUX_NETBOOST_OUTPUT_CLASSSCORE;
    			output_confusion = netboostHome + LINUX_NETBOOST_OUTPUT_CONFUSION;
    			output_traintestloss = netboostHome + LINUX_NETBOOST_OUTPUT_TRAINTESTLOSS; 
    		}
    		
    		System.out.println("Accessing following files:\n" +
    				"\tmatlab file [" + matlabFile + "]\n" +
    				"\tinput file[" + inputFile + "]\n" +
    				"\tparameter file[" + paramsFile + "]\n"+ 
    				"\tlog file[" + logFile + "]\n"+
    				"\toutput directory["  + outputDir + "]\n"+
    				"\toutput file: class scores[" + output_classscore + "]\n" +
    				"\toutput file: confusion matrix[" + output_confusion + "]\n" +
    				"\toutput file: train test loss[" + output_traintestloss + "]");
    		   		
    		// If netboost.m is absent, the call fails without running MATLAB.
    		if (matlabFile.equals("") || !new File(matlabFile).exists()) {
    			System.err.println("Cannot construct file and directory names");    				
    			throw new RemoteException("Cannot construct file and directory names");
    		}
    		else {
    			// Declared outside the try so the finally block can close whichever writer is open
    			// if a write throws.
    			PrintWriter pw = null;				
    			// construct input_edgelist.txt file
    			try {				
    				// Overwrites input_edgelist.txt with the client's edge list exactly as sent.
    				pw = new PrintWriter(new FileOutputStream(inputFile));
    				pw.println(netBoostParameters.getEdgelist());
    				pw.close();					

    				// construct set_parameters.m
    				pw = new PrintWriter(new FileOutputStream(paramsFile));					
    				// set_parameters.m is a MATLAB script; each line assigns a variable that
    				// netboost.m reads.
    				pw.println("fhome='" + netboostHome + "'");
    				pw.println("output_dir='" + outputDir + "';");
    				// The subgraph counting text comes from the client, so it is turned into a
    				// MATLAB char-array expression that quotes and control characters cannot break
    				// out of.
    				pw.println("ws_str=" + toMatlabString(netBoostParameters.getSubgraphCounting()) + ";");
    				pw.println("N_training=" + netBoostParameters.getTrainingEx()[0] + ";");
    				pw.println("iter=" + netBoostParameters.getBoostingIter()[0] + ";");
    				pw.println("Nf=" + netBoostParameters.getCrossValidFolds()[0] + ";");
    				// fixed parameters
    				pw.println("fdir='/data';\nfbase='input_edgelist';\nfext='txt';\nfname=sprintf('%s/%s/%s.%s',fhome,fdir,fbase,fext);");
    				// Blank tokens and tokens matching no model are skipped, and count only grows
    				// on a match, so cmd indices run 1..count with no gaps as MATLAB cells expect.
    				// For "RDG, XYZ, DMC" the script gets cmd{1}='RDG(N,m)' and
    				// cmd{2}='DMC(N,m,rand)'. A repeated token is written twice.
    				StringTokenizer st = new StringTokenizer(netBoostParameters.getSelectedModels(), NETBOOST_MODEL_DELIMETER);
    				String t = null;
    				String cmd = "";
    				int count = 0;
    				while(st.hasMoreTokens()) {
    					t = st.nextToken();
    					if(t != null && !t.trim().equals("")) {
    						cmd = findModelCmd(t);
    						if(!cmd.equals("")) {
    							count++;
    							pw.println("cmd{" + count + "}='" + cmd + "';");
    						}
    					}
    				}
    				// Defines the LPA_offset variable that the LPA command string refers to.
    				pw.println("LPA_offset=0;");

    				pw.close();
    			}
    			catch(Exception e) {
    				System.err.println("Cannot construct input edge list/set_parameters: " + e.getMessage());
    				throw new RemoteException("Cannot construct input edge list/set_parameters: " + e.getMessage());
    			}
    			finally {
    				if(pw != null)
    					pw.close();
    			}    			
    		}
    		
    		// now run the NetBoost MatLab code
    		Process p = null;
    			// If formatting fails, the logs keep their base names and are overwritten by the
    			// next run.
    			String timestamp = "";
    			try {
    				timestamp = df.format(new Date());
    				logFile += "." + timestamp;
    				errFile += "." + timestamp;
    			}
    			catch(Exception e) {
    				System.out.println("Cannot create timestamp.");
    			}
    			
    			String matlabCmd = "";
    			System.out.println("Running NetBoost analysis \n\t" + matlabFile + " \n\twith input " +
    					inputFile + " \n\tand parameters " + paramsFile + "\n\tand logfile " + logFile);
    			// On Windows, -sd makes src/matlab the start folder so -r "netboost" finds the
    			// script. The Linux string is only printed; the process actually started is built
    			// below.
    			if (isWindows)
    				matlabCmd = "matlab -nodesktop -nosplash -sd \"" + netboostHome + WINDOWS_NETBOOST_SRC_MATLABDIR + "\" -r \"netboost\" -logfile \"" + logFile + "\" -minimize";
    			else
    				matlabCmd = "matlab -nodisplay < " + matlabFile;
    			
    			System.out.println("Spawning matlab process with no display: " + matlabCmd);
    			System.out.println("*** start matlab: " + System.currentTimeMillis() + " ***");
				FileOutputStream log = null;
				FileOutputStream errlog = null;
				InputStream std = null;
				InputStream err = null;
				// initial exit value with some invalid value
				int exitVal = -1;
				try {
	    			// standard output of matlab goes to the log file
					log = new FileOutputStream(logFile);
					// error output of matlab goes to a dedicated error log file
					errlog = new FileOutputStream(errFile);
	    			// On Linux matlabFile goes to matlab's standard input, as the "<" in matlabCmd reads;
	    			// exec(String) would pass "<" to matlab as an argument.
	    			p = isWindows ? Runtime.getRuntime().exec(matlabCmd) : new ProcessBuilder("matlab", "-nodisplay").redirectInput(new File(matlabFile)).start();
	    			// getInputStream is MATLAB's standard output, copied to the log file below.
	    			std = p.getInputStream();
	    			err = p.getErrorStream();
	    			boolean done = false;
	    			// exitValue is polled without blocking, sleeping 20 ms while MATLAB runs. Both
	    			// pipes are drained on each pass so the child is not stalled by a full pipe,
	    			// and one last drain runs on the pass that sees the exit.
	    			while (!done) {
	    				// throw exception if hasn't exited yet
	    				try {
	    					// get exit value to see if has exited without waiting
	    					exitVal = p.exitValue();
	    					done = true;
	    				} catch(IllegalThreadStateException e) {
	    					// has not exited yet
	    					Thread.sleep(20);
	    				}
	    				// read everything in stream
	    				while(std.available() > 0)
	    					log.write(std.read());
	    				while(err.available() > 0)
	    					errlog.write(err.read());
	    			}
	    			System.out.println("*** matlab exit value is " + exitVal + " ***");
	    			System.out.println("*** end matlab: " + System.currentTimeMillis() + " ***");
				}
    			catch(Exception e) {
    				// The failure is only printed; control continues to the exit-code check, which
    				// then sees exitVal as -1.
    				System.err.println("Problems executing MATLAB script.");
    				e.printStackTrace();
    			}
				finally {
					// The log streams are closed before errFile is read back below.
					if (log != null)
						log.close();
					if (errlog != null)
						errlog.close();
					if (std != null)
						std.close();
					if (err != null)
						err.close();
				}

				File errLogFile = new File(errFile);
				// A nonzero exit or any bytes on MATLAB's standard error both count as failure:
				// the results are blanked, the error log's text is appended to the error message,
				// and a RemoteException is thrown.
				if (exitVal != 0 || (errLogFile.exists() && errLogFile.length()!=0)) {
					if(p != null)
						p.destroy();
					// return if errors are found
					result.setClassScoreTarget("");
					result.setConfusion("");
					result.setTrainTestLoss("");
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(errFile)));
					String errMsgFromFile = "";
					String line = "";
					while((line = br.readLine()) != null)
						errMsgFromFile += line + "\n";
					br.close();
					result.setErrorMessage(result.getErrorMessage() + "\n" + MATLAB_ERROR + ":exit code=" + exitVal + "\n" + errMsgFromFile);
					System.out.println(result.getErrorMessage() + "\n" + MATLAB_ERROR + ":exit code=" + exitVal + "\n" + errMsgFromFile);
					throw new RemoteException(MATLAB_ERROR + "exit code=" + exitVal);
				}
    			
    			// After MATLAB exits, each result file is checked every pollingInterval (10 s) for
    			// up to howLongToWait (15 min); a file that never appears ends in the timeout
    			// failure below.
    			File classscore = new File(output_classscore);
    			File confusion = new File(output_confusion);
    			File traintestloss = new File(output_traintestloss);
    			StringBuilder classscoreContent = new StringBuilder();
    			StringBuilder confusionContent = new StringBuilder();
    			StringBuilder traintestlossContent = new StringBuilder();
    			boolean processedClassscore = false;
    			boolean processedConfusion = false;
    			boolean processedTraintestloss = false;
    			long starttime = System.currentTimeMillis();
    			// Reset here so read failures for individual files can be appended to it.
    			result.setErrorMessage("");
    			// poll until all three output files are processed or the waiting time runs out
    			while((System.currentTimeMillis() - starttime) < howLongToWait && 
    					(!processedClassscore || !processedConfusion || !processedTraintestloss)) {    				
    				// check if output files are here and load whatever we get from output files to memory
	    			if(classscore.exists() && !processedClassscore) {
	    				BufferedReader br = null;
	    				try {
	    					br = new BufferedReader(new InputStreamReader(new FileInputStream(classscore)));
	    					String line = null;
	    					while((line = br.readLine()) != null) {
	    						classscoreContent.append(line);
	    						classscoreContent.append("\n");	
	    					}
	    				}
	    				catch(Exception e) {					
	    					result.setErrorMessage(result.getErrorMessage() + "\nCannot process class scores.");
	    					System.err.println("Cannot process class scores.");
	    				}
	    				finally {
	    					if(br != null)
	    						br.close();
	    					// The file counts as processed and is deleted even if reading failed.
	    					// That way it is not read twice, and the next call only sees files its
	    					// own run wrote; the appended note reports the read failure.
	    					processedClassscore = true;
	    					classscore.delete();
	    				}
	    			}
	    			
	    			if(confusion.exists() && !processedConfusion) {
	    				BufferedReader br = null;
	    				try {
	    					br = new BufferedReader(new InputStreamReader(new FileInputStream(confusion)));
	    					String line = null;
	    					while((line = br.readLine()) != null) {
	    						confusionContent.append(line);
	    						confusionContent.append("\n");
	    					}
	    				}
	    				catch(Exception e) {
	    					result.setErrorMessage(result.getErrorMessage() + "\nCannot process confusion.");
	    					System.err.println("Cannot process confusion matrix.");
	    				}
	    				finally {
	    					if(br != null)	
	    						br.close();
	    					processedConfusion = true;
	    					confusion.delete();
	    				}
	    			}
	    			
	    			if(traintestloss.exists() && !processedTraintestloss) {
	    				BufferedReader br = null;
	    				try {
	    					br = new BufferedReader(new InputStreamReader(new FileInputStream(traintestloss)));
	    					String line = null;
	    					while((line = br.readLine()) != null) {
	    						traintestlossContent.append(line);
	    						traintestlossContent.append("\n");
	    					}
	    				}
	    				catch(Exception e) {
	    					result.setErrorMessage(result.getErrorMessage() + "\nCannot process train test loss.");
	    					System.err.println("Cannot process train test loss.");
	    				}
	    				finally {
	    					if(br != null)
	    						br.close();
	    					processedTraintestloss = true;
	    					traintestloss.delete();
	    				}
	    			}
	    			
	    			// check again since all these files should be ready in roughly the same time
	    			if(processedClassscore && processedConfusion && processedTraintestloss)
	    				break;
	    			else {
		    			Thread.sleep(pollingInterval);
	    			}
    			}

    			// Reached only on timeout, since every file that appears is marked processed
    			// whether or not it was read cleanly.
    			if(!processedClassscore || !processedConfusion || !processedTraintestloss) {
    				// here if anything unexpected happens, an exception will be thrown
    				result.setClassScoreTarget("");
    				result.setConfusion("");
    				result.setTrainTestLoss("");
    				result.setErrorMessage(PROCESS_ERROR);
    				throw new RemoteException(PROCESS_ERROR);
    			}
			
    			// all three files exist and successfully processed
    			result.setClassScoreTarget(classscoreContent.toString().trim());
    			result.setConfusion(confusionContent.toString().trim());
    			result.setTrainTestLoss(traintestlossContent.toString().trim());    			
	        	System.out.println("Finished NetBoost Analysis.");
    		
		        // cleanup
		        if(p != null) p.destroy();
	        	System.out.println("Terminated MatLab process");
    		
        } catch (Exception e) {
        	e.printStackTrace();
            throw new RemoteException("Error creating NetBoostResults.");
        }
        
        return result;
	}
	
	/**
	 * Produces a MATLAB concatenation such as ['a''b'] for a'b. Each quote is doubled, and control
	 * characters and DEL are emitted as char(code) between closed and reopened literals, e.g.
	 * "a<tab>b" becomes ['a' char(9) 'b']. A null value becomes ['null'] via String.valueOf.
	 */
	private static String toMatlabString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("['");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'')
				sb.append("''");
			else if (c < 0x20 || c == 0x7f)
				sb.append("' char(").append((int) c).append(") '");
			else
				sb.append(c);
		}
		sb.append("']");
		return sb.toString();
	}

	/**
	 * Returns the first NETBOOST_MODELS entry containing the trimmed token anywhere,
	 * case-sensitively, or "" when none does. Order matters: "DM" matches "DMC(N,m,rand)" before
	 * "DMR", and "N" matches the first entry. An empty token would match the first entry, but
	 * execute skips blank tokens.
	 */
	private String findModelCmd(String model) {
		String result = "";
		int pos = -1;
		for(int i=0; i<NETBOOST_MODELS.length; i++) {
			pos = NETBOOST_MODELS[i].indexOf(model.trim());
			if(pos>=0) {
				result = NETBOOST_MODELS[i];
				break;
			}			
		}
		return result;
	}	

}
