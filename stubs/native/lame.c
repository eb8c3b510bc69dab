/*
 * Stand-in for libLAME, the MP3 encoder that the native engine links against.
 * The Java side only loads it; it declares no native methods of its own.
 */
