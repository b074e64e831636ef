/*
 * Caches the platform sections flagged to show on swipe, together with each one's index in the
 * full platform list, so sections.get(k) sits at platform index indices.get(k). loadSections fills
 * the two lists once, and only when both are empty and the platform state is loaded. clear resets
 * them so that the next load rereads the platform.
 */
package it.rcs.verticali.section;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.util.ArrayList;
import java.util.List;

public class SectionRepository {

    private List<SectionDto> sections;

    private ArrayList<Integer> indices;

    private static class InstanceHolder {
        private static final SectionRepository instance = new SectionRepository();
    }

    public static SectionRepository getInstance() {
        return InstanceHolder.instance;
    }

    private SectionRepository() {
        this.sections = new ArrayList<SectionDto>();
        this.indices = new ArrayList<Integer>();
    }

    public void loadSections() {
        if (this.sections.size() == 0 && this.indices.size() == 0) {
            if (PlatformState.getInstance().isLoaded()) {

                List<SectionDto> sections = PlatformState.getInstance().getSections();
                // Example: platform sections A (shown), B (not shown) and C (shown) give sections
                // [A, C] and indices [0, 2].
                for (int i = 0; i < sections.size(); ++i) {
                    if (sections.get(i).isShowOnSwipe()) {
                        this.sections.add(sections.get(i));
                        this.indices.add(i);
                    }
                }
            }
        }
    }

    /**
     * New lists are made, so lists obtained earlier from the getters keep their old contents.
     */
    public void clear() {
        sections = new ArrayList<SectionDto>();
        indices = new ArrayList<Integer>();
    }

    public List<SectionDto> getSections() {
        return sections;
    }

    public ArrayList<Integer> getIndices() {
        return indices;
    }
}
