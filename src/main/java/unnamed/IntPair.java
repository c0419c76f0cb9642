/*
 * Mutable pair of public int fields, left and right, both zero initially.
 */
package unnamed;

class IntPair {
	public int left = 0;
	public int right = 0;
}
