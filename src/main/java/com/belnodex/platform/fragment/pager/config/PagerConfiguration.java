/*
 * Serializable holder of a section plus paging settings and string parameters, so a pager fragment
 * can carry it in its argument Bundle.
 */
package com.belnodex.platform.fragment.pager.config;

import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.io.Serializable;
import java.util.Map;

public class PagerConfiguration implements Serializable {
	
	private SectionDto section;
	/**
	 * Stored as Integer, so getStartPage returns null until setStartPage has been called.
	 */
	private Integer startPage;
	private Map<String, String> parameters;
    /**
     * Used by VerticalPagerFragment as its pager's offscreen page limit.
     */
    private int position;
	
	public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position=position;
    }

    public SectionDto getSection() {
		return section;
	}
	
	public void setSection(SectionDto section) {
		this.section = section;
	}
				
	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}
	
	public Integer getStartPage() {
		return this.startPage;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
