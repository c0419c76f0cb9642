/*
 * Mutable pair of public int fields, low and high, both zero initially.
 */
package unnamed;

class Block {
    public int low = 0;
    public int high = 0;
}
