/*
 * Runs a list of processing items against a shared request context, then decides whether the page
 * can be presented and which follow-up chains to run. Items report back through the StepLogger
 * callbacks: logMessage counts already-downloaded files, and logError sets the aborted flag and
 * sends onFailure. After the loop, that count and the page type decide whether an XSL chain runs
 * and whether the page is presentable. setContext must be called before run.
 */
package com.belnodex.platform.cor.execution;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.cor.factory.PageChainFactory;
import com.belnodex.platform.cor.cache.ProcessingItem;
import com.belnodex.platform.cor.cache.Processor;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.util.SectionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandRunner<I> implements Processor.StepLogger,Runnable
{
	


    private CommandListener  listener;
    private List<ProcessingItem<I>> commands;
    private RequestContext context;
    private SectionDto section;
    private PageDto page;
    /**
     * Defaults to false, so run skips the file chain unless setExecute(true) is called first.
     */
    private boolean execute;
    private int alreadyDownloaded;
    /**
     * Set only by logError; it stops the command loop and suppresses onResult.
     */
    private boolean aborted = false;
    private IndexPdeipDto index;

//<editor-fold defaultstate="collapsed" desc="GETTERS AND SETTERS">
/**
 * @param execute the execute to set
 */
public void setExecute(boolean execute) {
    this.execute = execute;
}

/**
 * @return the section
 */
public SectionDto getSection() {
    return section;
}


/**
 * @return the page
 */
public PageDto getPage() {
    return page;
}

/**
 * @param context the context to set
 */
public void setContext(RequestContext context) {
    this.context = context;
}

public IndexPdeipDto getIndex() {
    return index;
}

/**
 * @param index the index the chains were built with, handed to their context
 */
public void setIndex(IndexPdeipDto index) {
    this.index = index;
}

//</editor-fold>

    public CommandRunner(SectionDto section,PageDto page, List<ProcessingItem<I>> commands)
    {
        this.commands = commands;
        this.page = page;
        this.section = section;

    }

    @Override
    public void run()
    {
        boolean canPresent = false;
        try {
            List<ProcessingItem<I>> cmds = commands;
			for(int j=0,m=cmds.size();j<m;j++)
            {
				// Checked before each item, so an error reported through logError during the
				// previous item stops the remaining items.
				if(aborted)
				{
					break;
				}
                ProcessingItem<I> e = cmds.get(j);
                e.process(context);
            }
            // logError has already sent onFailure to the listener, so run returns without a
            // result.
            if (aborted) return;
			// every command reported its file as already downloaded
			if(alreadyDownloaded >= commands.size())
			{
				// With an empty command list, 0 >= 0 holds and this branch is taken; here only
				// precompiled template pages become presentable.
				if(
					(
					  AppConstants.SectionKind.template_precompiled
					)==
					page.getType()
				  )
				{
					canPresent = true;
				}
			}
			else
			{
				// Example: with 3 commands of which 2 reported already downloaded, 2 < 3 lands
				// here; basic and cover pages first get an XSL chain, and every page type becomes
				// presentable.
				if(
					AppConstants.SectionKind.template_basic == page.getType()
					   || AppConstants.SectionKind.template_cover == page.getType()
				  )
				{
					Map<String,String> origin = context.getParams();

					Map<String,String> params = new HashMap<String,String>();
					// The device type is copied from the context's device_type parameter and is
					// null if that parameter is absent; the OS name is fixed.
					params.put("DE_device",origin.get("device_type"));
					params.put("DE_os_name","android");

					PageChainFactory.createXslChain(section, page, context.getIndex(),params).process(context);
				}
				canPresent=true;
			}
			long currentTime = PlatformState.getInstance().now();

			// The file chain runs only when all three hold: the section is within its date range
			// at the current time, the page is presentable, and execute is set.
			if(SectionHelper.isWithinDateRange(section,currentTime)&&canPresent&&execute)
			{
				PageChainFactory.createFileChain(section, page, context.getIndex()).process(context);
			}

			if (listener != null&&!aborted)
			{
				listener.onResult(section, page,canPresent);
			}
        } catch (RuntimeException e) {
            if (listener != null) {
                ExecutionError error = new ExecutionError();
                error.setCause(e);
                listener.onFailure(section, page,error);
            }
        }
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void logError(String position, String message, Exception e) {
        Logger.debug("TAG_COR_PROCESSING", "EXECUTION COMMAND " + position + " FAILED WITH ERROR MESSAGE " + ((e != null) ? e.getMessage() : ""));
        Logger.error("TAG_COR_PROCESSING", e);
        ExecutionError error = new ExecutionError();
        error.setCause(e);
        error.setMessage(message);
        error.setType(AppConstants.ErrorType.GENERIC);
		aborted = true;
        listener.onFailure(section, page, error);
    }

    @Override
    public void logInfo(String message) {
        Logger.debug("TAG_COR_PROCESSING", "LAST COMMAND " + message + " FINISHED COR EXECUTION SUCCESSFUL");
    }

    @Override
    public void logObject(String posiiton, Object object) {
        Logger.debug("TAG_COR_PROCESSING", "EXECUTION COMMAND " + posiiton + " SUCCEEDED " + object.toString());
    }

    @Override
    public void logMessage(String postition, String message) {
        Logger.debug("TAG_COR_PROCESSING", "EXECUTION COMMAND " + postition+ " REPORTED FILE ALREADY DOWNLOADED "+message);
		// Each call counts one item; run compares the total with the command count.
		alreadyDownloaded++;
		
    }

	public static interface CommandListener
	{
		void onFailure(SectionDto section,PageDto page,ExecutionError error);

		void onResult(SectionDto section,PageDto page,boolean success);
	}
}
