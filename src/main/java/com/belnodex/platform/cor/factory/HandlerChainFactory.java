/*
 * Builds the CommandRunner chain for a page, picking the builder by overload: with a HistoryEntry
 * it uses PageChainFactory, without one PageChainFactory2.
 */
package com.belnodex.platform.cor.factory;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.execution.CommandRunner;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.HistoryEntry;

public class HandlerChainFactory {
    public static CommandRunner<ProcessingState> createChain(SectionDto section, PageDto page, IndexPdeipDto index, HistoryEntry request) {
        return PageChainFactory.buildPageChain(section, page, index, request);
    }
    public static CommandRunner<ProcessingState> createChain(SectionDto section, PageDto page , IndexPdeipDto index ) {
        CommandRunner<ProcessingState> runner = PageChainFactory2.buildChain(section, page, index);
        // The index is attached to the runner after it is built; the null check lets a null result
        // go back to the caller instead of throwing.
        if (runner != null) runner.setIndex(index);
        return runner;
    }
}
