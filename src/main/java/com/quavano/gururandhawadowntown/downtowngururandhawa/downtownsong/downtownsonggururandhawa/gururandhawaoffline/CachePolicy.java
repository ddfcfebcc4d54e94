/*
 * A stateless static check that has a private constructor; callers that gate downloads on it never
 * see false.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Whether tracks may be downloaded for offline use. This app always allows it.
 */
public final class CachePolicy
{
	private CachePolicy()
	{
	}

	public static boolean isCachingAllowed()
	{
		return true;
	}
}
