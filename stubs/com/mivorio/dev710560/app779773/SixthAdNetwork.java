package com.mivorio.dev710560.app779773;

/** Stand-in for the sixth ad network of the fallback order; it shows no ads. */
final class SixthAdNetwork extends AdNetwork {
}
