package br.com.renlavio.ponto.replicador.core;

/**
 * Replication shown on a screen: the screen that follows the replication's status.
 */
public class ReplicadorSincronoDialogPadrao {

    /** A screen that the replication controllers take as listener (addListener). */
    public interface IOnActivityStatus {
    }
}
