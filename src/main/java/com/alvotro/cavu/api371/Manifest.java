/*
 * Holds the permission name used to receive map data, as a constant.
 */
package com.alvotro.cavu.api371;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="com.alvotro.cavu.permission.MAPS_RECEIVE";
	}
}
