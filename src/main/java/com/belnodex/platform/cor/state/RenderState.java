/*
 * Collects a section's rendered pages with cached and validity flags, and is Serializable so the
 * whole state can be stored.
 */
package com.belnodex.platform.cor.state;

import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Responsible for managing the render state of the page.
 */
public class RenderState implements Serializable {
  private boolean cached;
  private SectionDto section;
  /**
   * Starts empty so getPageCount is 0 before any addPage.
   */
  private String[] pages = new String[0];

  private boolean skipCache = false;
  private boolean valid = true;

  public void setCached(boolean cached) {
    this.cached = cached;
  }

  public boolean getCached() {
    return cached;
  }

  public SectionDto getSection() {
    return section;
  }

  public void setSection(SectionDto section) {
    this.section = section;
  }

  public void setPages(String[] pages) {
    this.pages = pages;
  }

  /**
   * Copies into an array one longer on every call and puts the content last, so n additions make n
   * copies.
   */
  public void addPage(String content) {
    pages = Arrays.copyOf(pages, pages.length + 1);
    pages[pages.length - 1] = content;
  }

  public int getPageCount() {
    return pages.length;
  }

  /**
   * Validity is an AND over every call: after true, false, true it is false, and nothing here sets
   * it back to true.
   */
  public void updateValid(boolean valid) {
    this.valid = this.valid && valid;
  }

  public boolean isValid() {
    return valid;
  }


}
