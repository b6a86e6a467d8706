/*
 * Stand-in for bindroid.BindingMode of the repackaged bindroid data-binding library (not served).
 */
package bindroid;

public enum BindingMode {
	ONE_WAY, TWO_WAY
}
