package com.belnodex.platform.util;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.model.dto.drawer.DrawerMenuGroupDto;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.model.dto.structure.section.SectionGroupDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a flat drawer list in which each group entry is followed directly by its items, in the
 * order of the sections.
 */
public class DrawerMenuBuilder {

    /*
     * Criteri settings:
     * 1. Nascondi sezioni esterne alla validita temporale.
     * 2. Nascondi sezioni non visibili senza data validita.
     * 3. Mostra nel menu le sezioni visibili
     * 4. Mostra nel menu i gruppi che hanno almeno una sezione al loro interno
     * -- Mostra tutto cio nel menu
     */

    /**
     * key: id del gruppo <br>
     * value: gruppo
     */
    private Map<String, SectionGroupDto> sectionGroups;

    /** Sezioni */
    private List<SectionDto> sections;

    /** Sezioni visibili (al termine del calcolo) */
    private List<SectionDto> visibleSections;

    /** Sezioni nascoste dal menu (al termine del calcolo) */
    private List<SectionDto> hiddenSections;

    public DrawerMenuBuilder() {
        sectionGroups = new LinkedHashMap<>();

        sections = new ArrayList<>();
        visibleSections = new ArrayList<>();
        hiddenSections = new ArrayList<>();
    }

    /**
     * Aggiunge un menu item ad un gruppo.
     */
    private void addItemToGroup(DrawerMenuGroupDto group, DrawerMenuItemDto item) {
        group.getItems().add(item);
    }

    /**
     * Verifica se la sezione ha un group-id non nullo.
     */
    private boolean hasSectionGroup(SectionDto section) {
        return section.getGroupId() != null;
    }

    /**
     * Costruisce il menu
     */
    public List<IDrawerMenu> buildMenu() {

        // Both lists are rebuilt on every call, so they hold only the result of the latest build.
        hiddenSections.clear();
        visibleSections.clear();

        // LinkedMap permette secondo la documentazione di mantenere
        // l'ordine di inserimento, per cui prendo l'ordine degli item
        // del menu in base all'ordine delle sezioni reperite.
        Map<String, IDrawerMenu> menu = new LinkedHashMap<>();

        // A single timestamp for the whole pass keeps all date checks consistent with each other.
        long currentTime = PlatformState.getInstance().now();

        for(SectionDto section : sections) {
            if(SectionHelper.isSectionVisible(section, currentTime) && SectionHelper.isWithinDateRange(section, currentTime)) {
                visibleSections.add(section);
            } else {
                // A section inside its date range but not shown on the menu is skipped without
                // going into hiddenSections; only out-of-range sections are recorded as hidden.
                if(SectionHelper.isWithinDateRange(section, currentTime)) {
                    continue;
                } else {
                    hiddenSections.add(section);
                }

                // esclude la sezione dal menu se
                // la sezione è esterna alla validità temporale, oppure
                // il flag deputato alla visualizzazione della sezione non è impostato
                continue;
            }

            DrawerMenuItemDto item = createMenuItem(section.getId(), section.getSectionTitle());

            if(hasSectionGroup(section)) {
            // la sezione ha almeno un gruppo
                SectionGroupDto actGroup = findSectionGroup(section);
                // Groups are looked up by group id, but stored below under the title, which
                // createMenuGroup sets to that same id, so the two keys match.
                DrawerMenuGroupDto drawerMenuGroup = (DrawerMenuGroupDto) menu.get(actGroup.getId());

                if(drawerMenuGroup == null) {
                // il menu non possiede il gruppo specificrato

                    drawerMenuGroup = createMenuGroup(actGroup.getId(), actGroup.getGroupTitle());
                    // A group first takes its place in the menu at the position of its first
                    // visible section; later sections of that group are appended to it.
                    menu.put(drawerMenuGroup.getTitle(), drawerMenuGroup);
                }

                addItemToGroup(drawerMenuGroup, item);
            } else {
                // Ungrouped items are keyed by section id, so a later section with the same id
                // replaces the earlier one while keeping its original position.
                menu.put(item.getTitle(), item);
            }
        }

        return flattenMenu(menu);
    }

    /**
     * Quando incontra un gruppo, inserisce le sezioni che fanno capo a quel gruppo subito di seguito.
     */
    private List<IDrawerMenu> flattenMenu(Map<String, IDrawerMenu> menu) {
        List<IDrawerMenu> drawerMenus = new ArrayList<>();

        // Groups added to the menu always have at least one item, so an empty group never appears
        // in the output.
        List<IDrawerMenu> tmpList = new ArrayList<>(menu.values());
        for(IDrawerMenu iDrawerMenu : tmpList) {
            drawerMenus.add(iDrawerMenu);

            if(iDrawerMenu.isGroup()) {
                DrawerMenuGroupDto group = (DrawerMenuGroupDto) iDrawerMenu;

                drawerMenus.addAll(group.getItems());
            }
        }

        return drawerMenus;
    }

    /**
     * Crea e ritorna un menu item.
     */
    private DrawerMenuItemDto createMenuItem(String sectionId, String title) {
        DrawerMenuItemDto item = new DrawerMenuItemDto();
        // The title holds the id and the subtitle holds the display title; the map keys and
        // lookups depend on this.
        item.setTitle(sectionId);
        item.setSubtitle(title);

        return item;
    }

    /**
     * Crea e ritorna un menu group.
     */
    private DrawerMenuGroupDto createMenuGroup(String groupId, String title) {
        DrawerMenuGroupDto group = new DrawerMenuGroupDto();
        group.setTitle(groupId);
        group.setSubtitle(title);

        return group;
    }

    /**
     * Trova e ritorna un gruppo di sezione. <br>
     *
     * Nota: se la sezione contiene un ID di gruppo non nullo, ci si aspetta che tale ID sia presente tra <br>
     * i gruppi di sezione disponibili, in caso contrario ritorna null .
     */
    private SectionGroupDto findSectionGroup(SectionDto section) {
        SectionGroupDto existingGroup = sectionGroups.get(section.getGroupId());

        return existingGroup;
    }

    /**
     * Imposta la lista dei gruppi disponibili.
     */
    public DrawerMenuBuilder setSectionGroups(List<SectionGroupDto> groups) {
        // A repeated group id replaces the earlier group; groups already set are not cleared on
        // repeated calls.
        for(SectionGroupDto group : groups) {
            sectionGroups.put(group.getId(), group);
        }

        return this;
    }

    /**
     * Imposta la lista delle sezioni da visualizzare nel menu.
     */
    public DrawerMenuBuilder setSections(List<SectionDto> sections) {
        // The list is stored by reference, so changes the caller makes to it later affect the next
        // build.
        this.sections = sections;

        return this;
    }

}
