package gov.nih.nci.cagrid.metadata.security;

/**
 * Stand-in for the grid framework's service security metadata, which no registry serves. It holds
 * no members, since none is called here.
 */
public class ServiceSecurityMetadata {
}
