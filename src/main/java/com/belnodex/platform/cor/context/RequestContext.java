/*
 * Mutable holder for request-scoped resources handed to each chain step: the StepLogger used on
 * failures, the section, the page, string parameters and the index. Section and page can only be
 * written here, since this class has no getters for them.
 */
package com.belnodex.platform.cor.context;

import com.belnodex.platform.cor.cache.Processor.StepLogger;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.util.Map;

public class RequestContext {
    // 各种请求级别的上下文资源
    public StepLogger getErrorHandler() { return errorHandler; }
    public void setErrorHandler(StepLogger l) { this.errorHandler = l; }

    public void setSection(SectionDto s) { this.section = s; }

    public void setPage(PageDto p) { this.page = p; }

    public Map<String, String> getParams() { return params; }
    public void setParams(Map<String, String> p) { this.params = p; }

    public IndexPdeipDto getIndex() { return index; }
    public void setIndex(IndexPdeipDto i) { this.index = i; }

    /**
     * Steps call logError on this in their catch blocks, so it must be set before a chain runs or
     * those paths throw NullPointerException.
     */
    private StepLogger errorHandler;
    private SectionDto section;
    private PageDto page;
    private Map<String, String> params;
    private IndexPdeipDto index;
}
