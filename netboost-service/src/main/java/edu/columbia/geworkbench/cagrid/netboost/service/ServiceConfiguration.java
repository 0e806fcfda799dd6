package edu.columbia.geworkbench.cagrid.netboost.service;

/**
 * The service's configuration, looked up from the JNDI context.
 */
public class ServiceConfiguration {
}
