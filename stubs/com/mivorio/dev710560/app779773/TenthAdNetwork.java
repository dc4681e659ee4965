package com.mivorio.dev710560.app779773;

/** Stand-in for the tenth ad network of the fallback order; it shows no ads. */
final class TenthAdNetwork extends AdNetwork {
}
