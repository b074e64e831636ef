package it.rcs.verticali.drawer;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.model.dto.drawer.DrawerMenuGroupDto;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.model.dto.structure.section.SectionGroupDto;
import com.belnodex.platform.util.SectionHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DrawerMenuBuilder builds a drawer menu for a structure according to the business rules.
 * <p>
 *
 * <b>How it works</b>
 * <ul>
 * <li> get structure settings </li>
 * <li> apply business rules </li>
 * <li> return the built menu </li>
 * </ul>
 */


public class DrawerMenuBuilder {
    /**
     * Grows across setGroups calls and is never cleared. A repeated group id keeps the last group
     * given.
     */
    private Map<String, SectionGroupDto> groupsById = new LinkedHashMap<String, SectionGroupDto>();
    private List<SectionDto> sections = new ArrayList<SectionDto>();
    private List<SectionDto> visibleSections = new ArrayList<SectionDto>();
    private List<SectionDto> hiddenSections = new ArrayList<SectionDto>();


    private void addItem(DrawerMenuGroupDto group, DrawerMenuItemDto item) {
        group.getItems().add(item);
    }

    private boolean hasSectionGroup(SectionDto section) {
        return section.getGroupId() != null;
    }

    /**
     * Builds the menu.
     */
    public List<IDrawerMenu> buildMenu() {
        // Cleared on each build so repeated calls do not pile up sections from earlier runs.
        hiddenSections.clear();
        visibleSections.clear();

        Map<String, IDrawerMenu> menuMap = new LinkedHashMap<String, IDrawerMenu>();

        long now = PlatformState.getInstance().now();

        for (SectionDto section : sections) {
            boolean visible = SectionHelper.isSectionVisible(section, now) &&
                    SectionHelper.isWithinDateRange(section, now);

            if (visible) {  // is the section visible?
                visibleSections.add(section);

                DrawerMenuItemDto item = createItem(section.getId(), section.getSectionTitle());

                if (hasSectionGroup(section)) { // is the visible section in a group?
                    SectionGroupDto sectionGroup = findGroup(section);
                    // Groups are keyed by the section group id. createGroup stores that id as the
                    // title, so the put below uses the same key.
                    DrawerMenuGroupDto group = (DrawerMenuGroupDto) menuMap.get(sectionGroup.getId());

                    if (group == null) {// create a new group
                        group = createGroup(sectionGroup.getId(), sectionGroup.getGroupTitle());
                        menuMap.put(group.getTitle(), group);
                    }

                    addItem(group, item);   // add the item to the group
                } else {
                    // Keyed by section id, so a later section with the same id replaces the
                    // earlier entry but keeps its original position. Ungrouped items stay in the
                    // map, but flattenGroups drops them.
                    menuMap.put(item.getTitle(), item);
                }
                continue;
            }

            // Only sections outside their date range are recorded as hidden. A section rejected by
            // isSectionVisible alone lands in neither list.
            if (!SectionHelper.isWithinDateRange(section, now)) { // is the section outside the date range?
                hiddenSections.add(section);
            }
        }

        return flattenGroups(menuMap);  // return only the items found in the groups
    }

    /**
     * Returns the items of each group, with groups in first-seen order. Standalone items and the
     * group entries themselves are not returned.
     */
    private List<IDrawerMenu> flattenGroups(Map<String, IDrawerMenu> menuMap) {
        List<IDrawerMenu> flattened = new ArrayList<IDrawerMenu>();

        // flatten the group structures
        for (IDrawerMenu menu : new ArrayList<IDrawerMenu>(menuMap.values())) {
            if (menu.isGroup())
                flattened.addAll(((DrawerMenuGroupDto) menu).getItems());

        }
        return flattened;
    }

    /**
     * The title holds the section id and the subtitle the display title, the same convention as
     * DrawerController.buildSectionItems.
     */
    private DrawerMenuItemDto createItem(String title, String subtitle) {
        DrawerMenuItemDto item = new DrawerMenuItemDto();
        item.setTitle(title);
        item.setSubtitle(subtitle);
        return item;
    }

    private DrawerMenuGroupDto createGroup(String title, String subtitle) {
        DrawerMenuGroupDto group = new DrawerMenuGroupDto();
        group.setTitle(title);
        group.setSubtitle(subtitle);
        return group;
    }

    private SectionGroupDto findGroup(SectionDto section) {
        return groupsById.get(section.getGroupId());
    }

    /**
     * Sets the structure sections groups.
     *
     * @param groups the structure sections groups.
     * @return the instance of the DrawerMenuBuilder.
     */
    public DrawerMenuBuilder setGroups(List<SectionGroupDto> groups) {
        for (SectionGroupDto group : groups) {
            groupsById.put(group.getId(), group);
        }
        return this;
    }

    /**
     * Sets the structure sections.
     *
     * @param sections the structure sections.
     * @return the instance of the DrawerMenuBuilder.
     */
    public DrawerMenuBuilder setSections(List<SectionDto> sections) {
        // Keeps the caller's list reference rather than copying it.
        this.sections = sections;
        return this;
    }
}
