/*
 * Decides whether a section is downloaded, shown in the menu and currently valid, removes sections
 * meant for another device class, and announces section changes. Sections come from PlatformState
 * by order number. isSectionVisible and isWithinDateRange together pick the sections a menu shows.
 */
package com.belnodex.platform.util;

import android.content.Context;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.conf.AppConstants.ScreenClass;
import com.belnodex.platform.conf.AppConstants.SectionKind;
import com.belnodex.platform.conf.AppConstants.SectionState;
import com.belnodex.platform.storage2.AppStorage;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SectionHelper {

    public static boolean isSectionDownloaded(Context context, int orderNumber) {
        PlatformState platformState = PlatformState.getInstance();
        SectionDto section = platformState.getSection(orderNumber);
        LocalPageLoader pageLoader = new LocalPageLoader(context);
        AppStorage appStorage = new AppStorage(context);

        // trovare tutte le pagine
        boolean res = true;
        for (PageDto p : section.getPages()) {
            File file;
            // Only basic-template, PDF and precompiled-template pages are checked; pages of any
            // other type do not affect the result.
            if (p.getType() == SectionKind.template_basic) {
                file = pageLoader.getPageHtmlFile(section, p);
                res = res && file.exists();
            } else if (p.getType() == SectionKind.pdf) {
                // AppStorage derives the PDF file name from the page and the platform's getPdeip
                // value.
                file = pageLoader.getNamedPageFile(section, p, appStorage.getPageFileName(p, platformState.getPdeip()));
                res = res && file.exists();
            } else if (p.getType() == SectionKind.template_precompiled) {
                file = pageLoader.getNamedPageFile(section, p, p.getContent().getName());
                res = res && file.exists();
            }
        }
        return res;
    }

    /**
     * Verifica se la sezione ha il flag di visualizzazione impostato e non è di tipo opening.
     */
    public static boolean isSectionVisible(SectionDto section, long currentTime) {
        // currentTime is not consulted; only the menu flag and the opening type decide.
        return section.isShowOnMenu() && section.getType() != SectionState.opening;
    }

    public static boolean isWithinDateRange(SectionDto section, long currentTime) {
        // A start or end date of zero or less means there is no bound on that side. Example: start
        // 100 and end 200 give true for times 100 through 200, and false at 99 and at 201, since
        // the end is inclusive.
        boolean isDateValid = true;

        // controlla data inizio validita sezione
        if(section.getStartDate() > 0 && currentTime < section.getStartDate()) {
            isDateValid = false;
        }

        // controlla data fine validita sezione
        if(section.getEndDate() > 0) {
            isDateValid = isDateValid && currentTime <= section.getEndDate();
        }

        return isDateValid;
    }

    public static void removeUnsupportedSections(StructureDto structure) {
        List<SectionDto> sectionsToBeRemoved = new ArrayList<>();
        List<SectionDto> sections = structure.getSections();

        // Sections are gathered first and removed after the loop, because removing while iterating
        // with for-each breaks the iteration on standard lists. A null device keeps the section
        // for any screen.
        for (SectionDto sec : sections) {
            if (sec.getDevice() == null)
                continue;
            else if
                (sec.getDevice() == ScreenClass.smartphone && !DeviceUtils.isSmartphone(AppContext.getInstance().getApplicationContext()))
                sectionsToBeRemoved.add(sec);
            else if
                (sec.getDevice() == ScreenClass.tablet && !DeviceUtils.isTablet(AppContext.getInstance().getApplicationContext()))
                sectionsToBeRemoved.add(sec);
        }
        sections.removeAll(sectionsToBeRemoved);
    }

    public static void notifySectionChange(int order, boolean openIt, boolean forceReload) {
        SectionDto section = PlatformState.getInstance().getSection(order);

        PlatformBroadcaster p = new PlatformBroadcaster(AppContext.getInstance().getApplicationContext());
        // openIt selects the high-priority queue, otherwise the low one; forceReload is passed
        // through unchanged.
        if (openIt)
            p.queueSectionHigh(section, forceReload);
        else
            p.queueSectionLow(section, forceReload);
    }

}
