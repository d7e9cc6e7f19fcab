/*
 * Stand-in for Google Analytics v3's Tracker (that SDK was only a download, not served by a
 * registry): the type alone, as DalnoNix.packageVersion takes one.
 */
package com.google.analytics.tracking.android;

/**
 * An empty body in this stub, unlike Google Analytics v3's Tracker, which sends hits through send.
 */
public class Tracker {
}
