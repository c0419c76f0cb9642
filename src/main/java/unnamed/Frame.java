package unnamed;

class Frame {
}
