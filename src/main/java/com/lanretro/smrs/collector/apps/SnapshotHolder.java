/*
 * Declares an empty package-private class with no members.
 */
package com.lanretro.smrs.collector.apps;

final class SnapshotHolder {
}
