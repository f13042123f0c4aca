/*
 * Plain data holder: player id, intimacy, and a nexus name and id.
 */
package org.cocos2dx.tests;

class PlayerReleation {
	int playerId;
	int intimacy;
	String nexusname;
	int nexusid;
	
	public PlayerReleation(){
	}

	
}
