/*
 * Holds the app's process-wide state in one lazily created instance: config properties, the
 * current structure and its section map, a pending structure and pdeip index for update, text
 * lookups, the notification id and navigation markers. setStructure fills the section map that
 * getSectionByKey and isSectionReady read, while the section list methods read the structure
 * itself. save and load move six of these fields to and from internal storage under fixed keys,
 * and the notification id has its own key and its own pair of methods. The section list methods
 * dereference structure, so they need isLoaded to be true first.
 */
package com.belnodex.platform;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.config.ConfigDto;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.util.SectionHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlatformState {

	private static PlatformState instance;
	private static Object lock = new Object();
	private Map<String, String> configProps = new LinkedHashMap<String, String>();
	private StructureDto structure;
	private StructureDto structureForUpdate;
	private IndexPdeipDto pdeip;
	private IndexPdeipDto pdeipForUpdate;
	private Map<String, SectionDto> sectionMap = new LinkedHashMap<String, SectionDto>();
	private int notificationId;
	private Map<String, String> textMap = new HashMap<String, String>();
	private String currentKey;
	private String lastPage;

	private PlatformState() {

	}

	/**
	 * Creates the single instance on the first call; the second null check under the lock keeps
	 * two racing threads from each building one.
	 */
	public static PlatformState getInstance() {

		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new PlatformState();
				}
			}
		}

		return instance;
	}

	public long now() {
		return System.currentTimeMillis();
	}

	public List<SectionDto> getSections() {
		return structure.getSections();
	}

	public SectionDto getSection(int index) {
		return structure.getSections().get(index);
	}

	/**
	 * Matches ids ignoring case and returns the position found by indexOf. It needs a non-null
	 * sectionId and gives -1 when no id matches; with sections a and B, it returns 1 for "b".
	 */
	public int indexOfSection(String sectionId) {
		for (SectionDto dto : structure.getSections()) {
			if (sectionId.equalsIgnoreCase(dto.getId())) {
				return structure.getSections().indexOf(dto);
			}
		}

		return -1;
	}

	/**
	 * True once setConfig or load has given a non-empty property map.
	 */
	public boolean hasConfig() {
		return configProps.size() > 0;
	}

	public String getConfigProp(String key) {
		return configProps.get(key);
	}

	public void setConfig(ConfigDto config) {
		this.configProps = config.getProperties();
	}

	public SectionDto getSectionByKey(String id) {
		return sectionMap.get(id);
	}

	/**
	 * Ready means the id has an entry and that section is marked to show on the menu; an unknown
	 * id gives false without a lookup failure.
	 */
	public boolean isSectionReady(String id) {
		return sectionMap.containsKey(id)
				&& sectionMap.get(id).isShowOnMenu();
	}

	/**
	 * Writes six separate objects in a fixed order. If one write throws, the rest are skipped and
	 * the earlier files stay written. A load in this process waits for the save to end.
	 */
	public synchronized void save() throws RequestException {
		FsUtils.writeInternalObject(AppContext.getInstance()
				.getApplicationContext(), "ipcConfigProps", configProps);
		FsUtils.writeInternalObject(AppContext.getInstance()
				.getApplicationContext(), "ipcStructure", structure);
		FsUtils.writeInternalObject(AppContext.getInstance()
				.getApplicationContext(), "ipcStructureForUpdate",
				structureForUpdate);
		FsUtils.writeInternalObject(AppContext.getInstance()
				.getApplicationContext(), "ipcStructureSectionMap",
				sectionMap);
		FsUtils.writeInternalObject(AppContext.getInstance()
				.getApplicationContext(), "ipcPdeip", pdeip);
		FsUtils.writeInternalObject(AppContext.getInstance()
				.getApplicationContext(), "ipcPdeipForUpdate",
				pdeipForUpdate);
	}

	/**
	 * Entries are added, not reset, so ids from an earlier structure stay in the map, and a
	 * repeated id keeps the later section.
	 */
	public void setStructure(StructureDto structure) {
		this.structure = structure;

		for (SectionDto sect : structure.getSections()) {
			sectionMap.put(sect.getId(), sect);
		}
	}

	public StructureDto getStructure() {
		return structure;
	}

	// position of the first non-opening section that is visible
	// and within its date range, 0 if there is none
	public int findCurrentSectionIndex() {
		long now = PlatformState.getInstance().now();
		int idx = 0;

		// Sections [opening, hidden, visible] give 2; when none passes, the 0 returned may itself
		// be an opening section.
		for (int i = 0; i < structure.getSections().size(); i++) {
			SectionDto sect = structure.getSections().get(i);

			if (sect.getType() == AppConstants.SectionState.opening) {
				continue;
			}

			if (SectionHelper.isSectionVisible(sect, now)
					&& SectionHelper.isWithinDateRange(sect, now)) {
				idx = i;
				break;
			}

		}

		return idx;
	}

	public StructureDto getStructureForUpdate() {
		return structureForUpdate;
	}

	public void setStructureForUpdate(StructureDto structureForUpdate) {
		this.structureForUpdate = structureForUpdate;
	}

	public IndexPdeipDto getPdeipForUpdate() {
		return pdeipForUpdate;
	}

	public void setPdeipForUpdate(IndexPdeipDto pdeipForUpdate) {
		this.pdeipForUpdate = pdeipForUpdate;
	}

	/**
	 * Only the structure decides this, so a load that read config but found no stored structure
	 * still leaves this false.
	 */
	public boolean isLoaded() {
		return structure != null;
	}

	public IndexPdeipDto getPdeip() {
		return pdeip;
	}

	public void setPdeip(IndexPdeipDto pdeip) {
		this.pdeip = pdeip;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * A write failure is only logged, so callers never see it.
	 */
	public void saveNotificationId() {
		try {
			FsUtils.writeInternalObject(AppContext.getInstance()
					.getApplicationContext(), "ipcNotificationService",
					notificationId);
		} catch (RequestException re) {
			Logger.error(this.getClass().getName(), re);
		}
	}

	public void setTextMap(Map<String, String> textMap) {
		this.textMap = textMap;
	}

	/**
	 * Gives null both for an unknown key and when a null map has been set.
	 */
	public String getText(String languageKey) {
		return textMap != null ? textMap.get(languageKey) : null;
	}

	public String getCurrentKey() {
		return currentKey;
	}

	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	public Map<String, String> getTextMap() {
		return textMap;
	}

	public String getLastPage() {
		return lastPage;
	}

	public void setLastPage(String lastPage) {
		this.lastPage = lastPage;
	}

	/**
	 * Reads back the keys written by save; the casts assume the same types were stored under each
	 * key. Before the first save there is nothing to read, and the state held here stays.
	 */
	public synchronized void load() throws NetworkException {

		Map<String, String> storedConfigProps = (Map<String, String>) FsUtils.readInternalObject(
				AppContext.getInstance().getApplicationContext(), "ipcConfigProps");
		// The config map is read first and gates the rest: without it, none of the other five keys
		// is read.
		if (storedConfigProps == null) {
			return;
		}
		configProps = storedConfigProps;
		structure = (StructureDto) FsUtils.readInternalObject(
				AppContext.getInstance().getApplicationContext(), "ipcStructure");
		structureForUpdate = (StructureDto) FsUtils.readInternalObject(
				AppContext.getInstance().getApplicationContext(),
				"ipcStructureForUpdate");
		// The map is replaced whole, so entries put in by an earlier setStructure are gone after a
		// load.
		sectionMap = (Map<String, SectionDto>) FsUtils.readInternalObject(
				AppContext.getInstance().getApplicationContext(), "ipcStructureSectionMap");
		pdeip = (IndexPdeipDto) FsUtils.readInternalObject(
				AppContext.getInstance().getApplicationContext(), "ipcPdeip");
		pdeipForUpdate = (IndexPdeipDto) FsUtils.readInternalObject(
				AppContext.getInstance().getApplicationContext(), "ipcPdeipForUpdate");
	}

	public void loadNotificationId() {

		try {
			// Nothing is stored on a fresh install, and the id stays as it is.
			Integer storedId = (Integer) FsUtils.readInternalObject(
					AppContext.getInstance().getApplicationContext(),
					"ipcNotificationService");
			if (storedId != null) {
				notificationId = storedId;
			}
		} catch (NetworkException re) {
			// A read failure is logged, and the id keeps its value.
			Logger.error(this.getClass().getName(), re);
		}
	}

}
