/*
 * Adds one to the count held by a RateLimiter, wrapping to zero instead of overflowing, then logs
 * the new count under the AnrDetector tag.
 */
package com.apptimize;

class CounterIncrementTask extends Counter {
  final RateLimiter rateLimiter;

  private static final String text;

  // Decodes the XOR-masked string constant.
  static {
    char[] values = "".toCharArray();
    int n = values.length;
    for (int i = 0; n > i; i++) {
      int key = xorKey(i % 5);
      values[i] = (char) (values[i] ^ key);
    }
    text = new String(values).intern();
  }

  private static int xorKey(int c) {
    switch (c) {
      case 0:
        return 95;
      case 1:
        return 99;
      case 2:
        return 77;
      case 3:
        return 80;
      default:
        return 65;
    }
  }

  CounterIncrementTask(RateLimiter rateLimiter) {
    this.rateLimiter = rateLimiter;
  }

  @Override
  public void run() {
    // For example, 5 becomes 6, but Integer.MAX_VALUE becomes 0, so the count never turns
    // negative.
    RateLimiter.setCount(this.rateLimiter, RateLimiter.getCount(this.rateLimiter) == Integer.MAX_VALUE ? 0 : RateLimiter.getCount(this.rateLimiter) + 1);
    Logger.info(AnrDetector.tag, text + RateLimiter.getCount(this.rateLimiter));
  }
}
