/*
 * Declares an empty public class; instances hold no state and offer no methods.
 */
package edu.columbia.geworkbench.cagrid.anova;

public class AnovaResult {
}
