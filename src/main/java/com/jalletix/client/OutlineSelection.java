/*
 * Items are matched with ==, so an equal but different object does not count as the same row.
 */
package com.jalletix.client;

import java.util.List;

/** Restores an outline selection by object identity, falling back to the nearest visible ancestor. */
final class OutlineSelection {
  record Item(Object identity, int depth) {}

  private OutlineSelection() {}

  static int restore(List<Item> before, List<Item> after, Object selected) {
    int visible = indexOf(after, selected);
    if (visible >= 0) return visible;

    int previous = indexOf(before, selected);
    if (previous >= 0) {
      int depth = before.get(previous).depth();
      // Walks backward through the old list and accepts only items shallower than the last one
      // accepted, so it tries the parent first, then the grandparent. For example, with depths 0,
      // 1, 2 and the depth-2 item gone, it tries the depth-1 item, then the depth-0 item.
      for (int index = previous - 1; index >= 0; index--) {
        Item candidate = before.get(index);
        if (candidate.depth() < depth) {
          depth = candidate.depth();
          visible = indexOf(after, candidate.identity());
          if (visible >= 0) return visible;
        }
      }
    }
    // If nothing is found, the first row is used, or -1 when the new list is empty.
    return after.isEmpty() ? -1 : 0;
  }

  private static int indexOf(List<Item> items, Object identity) {
    for (int index = 0; index < items.size(); index++) {
      if (items.get(index).identity() == identity) return index;
    }
    return -1;
  }
}
