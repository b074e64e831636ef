package com.belnodex.platform.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.PdfFragment;
import com.belnodex.platform.fragment.pager.config.PagerConfiguration;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.model.dto.IBelnoDexUrl;
import com.belnodex.platform.model.dto.BelnoDexLocalUrlDto;
import com.belnodex.platform.model.dto.BelnoDexRemoteUrlDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import it.rcs.verticali.account.ArchiveFragment;
import it.rcs.verticali.section.fragment.SectionWebFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Adattatore per una sezione, tale adattatore si occupa di creare dei
 * {@link Fragment} web-based di tutti i contenuti di una sezione.
 * The web pages are the app's SectionWebFragment, with the page services of the sections side by side.
 */
public class SectionPagerAdapter extends FragmentStatePagerAdapter {

	/** TAG */
	public static String className = SectionPagerAdapter.class.getName();

	/** Context appicativo */
	private Context context;

	private SectionDto section;
	
	private PagerConfiguration urlSource;

	/**
	 * Keyed by pager position; filled on creation and emptied on destruction, so it only holds
	 * fragments that are currently live.
	 */
	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	
	/**
	 * Costruttore.
	 * 
	 * @param fm {@link FragmentManager}
	 * @param context {@link Context}
	 */
	public SectionPagerAdapter(FragmentManager fm, Context context, SectionDto section, PagerConfiguration source) {
		super(fm);
		this.context = context;
		this.section = section;
		this.urlSource = source;
	
	}
	
	// rimozione della pagina: il fragment esce anche dalla cache
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The superclass runs first, then the cache entry is dropped, so a destroyed page is never
		// handed out from the cache.
		super.destroyItem(container, position, object);
		fragments.remove(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		cacheFragment(position, (Fragment) item);
		return item;
	}
	
	/**
	 * Returns null for a position whose fragment was never created or has already been destroyed;
	 * it never builds one.
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	// creazione del fragment della pagina in posizione position
	@Override
	public Fragment getItem(int position) {
		Fragment cachedFragment = null;
		// recupero la pagina i-esima
		PageDto page = section.getPages().get(position);
		// Page types are compared with the constant as receiver, so a page with a null type falls
		// through every branch and null is returned.
		if (AppConstants.SectionKind.template_basic.equals(page.getType())) {
			cachedFragment = createLocalFragment(this.section, page, this.urlSource.getParameters());
			this.cacheFragment(position, cachedFragment);
			return cachedFragment;
		} else if (AppConstants.SectionKind.pdf.equals(page.getType())) {
			cachedFragment = createPdfFragment(this.section, page);
			this.cacheFragment(position, cachedFragment);
			return cachedFragment;
		} else if (AppConstants.SectionKind.webview.equals(page.getType())) {
			// The header map is created fresh for each webview page, so pages never share a
			// mutable header map.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Access-Control-Allow-Origin", "*");
			// compongo la url con l'indirizzo del pde
			String relativeUrl = page.getContent().getPath();
			// The relative path is resolved against the current address held in PlatformState,
			// read at creation time rather than in the constructor.
			String finalUrl = PathTranslator.getInstance().translate(relativeUrl, PlatformState.getInstance().getPdeip());
			cachedFragment = createRemoteFragment(finalUrl, headers, this.urlSource.getParameters());
			this.cacheFragment(position, cachedFragment);
			return cachedFragment;
		} else if (AppConstants.SectionKind.template_precompiled.equals(page.getType())) {
			cachedFragment = createPrecompiledFragment(this.section, page, this.urlSource.getParameters());
			this.cacheFragment(position, cachedFragment);
			return cachedFragment;
		} else if (AppConstants.SectionKind.native_view.equals(page.getType())) {
			// compongo la url con l'indirizzo del pde
			String relativeUrl = page.getContent().getPath();
			String finalUrl = PathTranslator.getInstance().translate(relativeUrl, PlatformState.getInstance().getPdeip());
			// the app's native screen, the archive
			cachedFragment = ArchiveFragment.newInstance();
			this.cacheFragment(position, cachedFragment);
		}

		return cachedFragment;
	}

	/**
	 * Instanziamento di un media content fragment.
	 * 
	 * @param url
	 *            Url associata al fragment.
	 * @return Media content fragment da visualizzare.
	 */
	private Fragment createRemoteFragment(String url, Map<String, String> headers, Map<String, String> parameters) {
		BelnoDexRemoteUrlDto belnoDexUrl = new BelnoDexRemoteUrlDto(url);
		belnoDexUrl.setHeaders(headers);
		belnoDexUrl.setParameters(parameters);
		return SectionWebFragment.newInstance(belnoDexUrl, true, PlatformState.getInstance().indexOfSection(this.section.getId()), true);
	}

	/**
	 * Instanziamento di un media content fragment.
	 * 
	 * @param section
	 * @param page
	 * @return Media content fragment da visualizzare.
	 */
	private Fragment createPdfFragment(SectionDto section, PageDto page) {
		LocalPageLoader loader = new LocalPageLoader(context);
		String template = loader.getPageFileName(page, PlatformState.getInstance().getPdeip());
		// The page template is resolved first and then written to a file; the fragment only
		// receives that file's absolute path.
		String filePath = loader.getNamedPageFile(section, page, template).getAbsolutePath();
		// The SDK's single-PDF reader; the plain page stands in while the SDK is not initialized.
		try {
			return com.lansano.config.PublicationManager.getInstance().loadIssueByName("", 1, filePath, null);
		} catch (Exception e) {
			return PdfFragment.newInstance(filePath);
		}
	}

	/**
	 * Instazianamento di un media content fragment.
	 * 
	 * @param section
	 * @param page
	 * @param parameters
	 * @return Media content fragment da visualizzare.
	 */
	private Fragment createLocalFragment(SectionDto section, PageDto page, Map<String, String> parameters) {
		LocalPageLoader loader = new LocalPageLoader(context);
		File pageFile = loader.getPageHtmlFile(section, page);
		IBelnoDexUrl belnoDexUrl = new BelnoDexLocalUrlDto(pageFile.getAbsolutePath());
		belnoDexUrl.setParameters(parameters);
		return SectionWebFragment.newInstance(belnoDexUrl, true, PlatformState.getInstance().indexOfSection(this.section.getId()), true);
	}

	/**
	 * Instazianamento di un media content fragment.
	 * 
	 * @param section
	 * @param page
	 * @param parameters
	 * @return Media content fragment da visualizzare.
	 */
	private Fragment createPrecompiledFragment(SectionDto section, PageDto page, Map<String, String> parameters) {
		LocalPageLoader loader = new LocalPageLoader(context);
		File pageFile = loader.getStoredPageFile(section, page);
		IBelnoDexUrl belnoDexUrl = new BelnoDexLocalUrlDto(pageFile.getAbsolutePath());
		belnoDexUrl.setParameters(parameters);
		// Precompiled pages pass false as the second argument where the other local and remote
		// pages pass true.
		return SectionWebFragment.newInstance(belnoDexUrl, false, PlatformState.getInstance().indexOfSection(this.section.getId()), true);
	}

	// numero di pagine della sezione
	@Override
	public int getCount() {
		// The page count is read live from the section, so it must agree with the list indexed in
		// the creation method.
		return section.getPages().size();
	}
	
	private void cacheFragment(int position, Fragment fragment) {
		fragments.put(position, fragment);
	}
}
