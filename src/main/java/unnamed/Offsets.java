/*
 * Package-private mutable start and end ints, both starting at zero.
 */
package unnamed;

class Offsets {
	int start = 0;
	int end = 0;
}
