package dortanix.jwutils.swing;

import java.awt.Component;

/**
* A container that tells JWAutomate how to search and screenshot its insides
*/
public interface JWAutomatable {

	/** false to leave the children out of screenshot dumps and out of searches made from this container */
	public boolean grabScreenShotsOfChildren();

	/** The children to screenshot and search (in place of, or besides, the plain child components) */
	public Component[] getChildComponents();
}
