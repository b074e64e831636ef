/*
 * Callback for a byte size; HdThumb reports thumbnail lengths through onSize.
 */
package com.lansano.content;

public interface SizeListener {
  public void onSize(long size);
}
