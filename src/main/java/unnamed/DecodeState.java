/*
 * Mutable working state for decoding: an 81,920-int window, sixteen preallocated Block slots and a
 * 1024-int cache are created eagerly, while the token, length and frame arrays start null.
 */
package unnamed;

class DecodeState {
    public int[] window = new int[80 * 1024];
    public int position;
    public Block[] slots = new Block[16];
    public int[] tokens;
    public int index;
    public int[] lengths;
    public int count;
    public int length;
    public int offset;
    public int height;
    public Frame[] frames;
    public int depth;
    public int limit;
    public int[] cache = new int[1024];

    public DecodeState() {
        for (int i = 0; i < this.slots.length; i++)
            this.slots[i] = new Block();
    }
}
