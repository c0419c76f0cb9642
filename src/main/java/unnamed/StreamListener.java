package unnamed;

interface StreamListener {
}
