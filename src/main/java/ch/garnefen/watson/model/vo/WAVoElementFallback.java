/*
 * Pairs a cluster with an index inside it.
 */
package ch.garnefen.watson.model.vo;

public class WAVoElementFallback {
	public WAVoCluster voCluster;
	public int index;
}
