/*
 * Keeps a static list of swipe timestamps in milliseconds, shared by all callers. record() appends
 * one timestamp per swipe, getState() rates the current pace against the current time, and clear()
 * starts over.
 */
package jp.quatenex.linecamera.android.gallery.util;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * It process swipe related things
 *
 */
public class SwipeUtils {

  public static final int NORMAL = 0;

  public static final int FAST = 1;

  private static List<Long> listSwipeTime = new LinkedList<Long>();

  public static int getState() {
    // At least three recorded swipes are needed before the pace can be rated. With fewer, the
    // result is NORMAL.
    if (listSwipeTime.size() <= 2) {
      return NORMAL;
    }
    int average = getAverageInterval(listSwipeTime.get(listSwipeTime.size() - 1), 1);
    if (average <= 200) {
      return FAST;
    }

    // Second test: time since the third-newest swipe divided by 3. For example, 1500 ms gives 500,
    // which is at most 600, so the result is FAST.
    average = getAverageInterval(listSwipeTime.get(listSwipeTime.size() - 3), 3);
    if (average <= 600) {
      return FAST;
    }
    return NORMAL;
  }

  public static void clear() {
    listSwipeTime.clear();
  }

  public static void record() {
    listSwipeTime.add(Calendar.getInstance().getTime().getTime());
    // When the list reaches 20 entries the ten oldest are dropped, so it stays between 10 and 19
    // entries.
    if (listSwipeTime.size() >= 20) {
      for (int i = 0; i < 10; i++) {
        listSwipeTime.remove(0);
      }
    }
  }

  private static int getAverageInterval(long prevSwipe, int count) {
    long currentTime = Calendar.getInstance().getTime().getTime();
    return (int) (currentTime - prevSwipe) / count;
  }
}
