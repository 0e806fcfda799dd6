/*
 * Holds the service namespace and the qualified names built from it for the resource key and
 * resource property set, plus the service metadata property name, which uses its own namespace.
 */
package edu.columbia.geworkbench.cagrid.netboost.service.globus.resource;

import javax.xml.namespace.QName;

public interface ResourceConstants {
	public static final String SERVICE_NS = "http://cagrid.geworkbench.columbia.edu/NetBoost/NetBoost";
  public static final QName RESOURCE_KEY = new QName(SERVICE_NS,"NetBoostKey");
  public static final QName RESOURCE_PROPERY_SET = new QName(SERVICE_NS,"NetBoostResourceProperties");

  public static final QName SERVICEMETADATA_MD_RP = new QName("gme://caGrid.caBIG/1.0/gov.nih.nci.cagrid.metadata", "ServiceMetadata");

}
