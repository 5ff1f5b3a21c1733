package com.ge.ProficySCADA.gomax;

/**
 * The engine's GOMAX side. HostConnecter.hostConnectionWorker constructs it before the session
 * starts.
 */
public class GOMAXNativeInterface
{
	/**
	 * Holds no state, so building one only allocates it.
	 */
	public GOMAXNativeInterface()
	{
	}
}
