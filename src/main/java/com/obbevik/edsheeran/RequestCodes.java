/*
 * Hands out request codes 1, 2, 3 and onward; the atomic counter keeps concurrent calls distinct.
 */
package com.obbevik.edsheeran;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

  private static final AtomicInteger LAST = new AtomicInteger();

  private RequestCodes() {
  }

  public static int next() {
    return LAST.incrementAndGet();
  }
}
