/*
 * Single play mode, streaming through AudioService.
 */
package com.renbelix.narodnamuzika;

/**
 * How the station screens play: every screen streams through AudioService.
 */
public enum PlayerType
{
	STREAM
}
