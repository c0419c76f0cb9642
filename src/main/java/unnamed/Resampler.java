package unnamed;

class Resampler {
}
