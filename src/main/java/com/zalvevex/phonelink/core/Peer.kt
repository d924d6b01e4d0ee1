package com.zalvevex.phonelink.core

/**
 * Where a sibling mesh node is said to be.
 *
 * @property address host of the peer, with no scheme or path.
 * @property via     which kind of address this is, shown verbatim.
 */
data class Peer(val address: String, val via: String)
