package com.mivorio.dev710560.app779773;

/** Stand-in for the fifth ad network of the fallback order; it shows no ads. */
final class FifthAdNetwork extends AdNetwork {
}
