/*
 * Holds one shared UxDto, set through setUxDto, and hands out its navigation bar's left and right
 * entry lists. Each getter copies the current list into a static field when the DTO has it and
 * otherwise returns what that field last held, which starts as an empty list.
 */
package com.belnodex.platform.ui.style;

import com.belnodex.platform.model.dto.ux.UxDto;
import com.belnodex.platform.model.dto.ux.UxNavigationBarEntryDto;
import com.belnodex.platform.model.dto.ux.UxNavigationRuleEntryDto;

import java.util.ArrayList;
import java.util.List;

public class UxNavigationCache {

    private static Object lock = new Object();
    private static UxNavigationCache instance = null;
    private static List<UxNavigationBarEntryDto> leftNavigationEntries = new ArrayList<UxNavigationBarEntryDto>();;
    private static List<UxNavigationBarEntryDto> rightNavigationEntries = new ArrayList<UxNavigationBarEntryDto>();;
    private static List<UxNavigationRuleEntryDto> navigationRules = new ArrayList<UxNavigationRuleEntryDto>();;
    /**
     * Starts as an empty UxDto so the getters can run before setUxDto is called.
     */
    private UxDto uxDto = new UxDto();

    private UxNavigationCache() {

    }

    public static UxNavigationCache getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UxNavigationCache();
                }
            }
        }
        return instance;
    }

    public void setUxDto(UxDto uxDto) {
        this.uxDto = uxDto;
    }

    public List<UxNavigationBarEntryDto> getLeftNavigationEntries() {
        // Left entries come from the bar's other list. Once a non-null list has been cached it
        // keeps being returned even if a later DTO has no navigation bar.
        if (this.uxDto.getNavigationBar() != null && this.uxDto.getNavigationBar().getOther() != null) {
            this.leftNavigationEntries = this.uxDto.getNavigationBar().getOther();
        }
        return leftNavigationEntries;
    }

    public List<UxNavigationBarEntryDto> getRightNavigationEntries() {
        if (this.uxDto.getNavigationBar() != null && this.uxDto.getNavigationBar().getRightMenu() != null) {
            this.rightNavigationEntries = this.uxDto.getNavigationBar().getRightMenu();
        }
        return rightNavigationEntries;
    }

}
